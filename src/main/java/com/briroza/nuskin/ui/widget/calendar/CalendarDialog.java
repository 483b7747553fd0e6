package com.briroza.nuskin.ui.widget.calendar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.briroza.nuskin.R;

import java.util.Calendar;

/**
 * Bottom dialog with a CalendarCard month, opened on the current month. The arrows step back
 * through earlier months and forward up to the current one; days with history data can be picked.
 */
public class CalendarDialog extends Dialog implements View.OnClickListener {

    private CalendarCard mCard;
    private View mNext;
    private Calendar mMonth = Calendar.getInstance();

    public CalendarDialog(Context context) {
        super(context, R.style.Dialog_Bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_calendar);
        mCard = (CalendarCard) findViewById(R.id.calendar_card);
        findViewById(R.id.calendar_previous).setOnClickListener(this);
        mNext = findViewById(R.id.calendar_next);
        mNext.setOnClickListener(this);
        showMonth();
    }

    /**
     * The card keeps one listener for all cards, so this replaces any earlier one.
     */
    public void setCalendarItemCLickListener(CalendarCard.CalendarItemCLickListener listener) {
        CalendarCard.setCalendarItemCLickListener(listener);
    }

    @Override
    public void show() {
        super.show();
        // The day cells are a seventh of the screen width, so the dialog spans the whole width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        mMonth.add(Calendar.MONTH, v.getId() == R.id.calendar_next ? 1 : -1);
        showMonth();
    }

    private void showMonth() {
        Calendar now = Calendar.getInstance();
        boolean current = mMonth.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && mMonth.get(Calendar.MONTH) == now.get(Calendar.MONTH);
        mNext.setVisibility(current ? View.INVISIBLE : View.VISIBLE);
        mCard.setDateDisplay((Calendar) mMonth.clone());
        mCard.initData();
        mCard.getCalendarList();
    }
}
