/*
 * Prompts for an app update and drives its download and install through the shared
 * DownloadManager, redrawing the buttons to match. init must be called before the dialog is first
 * shown, because onCreate registers the dialog for download callbacks and calls updateUI, which
 * reads the URL and forced flag. Cancel records the declined version and dismisses. Update either
 * installs a finished download or starts one. Download progress fills the bar, success redraws and
 * installs at once, and failure only redraws.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briroza.common.utils.IntentUtils;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.manager.DownloadManager;
import com.briroza.nuskin.ui.service.InitService;

import java.io.File;

public class UpdateVersionDialog extends Dialog implements View.OnClickListener, DownloadManager.OnCallBack {

	private static final String TAG = "UpdateVersionDialog";
	private ProgressBar mProgressBar;
	private View mLine;
	private View mLineH;
	private TextView mMessage;
	private Button mCancelButton;
	private Button mOKButton;
	private DownloadManager mDownloadManager;
	private String mUrl;
	private String mVersion;
	/**
	 * When true, the update is forced: the cancel button stays hidden in both the prompt and the
	 * install layouts.
	 */
	private boolean isFore;

	public UpdateVersionDialog(Context context) {
		super(context, R.style.Dialog_Transparent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_update_version);
		mMessage = (TextView) findViewById(R.id.message);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(this);
		mOKButton = (Button) findViewById(R.id.update);
		mOKButton.setOnClickListener(this);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mLine = findViewById(R.id.line);
		mLineH = findViewById(R.id.line_h);
		// Registers this dialog so download events come back to onProgress, onSuccess and onFail.
		mDownloadManager = DownloadManager.getInstance(getContext());
		mDownloadManager.setCallBack(this);
		// Back and outside taps cannot close the dialog; in this code only the cancel button
		// dismisses it.
		setCancelable(false);
		updateUI();
	}

	public void init(String version, String url, boolean isFore) {
		this.mUrl = url;
		this.mVersion = version;
		this.isFore = isFore;
	}

	private void updateUI() {
		// Checked in order: download state for mUrl, then an empty URL, then the forced flag, so a
		// finished download shows the install layout even when forced.
		int state = mDownloadManager.getDownloadState(mUrl);
		// 2: downloading
		if (state == DownloadManager.DOWNLOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
			mMessage.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
			mOKButton.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);
			mLineH.setVisibility(View.GONE);

		// 4: download finished
		} else if (state == DownloadManager.DOWNLOAD_SUCCESS) {
			mMessage.setText(R.string.version_already_download_install);
			mMessage.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mOKButton.setVisibility(View.VISIBLE);

			if (isFore) {
				mLine.setVisibility(View.GONE);
				mLineH.setVisibility(View.VISIBLE);
				mCancelButton.setVisibility(View.GONE);
				mOKButton.setText(R.string.install);
				mOKButton.setBackgroundResource(R.drawable.white_alpha_0_8_5_corner_bottom_16dp_bg);
			} else {
				mLine.setVisibility(View.VISIBLE);
				mLineH.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				mCancelButton.setVisibility(View.VISIBLE);
				mCancelButton.setBackgroundResource(R.drawable.white_alpha_0_8_5_corner_bottom_left_16dp_bg);
				mOKButton.setText(R.string.install);
				mOKButton.setBackgroundResource(R.drawable.white_alpha_0_8_5_corner_bottom_right_16dp_bg);
			}

		} else if (TextUtils.isEmpty(mUrl)) {
			mMessage.setText(R.string.update_version_content_nuskin_store);
			mProgressBar.setVisibility(View.GONE);
			mMessage.setVisibility(View.VISIBLE);
			mCancelButton.setVisibility(View.GONE);
			mOKButton.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);
			mLineH.setVisibility(View.GONE);
		} else if (isFore) {
			mMessage.setText(R.string.update_version_force_content);
			mMessage.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mLine.setVisibility(View.GONE);
			mLineH.setVisibility(View.VISIBLE);
			mCancelButton.setVisibility(View.GONE);
			mOKButton.setVisibility(View.VISIBLE);
			mOKButton.setText(android.R.string.ok);
			mOKButton.setBackgroundResource(R.drawable.white_alpha_0_8_5_corner_bottom_16dp_bg);
		} else {
			mMessage.setText(R.string.update_version_content);
			mMessage.setVisibility(View.VISIBLE);
			mLine.setVisibility(View.VISIBLE);
			mLineH.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.VISIBLE);
			mOKButton.setVisibility(View.VISIBLE);
			mCancelButton.setBackgroundResource(R.drawable.white_alpha_0_8_5_corner_bottom_left_16dp_bg);
			mOKButton.setText(R.string.update);
			mOKButton.setBackgroundResource(R.drawable.white_alpha_0_8_5_corner_bottom_right_16dp_bg);
		}
	}

	@Override
	public void show() {
		super.show();
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// Integer math multiplies before dividing: a 1080-pixel-wide screen gives 4320 / 5 = 864.
		params.width = Utils.getScreenSize(getContext())[0] * 4 / 5;
		window.setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				// commit writes synchronously, so the declined version is stored before the flag
				// is cleared and the dialog closes.
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("sp_key_ignore_version", mVersion).commit();
				InitService.setVersionUpdate(false);
				dismiss();
				break;
			case R.id.update:
				// Update downloads the package in the app; once it is there, the button installs it.
				if (mDownloadManager.getDownloadState(mUrl) == DownloadManager.DOWNLOAD_SUCCESS) {
					mDownloadManager.installApp(mDownloadManager.getDownloadFile(mUrl));
				} else {
					mDownloadManager.download(mUrl);
					// If the manager now reports DOWNLOADING, the buttons give way to the progress
					// bar.
					updateUI();
				}
				break;
		}
	}

	@Override
	public void onProgress(float progress, long total) {
		Log.i(TAG, "onProgress: progress = " + progress);
		// progress is scaled from a fraction, so 0.42 sets the bar to 42.
		mProgressBar.setProgress((int) (progress * 100));
	}

	@Override
	public void onSuccess(File file) {
		// Redraws from the manager's current state, then starts installing straight away without
		// waiting for a tap.
		updateUI();
		mDownloadManager.installApp(file);
	}

	@Override
	public void onFail(Exception e) {
		// Nothing is retried here; the layout is redrawn from whatever state the manager now
		// reports.
		updateUI();
	}
}
