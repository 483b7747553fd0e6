/*
 * Home screen fragment that builds its view once and reuses it. It fills the view first from JSON
 * cached in shared preferences, then replaces it with home data fetched over HTTP, caching the
 * response for the next launch. Each Home result drives the indicator list, a fat-ratio line chart
 * drawn against the user's target, two circular progress views and a used-day progress bar. Only
 * freshly fetched data can raise the target and start-time reminder dialogs. When the loading
 * dialog closes, the day progress animates and a first-run guide may appear. A failed fetch sets
 * "home_info_need_refresh" so that onResume retries.
 */
package com.briroza.nuskin.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.briroza.common.utils.MathUtils;
import com.briroza.common.utils.http.HttpUtils;
import com.briroza.common.widget.ImageTextView;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.highlight.HighLight;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.AreaManager;
import com.briroza.nuskin.manager.ShareManager;
import com.briroza.nuskin.model.BodyIndicators;
import com.briroza.nuskin.model.ChartEntry;
import com.briroza.nuskin.model.Home;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.model.UserMaker;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.DevicesCateActivity;
import com.briroza.nuskin.ui.activity.HistoricalDataActivity;
import com.briroza.nuskin.ui.activity.InputFoodRecordActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.PersonInfoActivity;
import com.briroza.nuskin.ui.activity.WeightDeviceSelectActivity;
import com.briroza.nuskin.ui.adapter.BodyIndicatorsAdapter;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;
import com.briroza.nuskin.ui.widget.CircleProgress;
import com.briroza.nuskin.ui.widget.RuningProgress;
import com.briroza.nuskin.util.CheckUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.mpchart.ChartUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页
 */
public class HomeFragment extends NuskinFragment implements View.OnClickListener {

	private static final String TAG = "HomeFragment";

	/**
	 * Replaced on each fetch; getInfo dismisses the previous one first, and closing it fires
	 * mDismissListener.
	 */
	private LoadingDialog mLoadingDialog;
	private BodyIndicatorsAdapter mAdapter;
	private CircleProgress mFatContentProgress;  //脂肪含量
	private CircleProgress mNowProgress;  // 当前脂肪率
	private LineChart mChart;
	private ImageTextView mConnectDevice;
	private ImageView mBanner;
	/**
	 * Remembered so onResume can reload the banner image after the fragment comes back.
	 */
	private String mBannerUrl;
	/**
	 * Its tag holds the used-day count as an Integer, which apply() reads and animates toward.
	 */
	private RuningProgress mRuningProgress;
	/**
	 * Kept across view recreation so the inflated layout, adapter and loaded data survive.
	 */
	private View mRootView;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The reused view is detached from its old parent first, because a view with a parent
		// cannot be added to the new container; the cache load and fetch below are not repeated.
		if (mRootView != null) {
			ViewGroup parent = (ViewGroup) mRootView.getParent();
			if (parent != null)
				parent.removeView(mRootView);
			return mRootView;
		}
		mRootView = inflater.inflate(R.layout.fragment_home, null);
		mRuningProgress = (RuningProgress) mRootView.findViewById(R.id.running_progress);
		// Seed the tag with 0 so apply() always has an Integer to unbox, even before any data
		// arrives.
		mRuningProgress.setTag(0);
		mNowProgress = (CircleProgress) mRootView.findViewById(R.id.now_progress);
		mFatContentProgress = (CircleProgress) mRootView.findViewById(R.id.fat_content_progress);
		mChart = (LineChart) mRootView.findViewById(R.id.chart);
		mAdapter = new BodyIndicatorsAdapter(getActivity());
		mAdapter.setClickAble(true);
		ListView list = (ListView) mRootView.findViewById(R.id.list);
		list.setAdapter(mAdapter);

		mConnectDevice = (ImageTextView) mRootView.findViewById(R.id.connect_device); // 连接设备
		mConnectDevice.setOnClickListener(this);
		ImageTextView share = (ImageTextView) mRootView.findViewById(R.id.share);
		share.setOnClickListener(this);
		mBanner = (ImageView) mRootView.findViewById(R.id.banner);
		TextView detailRecords = ((TextView) mRootView.findViewById(R.id.detail_records)); // 详细记录
		detailRecords.setOnClickListener(this);
		ImageView measure = (ImageView) mRootView.findViewById(R.id.measure); // 测量身体指标
		measure.setOnClickListener(this);
		ImageView food = (ImageView) mRootView.findViewById(R.id.food); // 输入饮食记录
		food.setOnClickListener(this);
		// The cache is read first so the last known data shows at once; getInfo then overwrites it
		// when the response arrives.
		getDataFromCache();
		getInfo();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkPerfectinformation();
		// getInfo's onError sets this flag, so coming back to this screen retries a failed fetch.
		boolean needRefresh = mSharedPreferences.getBoolean("home_info_need_refresh", false);
		Log.i(TAG, "onResume,needRefresh= " + needRefresh);
		if (needRefresh)
			getInfo();
		if (!TextUtils.isEmpty(mBannerUrl))
			Glide.with(this).load(mBannerUrl).into(mBanner);
		mRuningProgress.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewCreated also runs when onCreateView returns the reused view, so the chart styling
		// is applied again each time.
		ChartUtils.initNuskinChart(getActivity(), mChart);
	}

	/**
	 * 从缓存获取数据
	 */
	protected void getDataFromCache() {
		String userCacheJson = mSharedPreferences.getString("key_user_cache", null);
		if (!TextUtils.isEmpty(userCacheJson)) {
			// The cached user JSON goes through UserMaker to rebuild the User stored on the
			// application.
			UserMaker maker = JSON.parseObject(userCacheJson, UserMaker.class);
			NuskinApplication app = getNuskinApplication();
			app.setUser(maker.maker());
		}
		String homeCacheJson = mSharedPreferences.getString("key_home_cache", null);
		// Cached home data is shown only when a cached user was restored as well, since the chart
		// and progress methods read the current user and return early without one.
		if (!TextUtils.isEmpty(homeCacheJson) && !TextUtils.isEmpty(userCacheJson)) {
			Home home = JSON.parseObject(homeCacheJson, Home.class);
			initUI(home, true);
		}
	}

	/**
	 * 初始化图表数据
	 * 
	 * @param entryList
	 */
	private void initChartData(List<ChartEntry> entryList) {
		NuskinApplication app = getNuskinApplication();
		if (app == null) {
			Log.e(TAG, "initChartData: app is null");
			return;
		}
		User user = app.getCurrentUser();
		if (user == null) {
			Log.e(TAG, "initChartData: user is null");
			return;
		}
		// With fewer than two entries the chart is left as it was.
		if (entryList == null || entryList.size() <= 1) {
			Log.e(TAG, "initChartData: no entries");
			return;
		}
		int size = entryList.size();
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals = new ArrayList<Entry>();

		// Both axis bounds start at the target ratio so the target line always falls inside the
		// range. For example, a target of 20 with values 25 and 22 gives min 20 and max 25.
		float maxValue = (float) user.getTargetFatRatio(); // 图展示的最大值
		float minValue = (float) user.getTargetFatRatio(); // 图表示的最小值
		for (int i = 0; i < size; i++) {
			ChartEntry chartEntry = entryList.get(i);
			xVals.add(chartEntry.itemName);
			// 没数据的日期按0处理，不加入折线
			float value = 0;
			// A label is still added for an empty or zero value, so x index i keeps each date in
			// its place. For values "", "24.1", "0" and "23.5", four labels are made but points
			// appear only at x 1 and 3.
			if (!TextUtils.isEmpty(chartEntry.itemValue))
				value = Float.valueOf(chartEntry.itemValue);
			if (value == 0)
				continue;
			yVals.add(new Entry(value, i));
			maxValue = Math.max(value, maxValue);
			minValue = Math.min(value, minValue);
		}
		ChartUtils.initAxis(mChart, maxValue, minValue);

		ArrayList<Entry> yvalue = new ArrayList<Entry>();
		// Two points at the target ratio, from x 0 to x size, give a flat target line across the
		// whole chart.
		yvalue.add(new Entry((float) user.getTargetFatRatio(), 0));
		yvalue.add(new Entry((float) user.getTargetFatRatio(), size));

		LineDataSet set1 = new LineDataSet(yVals, null);
		set1.setLineWidth(1.5f);
		set1.setCircleSize(3f); // 显示的圆形大小
		set1.setColor(0xffef8936);
		set1.setCircleColor(0xffef8936);
		set1.setCircleColorHole(Color.WHITE);
		set1.setDrawValues(false);

		LineDataSet set2 = new LineDataSet(yvalue, null);
		set2.setLineWidth(1.5f);
		set2.setDrawCircles(false); // 圆
		set2.setColor(0xff94a545);
		set2.setDrawValues(false);

		ArrayList<ILineDataSet> lineDataSets = new ArrayList<ILineDataSet>();
		// The target set is added first so it is drawn first, and the orange fat-ratio line is
		// drawn over it.
		lineDataSets.add(set2);
		lineDataSets.add(set1);

		LineData data = new LineData(xVals, lineDataSets);
		mChart.setData(data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share:
			User user = getNuskinApplication().getCurrentUser();
			AreaManager areaManager = AreaManager.getInstance(getContext());
			String appName = getAppName();
			// For area id 2 the app name is left out of the share text.
			appName = areaManager.getAreaId() == 2 ? "" : appName;
			String desc = getString(R.string.str_share_content, appName, user.username);
			FragmentActivity activity = getActivity();
			ShareManager.getInstance(activity).shareHome(activity, user.id, desc);
			break;
		case R.id.connect_device: // 连接设备
			startActivity(new Intent(getActivity(), DevicesCateActivity.class));
			break;
		case R.id.detail_records: // 详细记录
			startActivity(new Intent(getActivity(), HistoricalDataActivity.class));
			break;
		case R.id.measure: // 测量
			startActivity(new Intent(getActivity(), WeightDeviceSelectActivity.class));
			break;
		case R.id.food: // 饮食记录
			startActivity(new Intent(getActivity(), InputFoodRecordActivity.class));
			break;
		}
	}

	/**
	 * 获取主页信息
	 */
	private void getInfo() {
		if (HttpUtils.hasNetWorkConection(getActivity())) {
			// The flag is cleared before the request; onError sets it back if the request fails.
			saveBoolean("home_info_need_refresh", false);
			// Any earlier loading dialog is closed before a new one is shown, so each fetch owns
			// one dialog.
			LoadingDialog.dismiss(mLoadingDialog);
			mLoadingDialog = LoadingDialog.show(getActivity(), mDismissListener);
			NuskinHttp.get(this, Url.getHome(), new HttpCallBack(getActivity()) {
				@Override
				public boolean onError(String message, int errorCode, Exception e) {
					// A failed request marks the data stale so the next onResume calls getInfo
					// again.
					saveBoolean("home_info_need_refresh", true);
					LoadingDialog.dismiss(mLoadingDialog);
					// Error code 1 leads to the login prompt instead of the generic error dialog.
					if (errorCode == 1) {
						dialogTogoLogin();
						return true;
					}
					showError();
					return true;
				}

				@Override
				public void onSuccess(String result) {
					// The raw response is cached before parsing so getDataFromCache can show it on
					// the next start.
					saveString("key_home_cache", result);
					Home home = JSON.parseObject(result, Home.class);
					initUI(home, false);
					if (home != null)
						saveString("key_current_weight", home.getBodyIndicators().getCurrentWeightString());
					// Dismissing here fires mDismissListener, which animates the day progress and
					// may show the guide.
					LoadingDialog.dismiss(mLoadingDialog);
				}
			});
		} else {
			// Offline, no request is made; the day progress just animates to the value already in
			// its tag, from cache or 0.
			Log.i(TAG, "no net work");
			apply(true);
		}
	}

	private void showError() {
		// The response can arrive after the fragment is detached, and the dialog needs an attached
		// fragment.
		if (!isAdded())
			return;
		dialog(R.string.home_info_error);
	}

	private void initUI(Home home, boolean fromCache) {
		Log.i(TAG, "initUI fromCache = " + fromCache);
		// Callbacks may arrive after detach, when there is no activity to build dialogs or views
		// with.
		if (getActivity() == null) {
			Log.i(TAG, "activity is null");
			return;
		}
		if (home == null) {
			Log.i(TAG, "home is null");
			return;
		}
		if (!fromCache) {
			// 判断是否需要重新设置减重目标和开始时间，缓存数据不判断
			checkWhetherNeedReset(home);
			checkTimeWhetherNeedReset(home);
		}
		if (!TextUtils.isEmpty(home.banner) && isAdded()) {
			// Stored so onResume can load the same banner again.
			mBannerUrl = home.banner;
			Glide.with(getContext().getApplicationContext()).load(home.banner).into(mBanner);
		}
		// Only stored here; apply() moves the bar to it once the loading dialog closes.
		mRuningProgress.setTag(home.usedDay);
		updateAdapter(home.indicators);
		initChartData(home.getFatRatio());
		initFatContent(home.indicators);
		initFatRatio(home.indicators);
	}

	/**
	 * 更新适配器
	 * 
	 * @param indicators
	 */
	private void updateAdapter(BodyIndicators indicators) {
		// Null indicators become an empty BodyIndicators so the list still shows one row of
		// default values.
		if (indicators == null)
			mAdapter.setOnlyOneData(new BodyIndicators());
		else
			mAdapter.setOnlyOneData(indicators);
	}

	/**
	 * 初始化脂肪含量
	 * 
	 * @param indicators
	 */
	private void initFatContent(BodyIndicators indicators) {
		if (indicators == null) {
			mFatContentProgress.set("0", 0);
			return;
		}
		NuskinApplication app = getNuskinApplication();
		if (app == null)
			return;
		User user = app.getCurrentUser();
		if (user != null) {
			// Fat mass is weight × ratio / 100. For example, an initial 80 kg at 30% is 24 kg, a
			// target of 70 kg at 20% is 14 kg, and a current 75 kg at 25% is 18.75 kg, so 5.25 kg
			// lost is shown to one decimal.
			double initFatContent = user.getInitWeigth() * user.getInitFatRatio() / 100d;
			double targetFatContent = user.getTargetWeight() * user.getTargetFatRatio() / 100d;
			double nowFatContent = indicators.currentWeight * indicators.fatRatio / 100d;
			double data = initFatContent - nowFatContent;
			// 小于0以0算
			data = Math.max(0, data);
			double progressValue = 0;
			Log.i(TAG, "initFatContent = " + initFatContent);
			Log.i(TAG, "targetFatContent = " + targetFatContent);
			Log.i(TAG, "nowFatContent = " + nowFatContent);
			// No loss gives 0. A target not below the initial mass gives a full circle, which also
			// avoids dividing by zero. Otherwise the share of the planned loss is used: (24 −
			// 18.75) / (24 − 14) = 0.525.
			if (initFatContent <= nowFatContent)
				progressValue = 0;
			else if (initFatContent <= targetFatContent)
				progressValue = 1;
			else {
				progressValue = (initFatContent - nowFatContent) / (initFatContent - targetFatContent);
			}

			// The fraction is scaled by 360, so 0.525 becomes 189.
			int progress = (int) (360 * progressValue);
			mFatContentProgress.set(formatData(data), progress);
		}
	}

	/**
	 * 初始化脂肪率
	 * 
	 * @param indicators
	 */
	private void initFatRatio(BodyIndicators indicators) {
		if (indicators == null) {
			mNowProgress.set("0", 0);
			return;
		}
		NuskinApplication app = getNuskinApplication();
		if (app == null)
			return;
		User user = app.getCurrentUser();
		if (user != null) {
			double initValue = user.getInitFatRatio();
			double targetValue = user.getTargetFatRatio();
			double progressValue = 0;
			// Same scheme applied to the ratio directly. With initial 30, target 20 and current
			// 25, the fraction is 0.5 and the progress is 180; at or below the target it is a full
			// 360.
			if (initValue <= indicators.fatRatio) {
				progressValue = 0;
			} else if (indicators.fatRatio <= targetValue) {
				progressValue = 1;
			} else {
				progressValue = (initValue - indicators.fatRatio) / (initValue - targetValue);
			}
			int progress = (int) (360 * progressValue);
			String value = "";
			// A zero ratio is shown as plain "0" instead of the formatted string.
			if (indicators.fatRatio == 0)
				value = "0";
			else
				value = indicators.getFatRatioString();
			mNowProgress.set(value, progress);
		}
	}

	/**
	 * 检测是否需要重新设置体脂率的值
	 * 
	 * @param home
	 */
	private void checkWhetherNeedReset(Home home) {
		NuskinApplication app = getNuskinApplication();
		if (app == null)
			return;
		User user = app.getCurrentUser();
		BaseDialog.Builder builder = null;
		BodyIndicators indicators = home.indicators;
		if (indicators == null) {
			return;
		}

		builder = new BaseDialog.Builder(getActivity());
		builder.setCancelable(false);
		// 判断是否已达到目标值
		boolean targetReached;
		// The target counts as reached when either the fat ratio or the weight is at or below its
		// target.
		targetReached = indicators.fatRatio <= user.getTargetFatRatio() || indicators.currentWeight <= user.getTargetWeight();
		Log.i(TAG, "targetWeight = " + targetReached);
		// 若未达到目标值，则移去点击不在提示的flag
		if (!targetReached) {
			// Clearing the flag once the user is above target again means that reaching it later
			// prompts again.
			CheckUtils.removeWeightTargetFlag(mSharedPreferences);

		}
		// 判断是否不再提示
		boolean isIgnoreWeightTarget = CheckUtils.isIgnoreWeightTarget(mSharedPreferences);
		Log.i(TAG, "isIgnoreWeightTarget = " + isIgnoreWeightTarget);
		// 若点击过不再提示，则直接返回
		if (isIgnoreWeightTarget) {
			return;
		}
		// 若达到目标值且未有不再提示flag，则显示提示框
		if (targetReached) {
			Log.i(TAG, "currentFatRatio = " + indicators.fatRatio);
			Log.i(TAG, "targetFatRatio = " + user.getTargetFatRatio());
			Log.i(TAG, "currentWeight = " + indicators.currentWeight);
			Log.i(TAG, "targetWeight = " + user.getTargetWeight());
			builder.setMessage(R.string.reset_tr90_fat_ratio);
			builder.setNegativeButton(R.string.not_set, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheckUtils.ignoreWeightTarget(mSharedPreferences);
				}
			});
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheckUtils.ignoreWeightTarget(mSharedPreferences);
					Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
					intent.putExtra("activity_type", PersonInfoActivity.TYPE_SHOW);
					startActivity(intent);
				}
			});
			// The dialog cannot be cancelled, so the user must pick one of the two buttons.
			builder.create().show();
		}
	}

	private void checkTimeWhetherNeedReset(Home home) {
		NuskinApplication app = getNuskinApplication();
		if (app == null) {
			return;
		}
		// Under 90 days the flag is cleared; the prompt needs more than 90 days. At exactly 90
		// neither happens. At 91 the prompt shows, and either button silences it until usedDay
		// drops below 90 again.
		if (home.usedDay < 90) {
			CheckUtils.removeTR90TargetFlag(mSharedPreferences);
		}
		boolean isIgnore = CheckUtils.isIgnoreTR90Target(mSharedPreferences);
		Log.i(TAG, "isIgnoreTR90Target = " + isIgnore);
		Log.i(TAG, "home.usedDay = " + home.usedDay);
		BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
		builder.setCancelable(false);
		if (!isIgnore && home.usedDay > 90) {
			builder.setMessage(R.string.reset_tr90_start_time);
			builder.setNegativeButton(R.string.not_set, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheckUtils.ignoreTR90Target(mSharedPreferences);
				}
			});
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CheckUtils.ignoreTR90Target(mSharedPreferences);
					Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
					intent.putExtra("activity_type", PersonInfoActivity.TYPE_SHOW);
					startActivity(intent);
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Fires on every dismissal of the loading dialog, after a success or an error alike.
	 */
	private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			apply(true);
			showHighLight();
		}
	};

	public void apply(boolean animate) {
		// The tag must hold an Integer; it is set in onCreateView and initUI.
		int progress = (Integer) mRuningProgress.getTag();
		Log.i(TAG, "progress = " + progress);
		mRuningProgress.to(progress, animate);
	}

	/**
	 * 保留数据后一位
	 * 
	 * @param data
	 */
	public String formatData(double data) {
		// Rounded to one decimal place by MathUtils.
		return MathUtils.roundToString(data, 1);
	}

	/**
	 * 检测是否个人信息完善
	 */
	private void checkPerfectinformation() {
		NuskinApplication app = getNuskinApplication();
		if (app == null)
			return;
		User user = app.getCurrentUser();
		// This runs on every onResume, so the prompt returns on each resume while the user still
		// needs to complete their information.
		if (user != null && user.isNeedPerfectinformation()) {
			new BaseDialog.Builder(getActivity()).setMessage(R.string.please_perfection_info_first).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), PersonInfoActivity.class);
					startActivity(intent);
				}
			}).setCancelable(false).create().show();
		}
	}

	private void showHighLight() {
		// The guide flag defaults to true when it has never been stored.
		boolean showGuide = mSharedPreferences.getBoolean("show_new_guide", true);
		if (!showGuide) {
			Log.i(TAG, "showHighLight: is false");
			return;
		}
		// The guide is posted to the root view's queue so it is built after the current UI work,
		// once the target views have their bounds.
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				hightLight();
			}

		});
	}

	private void hightLight() {
		new HighLight(getActivity()).shadow(false).addHighLight(R.id.connect_device, R.layout.hight_light_connect_device, 7, new HighLight.OnPosCallback() {
			@Override
			public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
				// The connect-device box is fitted to its icon: the top moves to the icon's top
				// minus one gap, the height becomes the icon height plus two gaps, and each side
				// is inset by two gaps. With an 8 px gap, the sides move in 16 px and the box is
				// 16 px taller than the icon.
				int size = getResources().getDimensionPixelSize(R.dimen.gap_grade_1);
				rectF.top = rectF.top + mConnectDevice.getIconRect().top - size;
				rectF.left = rectF.left + 2 * size;
				rectF.bottom = rectF.top + mConnectDevice.getIconRect().height() + 2 * size;
				rectF.right = rectF.right - 2 * size;
				// The tip sits four gaps further right and is centred on the box vertically.
				marginInfo.rightMargin = rightMargin + size * 4;
				marginInfo.topMargin = rectF.top + rectF.height() / 2;
			}
		}).addHighLight(R.id.measure, R.layout.hight_light_measure_indicators, 3, new HighLight.OnPosCallback() {
			@Override
			public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
				// The measure tip is offset right by the width of its target and aligned with its
				// top.
				marginInfo.rightMargin = rectF.width();
				marginInfo.topMargin = rectF.top;
			}
		}).addHighLight(R.id.food, R.layout.hight_light_input_diet, 3, new HighLight.OnPosCallback() {
			@Override
			public void getPos(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo) {
				// Same placement as the measure tip, applied to the food target.
				marginInfo.rightMargin = rectF.width();
				marginInfo.topMargin = rectF.top;
			}
		}).setClickCallback(new HighLight.OnClickCallback() {
			@Override
			public void onClick() {
				// Tapping the guide switches the host activity to the mine tab; the host must be a
				// MainActivity for this cast to work.
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.setSelectedFragment(R.id.mine);
			}
		}).show();
	}

}
