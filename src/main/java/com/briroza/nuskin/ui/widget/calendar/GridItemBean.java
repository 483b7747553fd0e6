package com.briroza.nuskin.ui.widget.calendar;

import java.util.Calendar;

/**
 * One day cell of CalendarCard. Cells of the shown month are enabled and carry their date;
 * selected cells are days that have history data.
 */
public class GridItemBean {

    private Calendar date;
    private int dayOfMonth;
    private boolean enabled;
    private boolean select;

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar date) {
        this.date = date;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
