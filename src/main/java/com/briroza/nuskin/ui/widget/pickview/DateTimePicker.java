/*
 * A date-and-time picker row made of up to five scrolling wheels (year, month, day, hour, minute),
 * each backed by a list of number strings and a CalendarTextAdapter. initData fills the lists and
 * the current selection from the device clock, then initViewsDateTime builds the wheels from them.
 * A wheel's change listener is routed by its tag: a year or month change rebuilds the day list
 * through computeOneMonthDay, whose result is kept in mDaysOneMonth and read by initDays and
 * getIndexDay. getDateLong and getDate read the selection back from the wheels' adapter texts, not
 * from the mCurrent fields.
 */
package com.briroza.nuskin.ui.widget.pickview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.widget.pickview.adapters.AbstractWheelTextAdapter;
import com.briroza.nuskin.ui.widget.pickview.adapters.CalendarTextAdapter;
import com.briroza.nuskin.ui.widget.pickview.adapters.TipAdapter;
import com.briroza.nuskin.ui.widget.pickview.adapters.WheelViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateTimePicker extends LinearLayout {

	private static final String TAG = "DateTimePicker";

	/**
	 * Values passed to setType; each is a mode name only and is not shown in the wheels.
	 */
	public static final int TYPE_DATE = 512;
	public static final int TYPE_TIME = 513;
	public static final int TYPE_DATE_TIME = 514;

	// 年的数据范围
	private static final int MIN_YEAR = 1800;
	private static final int MAX_YEAR = 2600;

	private static final int MONTH_NUMBER = 12;// 12个月

	/**
	 * Stored as each wheel's view tag so the shared change listener can tell which wheel moved.
	 */
	private static final int TAG_YEAR = 1;
	private static final int TAG_MONTH = 2;
	private static final int TAG_DAY = 3;
	private static final int TAG_HOUR = 4;
	private static final int TAG_MINUTE = 5;

	// 年份集合
	private ArrayList<String> mYearData = new ArrayList<String>();
	// 月份集合
	private ArrayList<String> mMonthData = new ArrayList<String>();
	// 天数集合
	private ArrayList<String> mDayData = new ArrayList<String>();
	// 时 集合
	private ArrayList<String> mHourData = new ArrayList<String>();
	// 分集合
	private ArrayList<String> mMinuteData = new ArrayList<String>();

	private WheelView mYearWheel;
	private WheelView mMonthWheel;
	private WheelView mDayWheel;

	private WheelView mHourWheel;
	private WheelView mMinuteWheel;
	// 当前选择的 年 月 日 时 分
	private int mCurrentYear = getCurrentYear();
	/**
	 * Month, day, hour and minute hold the last value given to setDate; their meaning (index or
	 * number) depends on which setDate path set them.
	 */
	private int mCurrentMonth = 1;
	private int mCurrentDay = 1;
	private int mCurrentHour = 1;
	private int mCurrentMinute = 1;

	private CalendarTextAdapter mYearAdapter;
	private CalendarTextAdapter mMonthAdapter;
	private CalendarTextAdapter mDayAdapter;
	private CalendarTextAdapter mHourAdapter;
	private CalendarTextAdapter mMinuteAdapter;

	// 最大显示的字体
	private int maxTextSize = AbstractWheelTextAdapter.TEXT_SIZE_MAX;
	// 最小显示的字体
	private int minTextSize = AbstractWheelTextAdapter.TEXT_SIZE_MIN;
	// 选中年份的索引
	private int mIndexYear;

	// 当前月的天数
	private int mDaysOneMonth;
	// 可以设定最小 最大范围 年 月 日
	private int mMinYear = MIN_YEAR;
	private int mMaxYear = MAX_YEAR;
	private int mMinMonty = 1;
	private int mMaxMonty = MONTH_NUMBER;
	private int mMinDay = 1;
	private int mMaxDay = 31;
	// 可以设定最小 最大范围 时 分
	private int mMinHour = 0;
	private int mMaxHour = 23;
	private int mMinMin = 0;
	private int mMaxMin = 59;

	public DateTimePicker(Context context) {
		this(context, null);
	}

	public DateTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		// initData must run first because initViewsDateTime builds its adapters from the lists and
		// indexes it fills.
		super(context, attrs, defStyle);
		this.setGravity(Gravity.CENTER);
		initData();
		initViewsDateTime();
	}

	/**
	 * Wheels are only removed, never re-added, so TYPE_DATE_TIME or any other value leaves the row
	 * as it is. Removed wheels still exist and keep their items, so getDateLong goes on reading
	 * them.
	 */
	public void setType(int type) {
		switch (type) {
		case TYPE_DATE:
			removeView(mHourWheel);
			removeView(mMinuteWheel);
			break;
		case TYPE_TIME:
			removeView(mYearWheel);
			removeView(mMonthWheel);
			removeView(mDayWheel);
			break;
		}
	}

	/**
	 * 初始化选择时间的view
	 */
	private void initViewsDateTime() {

		// Wheels are added left to right in year, month, day, hour, minute order. Months and hours
		// start at 1 and 0, so mCurrentMonth and mCurrentHour serve directly as list indexes,
		// while the day needs minus one.
		Context context = getContext();
		// 添加
		 mYearAdapter = new CalendarTextAdapter(context,mYearData,mIndexYear);
		 mYearWheel = new WheelView(context);
		 mYearWheel.setTag(TAG_YEAR);
		 mYearWheel.setViewAdapter(mYearAdapter);
		 mYearWheel.setCurrentItem(mIndexYear);
		 updateWheelView(mYearWheel);
		 addView(mYearWheel);

		mMonthAdapter = new CalendarTextAdapter(context, mMonthData, mCurrentMonth);
		mMonthWheel = new WheelView(context);
		mMonthWheel.setTag(TAG_MONTH);
		mMonthWheel.setViewAdapter(mMonthAdapter);
		mMonthWheel.setCurrentItem(mCurrentMonth);
		updateWheelView(mMonthWheel);
		addView(mMonthWheel);

		int day_index = mCurrentDay - 1;
		mDayAdapter = new CalendarTextAdapter(context, mDayData, day_index);
		mDayWheel = new WheelView(context);
		mDayWheel.setTag(TAG_DAY);
		mDayWheel.setViewAdapter(mDayAdapter);
		mDayWheel.setCurrentItem(day_index);
		updateWheelView(mDayWheel);
		addView(mDayWheel);

		mHourAdapter = new CalendarTextAdapter(context, mHourData, mCurrentHour);
		mHourWheel = new WheelView(context);
		mHourWheel.setTag(TAG_HOUR);
		mHourWheel.setViewAdapter(mHourAdapter);
		mHourWheel.setCurrentItem(mCurrentHour);
		updateWheelView(mHourWheel);
		addView(mHourWheel);

		mMinuteAdapter = new CalendarTextAdapter(context, mMinuteData, mCurrentMinute);
		mMinuteWheel = new WheelView(context);
		mMinuteWheel.setTag(TAG_MINUTE);
		mMinuteWheel.setViewAdapter(mMinuteAdapter);
		mMinuteWheel.setCurrentItem(mCurrentMinute);
		updateWheelView(mMinuteWheel);
		addView(mMinuteWheel);

	}

	/**
	 * Weight 1 on each wheel makes them share the row's width equally.
	 */
	private LayoutParams getWantLayoutParams() {
		LayoutParams wantLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		wantLayoutParams.weight = 1;
		return wantLayoutParams;
	}

	/**
	 * 更新 WheelView
	 * 
	 * @param wheelView
	 */
	private void updateWheelView(WheelView wheelView) {
		// Hooks the shared listeners that resize the selected text and keep month and day lists
		// consistent.
		wheelView.addScrollingListener(mWheelScrollListener);
		wheelView.addChangingListener(mWheelChangedListener);
		wheelView.setLayoutParams(getWantLayoutParams());
	}

	/**
	 * 添加提示Text
	 * 
	 * @param resId
	 */
	@SuppressWarnings("unused")
	private void addTip(int resId) {
		// Builds a non-cyclic, disabled wheel showing a resource text, appended after the existing
		// wheels.
		WheelView wheelView = new WheelView(getContext());
		wheelView.setViewAdapter(new TipAdapter(getContext(), resId));
		wheelView.setCyclic(false);
		wheelView.setEnabled(false);
		this.addView(wheelView);
	}

	/**
	 * Fills years from mMinYear up to but not including mMaxYear, so the defaults give 800
	 * entries, 1800 through 2599. The adapter is updated only once it exists; during the first
	 * initData call it is still null.
	 */
	private void initYears() {
		mYearData.clear();
		int y = mMinYear;

		for (; y < mMaxYear; y++) {
			mYearData.add(String.valueOf(y));
		}
		if (mYearAdapter != null) {
			mYearAdapter.setData(mYearData);
		}
	}

	private void initMonths() {
		mMonthData.clear();
		for (int m = mMinMonty; m <= mMaxMonty; m++) {
			mMonthData.add(String.valueOf(m));
		}
		if (mMonthAdapter != null) {
			mMonthAdapter.setData(mMonthData);
		}

	}

	/**
	 * Unlike the other init methods this does not push the list to mDayAdapter; callers call
	 * setData themselves.
	 */
	private void initDays(int days) {
		mDayData.clear();
		for (int d = 1; d <= days; d++) {
			mDayData.add(String.valueOf(d));
		}
	}

	private void initHour() {
		mHourData.clear();
		int maxh = mMaxHour;
		for (int h = mMinHour; h <= maxh; h++) {
			mHourData.add(String.valueOf(h));
		}
		if (mHourAdapter != null) {
			mHourAdapter.setData(mHourData);
		}

	}

	private void initMinute() {
		mMinuteData.clear();
		int max = mMaxMin;
		for (int m = mMinMin; m <= max; m++) {
			mMinuteData.add(String.valueOf(m));
		}
		if (mMinuteAdapter != null) {
			mMinuteAdapter.setData(mMinuteData);
		}
	}

	// Wheel scrolled listener
	private OnWheelScrollListener mWheelScrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
		}

		// When scrolling stops, the item now centred is enlarged and every other visible item
		// shrunk.
		public void onScrollingFinished(WheelView wheel) {
			WheelViewAdapter adapter = wheel.getViewAdapter();
			String currentText = (String) adapter.getItemText(wheel
					.getCurrentItem());
			setTextSize(currentText, adapter);
		}
	};

	// Wheel changed listener
	private OnWheelChangedListener mWheelChangedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// The tag is always one of the TAG_ constants set in initViewsDateTime; hour and
			// minute changes only resize text.
			int tag = (Integer) wheel.getTag();
			WheelViewAdapter adapter = wheel.getViewAdapter();
			String currentText = (String) adapter.getItemText(wheel
					.getCurrentItem());
			setTextSize(currentText, adapter);
			switch (tag) {
			case TAG_YEAR:
				mCurrentYear = Integer.parseInt(currentText);
				initMonths();
				mMonthAdapter.setData(mMonthData);
				// Month wheel items are "1".."12", so the item index plus one is the month number.
				int cur_month = mMonthWheel.getCurrentItem() + 1;
				int month_index = getIndexMonth(cur_month);
				mMonthAdapter.setCurrentIndex(month_index);
				mMonthWheel.setCurrentItem(month_index);
				// Falls through: February's day list depends on the year too.
			case TAG_MONTH:
				int month = mMonthWheel.getCurrentItem() + 1;
				computeOneMonthDay(mCurrentYear, month);
				// Rebuilds the day list for the month (and year) now shown and keeps the chosen day
				// if it fits.
				// Otherwise getIndexDay clamps it to the last day, e.g. day 31 into April gives
				// index 29, shown as "30".
				initDays(mDaysOneMonth);
				mDayAdapter.setData(mDayData);
				int day = mDayWheel.getCurrentItem() + 1;
				int day_index = getIndexDay(day);
				mDayAdapter.setCurrentIndex(day_index);
				mDayWheel.setCurrentItem(day_index);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 设定显示文字的大小
	 * 
	 * @param curriteItemText
	 * @param adapter
	 */
	private void setTextSize(String curriteItemText, WheelViewAdapter adapter) {
		// Matching is by visible text, so every text view showing the same string as the selection
		// is enlarged.
		ArrayList<View> arrayList = adapter.getTextViews();
		int size = arrayList.size();
		String currentText;
		for (int i = 0; i < size; i++) {
			TextView textvew = (TextView) arrayList.get(i);
			currentText = textvew.getText().toString();
			if (curriteItemText.equals(currentText)) {
				textvew.setTextSize(maxTextSize);
			} else {
				textvew.setTextSize(minTextSize);
			}

		}

	}

	/**
	 * 获取当前年
	 * 
	 * @return
	 */
	private int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * 获取当前月
	 * 
	 * @return
	 */
	private int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	/**
	 * 获取当前月中的第几天
	 * 
	 * @return
	 */
	private int getCurrentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 获取当前时
	 * 
	 * @return
	 */
	public int getCurrentHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 获取当前分
	 * 
	 * @return
	 */
	private int getCurrentMin() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The month here is Calendar's zero-based value, which is why computeOneMonthDay gets it
		// plus one.
		mCurrentYear = getCurrentYear();
		mCurrentMonth = getCurrentMonth();
		mCurrentDay = getCurrentDay();
		mCurrentHour = getCurrentHour();
		mCurrentMinute = getCurrentMin();
		computeOneMonthDay(mCurrentYear, mCurrentMonth + 1);
		// Lists are filled before setDate; the wheels are still null at this point, so setDate
		// only records the values.
		initYears();
		initMonths();
		initDays(mDaysOneMonth);
		initHour();
		initMinute();
		setDate(mCurrentYear, mCurrentMonth, mCurrentDay, mCurrentHour,
				mCurrentMinute);
	}

	/**
	 * 设置时间
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	public void setDate(int year, int month, int day) {
		// Hour and minute are reset to zero.
		setDate(year, month, day, 0, 0);
	}

	/**
	 * 设置时间
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @param hour
	 * @param minute
	 */
	public void setDate(int year, int month, int day, int hour, int minute) {
		mCurrentYear = year;
		mCurrentMonth = month;
		mCurrentDay = day;
		mCurrentHour = hour;
		mCurrentMinute = minute;
		// Refreshes mDaysOneMonth for the new month so the day index below can clamp.
		computeOneMonthDay(mCurrentYear, mCurrentMonth);
		mIndexYear = getIndexYear(mCurrentYear);
		// Once the wheels exist (not yet while initData runs), they show the new date as well;
		// month is 1..12 here, as in setDate(long).
		if (mDayWheel != null) {
			updateYear();
			updateMonth();
			updateDay();
			updateHour();
			updateMinute();
		}
	}

	/**
	 * 设置时间
	 * 
	 * @param mills
	 */
	public void setDate(long mills) {
		// Calendar months are zero-based, so one is added to store 1..12.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mills);
		mCurrentYear = calendar.get(Calendar.YEAR);
		mCurrentMonth = calendar.get(Calendar.MONTH) + 1;
		mCurrentDay = calendar.get(Calendar.DAY_OF_MONTH);
		mCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
		mCurrentMinute = calendar.get(Calendar.MINUTE);
		updateYear();
		updateMonth();
		updateDay();
		updateHour();
		updateMinute();
	}

	/**
	 * 更新年
	 */
	private void updateYear() {
		// Unlike the other update methods this one checks for null, so the others must run only
		// after initViewsDateTime.
		if (mYearAdapter != null && mYearWheel != null) {
			mIndexYear = getIndexYear(mCurrentYear);
			mYearAdapter.setCurrentIndex(mIndexYear);
			mYearWheel.setCurrentItem(mIndexYear);
			updateWheelView(mYearWheel);
		}
	}

	/**
	 * 更新月份
	 */
	private void updateMonth() {
		// getIndexMonth also recomputes mDaysOneMonth for mCurrentYear as a side effect.
		int position = getIndexMonth(mCurrentMonth);
		mMonthAdapter.setCurrentIndex(position);
		mMonthWheel.setCurrentItem(position);
		updateWheelView(mMonthWheel);
	}

	/**
	 * 更新 日
	 */
	private void updateDay() {
		// Recomputed here so getIndexDay clamps against the month being shown, e.g. day 30 in
		// February 2023 becomes index 27, shown as "28".
		computeOneMonthDay(mCurrentYear, mCurrentMonth);
		int position = getIndexDay(mCurrentDay);
		mDayAdapter.setCurrentIndex(position);
		mDayWheel.setCurrentItem(position);
		updateWheelView(mDayWheel);
	}

	/**
	 * 更新时
	 */
	private void updateHour() {
		int position = getIndexHour(mCurrentHour);
		mHourAdapter.setCurrentIndex(position);
		mHourWheel.setCurrentItem(position);
		updateWheelView(mHourWheel);
	}

	/**
	 * 更新分
	 */
	private void updateMinute() {
		int position = getIndexMin(mCurrentMinute);
		mMinuteAdapter.setCurrentIndex(position);
		mMinuteWheel.setCurrentItem(position);
		updateWheelView(mMinuteWheel);
	}

	/**
	 * 取得选择的year
	 * 
	 * @param year
	 * @return
	 */
	public int getIndexYear(int year) {
		// Counts from mMinYear, e.g. 2024 gives 224. A year outside the list returns 0, so it
		// selects the first year.
		int index = 0;
		for (int y = mMinYear; y < mMaxYear; y++) {
			if (y == year) {
				return index;
			}
			index++;
		}
		return 0;
	}

	/**
	 * 取得选择的月份
	 * 
	 * @param month
	 * @return
	 */
	public int getIndexMonth(int month) {
		computeOneMonthDay(mCurrentYear, month);
		int index = 0;
		// The loop stops before 12, so 12 and any unknown month both end with index 11, the last
		// item. Month 3 gives 2.
		for (int m = 1; m < MONTH_NUMBER; m++) {
			if (month == m) {
				return index;
			} else {
				index++;
			}
		}
		return index;
	}

	/**
	 * 取得选择的天数
	 * 
	 * @param day
	 * @return
	 */
	public int getIndexDay(int day) {
		int index = 0;
		// The loop stops before the last day, so the last day or anything larger maps to index
		// mDaysOneMonth - 1; a day of 0 or less also lands there.
		for (int d = 1; d < mDaysOneMonth; d++) {
			if (d == day) {
				return index;
			} else {
				index++;
			}
		}
		return index;
	}

	/**
	 * 取得选择的hour
	 * 
	 * @param h
	 * @return
	 */
	public int getIndexHour(int h) {
		int mint = mMinHour;
		int maxt = mMaxHour;
		int index = 0;
		// Index is the offset from mMinHour; with the default range 0..23, hour 14 gives 14. An
		// hour outside the range returns 0.
		for (int i = mint; i <= maxt; i++) {
			if (i == h) {
				return index;
			} else {
				index++;
			}
		}
		return 0;
	}

	/**
	 * 取得选择的分钟
	 * 
	 * @param m
	 * @return
	 */
	public int getIndexMin(int m) {
		int mint = mMinMin;
		int maxt = mMaxMin;
		int index = 0;
		// Same scheme as getIndexHour over mMinMin..mMaxMin; minute 45 gives 45, an unknown minute
		// 0.
		for (int i = mint; i <= maxt; i++) {
			if (i == m) {
				return index;
			} else {
				index++;
			}
		}
		return 0;
	}

	/**
	 * 计算某年某月的天数
	 * 
	 * @param year
	 * @param month
	 */
	public void computeOneMonthDay(int year, int month) {

		boolean isLeapYear = false;
		// 所输入的参数不需要对月份加1，默认从1开始
		/*
		 * 先计算出来是否是平年还是闰年.
		 * 
		 * 规则： 公历纪年的四位数年份能被4所整除，并且不能被100整除的，是闰年。 公历年的四位数年份又能被400整除的，也是闰年。
		 * 所以 (1)不能被4整除的，一定是平年。 (2)能被4整除并且不能被100整除的，是闰年。(3)能被400整除的,是闰年。
		 */

		if (year % 4 == 0 && (year % 100 != 0) || (year % 400 == 0)) {
			isLeapYear = true;
		} else {
			isLeapYear = false;
		}

		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			mDaysOneMonth = 31;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			mDaysOneMonth = 30;
			break;
		case 2:
			if (isLeapYear) {
				mDaysOneMonth = 29;// 闰年
			} else {
				mDaysOneMonth = 28;
			}
			break;
		// A month outside 1..12 leaves mDaysOneMonth at its previous value.
		default:
			break;
		}
	}

	/**
	 * 获取操作后的当前时间
	 * 
	 * @return
	 */
	public String getDate() {
		// The pattern comes from the app's date_format string resource, so output follows the
		// current locale's resources.
		SimpleDateFormat dateformat = new SimpleDateFormat(getContext().getString(R.string.date_format));
		Date d = new Date(getDateLong());
		return dateformat.format(d);
	}
	
	public long getDateLong(){
		int year = getSelectDataInt(mYearWheel,mYearAdapter);
		// The wheel shows months 1..12 while Calendar.set expects zero-based months, so "3"
		// becomes 2 for March.
		int month = getSelectDataInt(mMonthWheel,mMonthAdapter) -1;
		int day = getSelectDataInt(mDayWheel,mDayAdapter);
		int hour = getSelectDataInt(mHourWheel,mHourAdapter);
		int minute = getSelectDataInt(mMinuteWheel,mMinuteAdapter);
		Calendar calendar = Calendar.getInstance();
		// Seconds are set to zero; the fields are taken in the device's default time zone.
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis();
	}

	
	public String getSelectData(WheelView wheelView,CalendarTextAdapter calendarTextAdapter){
		// Returns the text of the wheel's current item, or null when either the wheel or the
		// adapter has not been created.
		if(wheelView != null && calendarTextAdapter != null){
			return (String)calendarTextAdapter.getItemText(wheelView.getCurrentItem());
		}else {
			return null;
		}
	}
	
	private int getSelectDataInt(WheelView wheelView,CalendarTextAdapter calendarTextAdapter){
		String selectData = getSelectData(wheelView, calendarTextAdapter);
		// A missing or empty text is read as 0, so getDateLong still builds a date instead of
		// failing on the parse.
		if(TextUtils.isEmpty(selectData)){
			return 0;
		}
		return Integer.valueOf(selectData);
	}
}
