/*
 * Shows a bottom-anchored, full-width dialog in which a ruler picks an exercise duration in
 * minutes for a Sport. Each ruler change calls update. Update recalculates the calories from the
 * weight given to init and keeps both raw values in the label tags. The right top-bar button
 * copies the tags into the Sport and fires the callback. init must run before show, because
 * onCreate and update both read the Sport.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Sport;
import com.briroza.nuskin.ui.widget.RulerView;

public class SportRulerDialog extends Dialog {

	private static final String TAG = "SportRulerDialog";

	private Sport mSport;
	private float mWeight;
	private RulerView mRulerView;
	private TextView mTimeView;
	private TextView mKcalView;
	private CallBack mCallBack;

	private RulerView.OnValueChangeListener mValueChangeListener = new RulerView.OnValueChangeListener() {

		@Override
		public void onValueChange(int newVal) {
			update(newVal);
		}
	};

	public SportRulerDialog(Context context) {
		super(context, R.style.Dialog_Bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sport_ruler);

		TopBar topBar = (TopBar) findViewById(R.id.top_bar);
		topBar.setOnTopBarListener(mTopBarListener);
		mTimeView = (TextView) findViewById(R.id.time);
		mKcalView = (TextView) findViewById(R.id.kcal);
		mRulerView = (RulerView) findViewById(R.id.ruler);
		mRulerView.setValueChangeListener(mValueChangeListener);
		mRulerView.setCurrentIndex(getCurrentIndex());
	}

	/**
	 * A null sport or a weight of exactly 0 only logs and keeps any earlier values.
	 */
	public void init(Sport sport, float weight) {
		if (sport == null || weight == 0) {
			Log.i(TAG, "init: sport is null or weight is 0");
		} else {
			this.mSport = sport;
			this.mWeight = weight;
		}
	}

	@Override
	public void show() {
		super.show();
		// super.show runs onCreate on the first show, so mRulerView exists here; this fills both
		// labels before the ruler is moved.
		update(mRulerView.getValue());
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = getScreenSize()[0];
		params.gravity = Gravity.BOTTOM;
		window.setAttributes(params);
	}

	public int[] getScreenSize() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	private TopBar.OnTopBarListener mTopBarListener = new TopBar.OnTopBarListener() {
		@Override
		public void onLeftClick(View leftView) {
			dismiss();
		}

		@Override
		public void onRightClick(View rightView) {
			if (mCallBack != null) {
				Object temp = mTimeView.getTag();
				// Tags are set only in update, so the "0" fallbacks apply if nothing was ever
				// drawn.
				String time = temp == null ? "0" : temp.toString();
				temp = mKcalView.getTag();
				String kcal = temp == null ? "0" : temp.toString();
				mSport.timeContinued = time;
				mSport.calorie = kcal;
				mCallBack.select();
			}
			dismiss();
		}

		@Override
		public void onTitleClick(View titleView) {
			dismiss();
		}
	};

	private int getCurrentIndex() {
		if (mSport == null) {
			return 0;
		}
		// The stored duration must be a whole-number string: "30" starts the ruler at index 30,
		// and non-numeric text makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(mSport.getTimeContinued());
	}

	private void update(int newVal) {
		String time = getContext().getString(R.string.link_to_min, newVal);
		mTimeView.setText(time);
		// The tag keeps the bare Integer, 45 for 45 minutes, while the text holds the formatted
		// label.
		mTimeView.setTag(newVal);
		String kcal = mSport.computeKcal(newVal, mWeight);
		time = getContext().getString(R.string.link_to_kcal, kcal);
		mKcalView.setText(time);
		mKcalView.setTag(kcal);
	}

	public void setCallBack(CallBack callBack) {
		this.mCallBack = callBack;
	}

	public interface CallBack {
		void select();
	}

}
