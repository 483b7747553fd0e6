/*
 * Turns the card's list of GridItemBean cells into day views for a GridView. Each cell is made
 * square at a seventh of the screen width, which is measured through the first Activity found in
 * the Context's wrapper chain; if none is found the cells keep their layout size. Backgrounds show
 * today first, then marked days, then plain cells, and the view's enabled and selected states
 * follow the bean.
 */
package com.briroza.nuskin.ui.widget.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briroza.nuskin.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 日历任务展示的Adapter
 */
public class CalendarGridAdapter extends BaseAdapter {
	private ArrayList<GridItemBean> mdatas;
	private Context context;
	/**
	 * Zero means no Activity was found and the cell sizes from the layout are kept.
	 */
	private int width = 0;

	public CalendarGridAdapter(ArrayList<GridItemBean> mdatas,
			Context context) {
		super();
		this.mdatas = mdatas;
		this.context = context;
		if(scanForActivity(context) != null){
			// A 1080-pixel-wide screen gives cells 154 pixels square, after integer division.
			width = getWindowsWidth(scanForActivity(context))/7;
		}
	}

	@Override
	public int getCount() {
		return mdatas == null ? 0 : mdatas.size();
	}

	@Override
	public GridItemBean getItem(int position) {
		return mdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New views get a holder and the fixed size; recycled views reuse the holder stored in the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_calendar_grid, parent, false);
			holder = new ViewHolder();
			holder.txt_day = (TextView) convertView.findViewById(R.id.txt_day);
			if(width > 0){
				// Inflating with the GridView as parent, without attaching, gives the view
				// AbsListView layout params that can be resized here.
				AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
				layoutParams.width = width;
				layoutParams.height = width;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GridItemBean gridItemBean = mdatas.get(position);
		holder.txt_day.setEnabled(gridItemBean.isEnabled());
		// Today gets the same background whether or not it is marked; any other day shows the
		// marked background or the plain one.
		if (isToday(gridItemBean.getDate())) {
			if (gridItemBean.isSelect()) {
				holder.txt_day
						.setBackgroundResource(R.drawable.current_day__bg);
			} else {
				holder.txt_day
						.setBackgroundResource(R.drawable.current_day__bg);
			}
		} else {
			if (gridItemBean.isSelect()) {
				holder.txt_day.setBackgroundResource(R.drawable.day_select_bg);
			} else {
				holder.txt_day.setBackgroundResource(R.color.white_alpha_0_8);
			}
		}
		// Both branches set the selected state from the bean, so a recycled view never keeps the
		// state of an earlier cell.
		if(gridItemBean.isSelect()){
			holder.txt_day.setSelected(gridItemBean.isSelect());
		}else{
			holder.txt_day.setSelected(gridItemBean.isSelect());
		}
		holder.txt_day.setText(gridItemBean.getDayOfMonth() + "");
		return convertView;
	}

	private int getWindowsWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * Compares year, month and day with the current time; neighbouring-month cells have no date
	 * and are never today.
	 */
	private boolean isToday(Calendar date) {
		if (date == null) {
			return false;
		} else {
			Calendar cal = Calendar.getInstance();
			return cal.get(Calendar.YEAR) == date.get(Calendar.YEAR)
					&& cal.get(Calendar.MONTH) == date.get(Calendar.MONTH)
					&& cal.get(Calendar.DAY_OF_MONTH) == date
							.get(Calendar.DAY_OF_MONTH);
		}
	}

	class ViewHolder {
		TextView txt_day;
	}
	private Activity scanForActivity(Context cont) {
		if (cont == null)
			return null;
		else if (cont instanceof Activity)
			return (Activity)cont;
		else if (cont instanceof ContextWrapper)
			return scanForActivity(((ContextWrapper)cont).getBaseContext());

		return null;
	}
}
