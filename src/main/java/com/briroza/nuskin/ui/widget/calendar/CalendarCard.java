/*
 * Shows one month as a card: a title formatted from the displayed date, a header of weekday names,
 * and a six-row grid of day cells. Callers set the month with setDateDisplay, build the cells with
 * initData, and then call getCalendarList. That method takes the month's marked days from the
 * CalendarHistory cache, or fetches them over HTTP, and marks the matching cells of the shown
 * month as selected. The adapter shares the datas list, so changes to the list appear after
 * notifyDataSetChanged. Clicks on marked days go to a listener kept in a static field that every
 * card shares.
 */
package com.briroza.nuskin.ui.widget.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.briroza.common.BaseActivity;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 日历卡片
 */
public class CalendarCard extends LinearLayout {

    /**
     * Cells in grid order; the same list object is handed to the adapter, so the two always see
     * the same cells.
     */
    private ArrayList<GridItemBean> datas;
    private TextView cardTitle;
    private GridView cardGrid;
    private CalendarGridAdapter adapter;
    private Calendar dateDisplay;// 当前展示的日期
    private Context context;//上下文对象
    /**
     * Static, so the last listener set is used by every CalendarCard.
     */
    private static CalendarItemCLickListener mcalendarItemCLickListener;
    /**
     * Day numbers from the last non-empty list that was loaded; it is cleared at the start of each
     * such load.
     */
    private ArrayList<Integer> selectDays;
    /**
     * Six rows of seven cells, so initData always fills 42 cells.
     */
    private final int lineCount = 6;

    public CalendarCard(Context context) {
        this(context, null);
    }

    public CalendarCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public CalendarCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        selectDays = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the layout to this card; onMeasure treats the card's first child as a ViewGroup
        // holding the title, header and grid.
        View view = inflater.inflate(R.layout.briroza_card_view, this, true);
        // Falls back to the current date until setDateDisplay is called.
        if (dateDisplay == null) {
            dateDisplay = Calendar.getInstance();
        }
        cardTitle = (TextView) view.findViewById(R.id.cardTitle);
        cardGrid = (GridView) view.findViewById(R.id.cardGrid);
        datas = new ArrayList<GridItemBean>();
        adapter = new CalendarGridAdapter(datas, context);
        cardTitle.setText(TimeUtil.format(dateDisplay.getTimeInMillis(), context.getString(R.string.calendar_title_format)));

        // The header labels come from fixed string resources in Sunday-to-Saturday order, matching
        // the Sunday-first layout that initData builds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        ((TextView) view.findViewById(R.id.cardDay1)).setText(context.getString(R.string.calendar_sunday));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        ((TextView) view.findViewById(R.id.cardDay2)).setText(context.getString(R.string.calendar_monday));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        ((TextView) view.findViewById(R.id.cardDay3)).setText(context.getString(R.string.calendar_tuesday));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        ((TextView) view.findViewById(R.id.cardDay4)).setText(context.getString(R.string.calendar_wednesday));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        ((TextView) view.findViewById(R.id.cardDay5)).setText(context.getString(R.string.calendar_thursday));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        ((TextView) view.findViewById(R.id.cardDay6)).setText(context.getString(R.string.calendar_friday));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        ((TextView) view.findViewById(R.id.cardDay7)).setText(context.getString(R.string.calendar_saturday));
    }

    /**
     * Sums the heights of the inner layout's children and gives the card that exact height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup parent = (ViewGroup) getChildAt(0);
        int childCount = parent.getChildCount();
        int totalH = 0;
        for (int k = 0; k < childCount; k++) {
            View child = parent.getChildAt(k);
            // An UNSPECIFIED height lets each child report its full height instead of being
            // limited by the parent.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (child instanceof GridView) {
                // The grid adds its measured width rather than its height, so the card reserves a
                // square area for it.
                totalH += child.getMeasuredWidth();
            } else {
                totalH += child.getMeasuredHeight();
            }
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalH, MeasureSpec.EXACTLY));
    }

    public void getCalendarList() {
        // The cache and request key is a four-digit year followed by a two-digit month.
        final String time = TimeUtil.format(dateDisplay.getTimeInMillis(), "yyyyMM");
        HashMap<String, JSONArray> hashMap = CalendarHistory.getCalendarHistory().getHistoryDays();
        // Fetches when the cache is empty or holds no list, or an empty list, for this month; a
        // month with no marked days is fetched again on every call.
        if (hashMap == null || hashMap.size() <= 0 || hashMap.get(time) == null || hashMap.get(time).size() <= 0) {
            // scanForActivity returns null when the Context chain holds no Activity.
            NuskinHttp.get(scanForActivity(context), getParam(time), new HttpCallBack(context) {
                @Override
                public void onSuccess(String content) {
                    JSONArray array = JSON.parseArray(content);
                    notifyData(array, time);
                }

                @Override
                public boolean onError(String msg, int errorCode, Exception e) {
                    // Errors leave the cells and the cache unchanged.
                    return true;
                }
            });
        } else {
            notifyData(hashMap.get(time), time);
        }
    }

    /**
     * A null or empty list returns at once, so earlier marks and the cache stay as they were.
     */
    private void notifyData(JSONArray array, String time) {
        try {
            if (array == null || array.size() <= 0) {
                return;
            }
            selectDays.clear();
            for (int po = 0; po < array.size(); po++) {
                // Each element must be a String; a non-string element or a non-numeric day throws,
                // is caught below, and stops the update before the cache write and the redraw.
                String str = (String) array.get(po);
                if (!TextUtils.isEmpty(str)) {
                    // Spaces are trimmed first, so " 15 " marks day 15.
                    int day = Integer.parseInt(str.trim());
                    selectDays.add(day);
                    for (int i = 0; i < datas.size(); i++) {
                        GridItemBean gridItemBean = datas.get(i);
                        // Only enabled cells are matched, so grey days of the neighbouring months
                        // with the same number stay unmarked.
                        if (gridItemBean.isEnabled() && gridItemBean.getDayOfMonth() == day) {
                            gridItemBean.setSelect(true);
                        }
                    }
                }

            }
            // Stores the list under its month key; on the cache path the same list is stored
            // again.
            CalendarHistory.getCalendarHistory().getHistoryDays().put(time, array);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the ContextWrapper chain to the first Activity; that Activity is cast to BaseActivity,
     * so the card must be shown in a BaseActivity.
     */
    private BaseActivity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (BaseActivity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        return null;
    }

    private String getParam(String month) {
        // Appends the month key as the month query parameter of the calendar list URL.
        return Utils.plusString(Url.calendarList(), "?month=" + month);
    }


    /**
     * 初始化日历数据;
     */
    public void initData() {
        // Rebuilds all 42 cells: grey days of the previous month, the enabled days of this month,
        // then grey days of the next month.
        datas.clear();
        Integer currentSlectedDate = 0;
        //根据1号是星期几，确定要显示上个月的几天
        Calendar tmp = dateDisplay != null ? (Calendar) dateDisplay.clone() : Calendar.getInstance();
        tmp.set(Calendar.DAY_OF_MONTH, 1);
        // With Sunday as 1, a month that starts on Wednesday (4) gets 3 leading cells and one that
        // starts on Sunday gets none.
        int leadingDays = getDaySpacing(tmp.get(Calendar.DAY_OF_WEEK));
        if (leadingDays > 0) {
            Calendar preM = (Calendar) tmp.clone();
            preM.add(Calendar.MONTH, -1);
            // Starts at the previous month's last day minus leadingDays plus one; a 30-day
            // previous month with 3 leading cells shows 28, 29 and 30.
            preM.set(Calendar.DAY_OF_MONTH, preM.getActualMaximum(Calendar.DAY_OF_MONTH) - leadingDays + 1);
            for (int i = 0; i < leadingDays; i++) {
                GridItemBean bean = new GridItemBean();
                bean.setEnabled(false);
                bean.setDayOfMonth(preM.get(Calendar.DAY_OF_MONTH));
                datas.add(bean);
                preM.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        // curMonthStart is 1 because tmp was set to day 1 above, and curMonthEnd is one past the
        // last day, so the loop runs once per day of the month.
        int curMonthStart = tmp.get(Calendar.DAY_OF_MONTH);
        int curMonthEnd = tmp.getActualMaximum(Calendar.DAY_OF_MONTH) + 1;
        tmp.set(Calendar.DAY_OF_MONTH, tmp.getActualMaximum(Calendar.DAY_OF_MONTH));
        for (int i = curMonthStart; i < curMonthEnd; i++) {
            // Each date is built as the day before i plus one day; for i = 5, tmp is set to day 4
            // and the clone moves on to day 5.
            tmp.set(Calendar.DAY_OF_MONTH, i - 1);
            Calendar date = (Calendar) tmp.clone();
            date.add(Calendar.DAY_OF_MONTH, 1);
            GridItemBean bean = new GridItemBean();
            // Only this month's cells get a Calendar, which the click listener and the adapter's
            // today check rely on.
            bean.setDate(date);
            bean.setEnabled(true);
            bean.setDayOfMonth(date.get(Calendar.DAY_OF_MONTH));
            datas.add(bean);
        }

        //用下个月的日期补满剩余格子
        Calendar lastDay = dateDisplay != null ? (Calendar) dateDisplay.clone() : Calendar.getInstance();
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Fills the rest of the 42 cells; 3 leading cells plus 31 days leave 8 trailing cells
        // numbered 1 to 8.
        int trailingDays = getDaySpacingEnd(lastDay.get(Calendar.DAY_OF_WEEK));
        if (trailingDays > 0) {
            for (int i = 0; i < trailingDays; i++) {
                GridItemBean bean = new GridItemBean();
                bean.setEnabled(false);
                bean.setDayOfMonth(i + 1);
                datas.add(bean);
            }
        }
        // The adapter and click listener are set again on each call, which refreshes the grid with
        // the rebuilt list.
        cardGrid.setAdapter(adapter);
        cardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GridItemBean bean = datas.get(position);
                // Only marked cells of this month reach the listener; grey cells and unmarked days
                // are ignored.
                if (mcalendarItemCLickListener != null && bean.getDate() != null && bean.isSelect()) {
                    mcalendarItemCLickListener.clickDate(bean.getDate());
                }
            }
        });
    }

    /**
     * The result depends on how many cells are already in datas, so it must run after the leading
     * and current-month cells are added.
     */
    private int getDaySpacingEnd(int firstDayInWeek) {
        return lineCount * 7 - datas.size();
    }

    /**
     * 设置日历的日期
     */
    public void setDateDisplay(Calendar dateDisplay) {
        // Updates only the title; the cells change only after initData and getCalendarList run
        // again. initData clones this Calendar, so it does not change the caller's object.
        this.dateDisplay = dateDisplay;
        cardTitle.setText(TimeUtil.format(dateDisplay.getTimeInMillis(), context.getString(R.string.calendar_title_format)));
    }

    /**
     * 设置月份的点击事件监听事件
     */
    public static void setCalendarItemCLickListener(
            CalendarItemCLickListener calendarItemCLickListener) {
        // Static setter, so one call replaces the listener for every card.
        mcalendarItemCLickListener = calendarItemCLickListener;
    }

    /**
     * 日期条目点击接口
     */
    public interface CalendarItemCLickListener {
        void clickDate(Calendar date);
    }


    /**
     * 获取接口
     */
    public CalendarItemCLickListener getCalendarItemCLickListener() {
        return mcalendarItemCLickListener;
    }


    /**
     * Converts a DAY_OF_WEEK value into how many cells come before day 1 in a Sunday-first row;
     * the Saturday branch gives 6, the same as 7 - 1.
     */
    private int getDaySpacing(int firstDayInWeek) {
        if (Calendar.SATURDAY == firstDayInWeek) {
            return 6;
        } else {
            return firstDayInWeek - 1;
        }
    }
}
