/*
 * Dispatches JPush broadcasts by action, and only logs registration, custom-message, rich-push and
 * connection broadcasts. A received notification whose extra is valid JSON with a type opens
 * PushDialogActivity, but only while the app is in the foreground. An opened notification with the
 * app in the background is routed by message type to the main, splash or advisory detail screen,
 * with the keyguard disabled around it. FoodReminderRecreiver broadcasts meal reminders with these
 * same actions and extras.
 */
package com.briroza.nuskin.ui.receiver;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.json.JsonValidator;
import com.briroza.nuskin.model.PushMessage;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.AdvisoryDetailActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.PushDialogActivity;
import com.briroza.nuskin.ui.activity.SplashActivity;
import com.briroza.nuskin.util.HelpUtils;

/**
 * 自定义接收器
 */
public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	NotificationManager notiManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// A missing id gives 0; the id is passed on to the dialog.
			int notifcationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "接收到推送下来的通知的ID: " + notifcationId);
			boolean isBackground = HelpUtils.isApplicationBroughtToBackground(context);
			Log.i(TAG, "isBackground = " + isBackground);

			// In the background the system notification stands alone; the dialog is shown only
			// over a running app.
			if (isBackground) {
				Log.i(TAG, "接收到推送下来的通知 ,并且App在后台运行 ");
				return;
			}

			String jsonContent = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Log.i(TAG, "接收到推送下来的通知的内容: result = " + jsonContent);

			JsonValidator validator = new JsonValidator();
			// Text that is not valid JSON is dropped before fastjson parses it.
			if (!validator.validate(jsonContent)) {
				return;
			}

			PushMessage pushMessage = JSON.parseObject(jsonContent, PushMessage.class);
			Log.i(TAG, "onReceive: pushMessage = " + pushMessage);

			// Without a type the message cannot be acted on, so no dialog is shown.
			if (null == pushMessage || TextUtils.isEmpty(pushMessage.getType())) {
				return;
			}

			showPushDialog(context, pushMessage, notifcationId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			// On a locked device the keyguard is disabled while the screen below is opened, and
			// enabled again afterwards, so the phone does not stay unlocked.
			KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
			if(mKeyguardManager.inKeyguardRestrictedInputMode()){
				mKeyguardLock.disableKeyguard();
			}
			// Only a background app is navigated; with the app in front, a tap does nothing beyond
			// the keyguard toggle.
			boolean isBackground = HelpUtils.isApplicationBroughtToBackground(context);
			if (isBackground) {
				String Extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
				PushMessage pushMessage = JSON.parseObject(Extra, PushMessage.class);
				if (null == pushMessage || TextUtils.isEmpty(pushMessage.getType())) {
					// This return skips the reenable at the end of the branch, so it needs its own
					// call.
					mKeyguardLock.reenableKeyguard();
					return;
				}

				// "1", which meal reminders use, and "3" both go to the main or splash screen, "2"
				// opens the advisory detail for the message id, and "4" has no action.
				if (pushMessage.getType().equals("1")) {
					intent2MainActivity(context);
				}else if (pushMessage.getType().equals("2")) {
					intent2AdvisoryDetailActivity(context, pushMessage.getId());
				}else if (pushMessage.getType().equals("3")) {
					intent2MainActivity(context);
				} else if (pushMessage.getType().equals("4")) {

				}
			}
			mKeyguardLock.reenableKeyguard();
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	private void showPushDialog(Context context, PushMessage pushMessage, int notifcationId) {
		Bundle bundle = new Bundle();
		// putSerializable requires PushMessage to be Serializable; the dialog gets the message
		// under "info" and the notification id under "id".
		bundle.putSerializable("info", pushMessage);
		bundle.putInt("id", notifcationId);

		Intent intent = new Intent(context, PushDialogActivity.class);
		// A receiver's context is not an Activity, so starting an activity from it needs a new
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * 跳转到app首页
	 */
	private void intent2MainActivity(Context context) {
		Intent intent = new Intent();

		NuskinApplication application = (NuskinApplication) context.getApplicationContext();

		// A logged-out user goes to SplashActivity instead of MainActivity.
		if (application.isLogin()) {
			intent.setClass(context, MainActivity.class);
		} else {
			intent.setClass(context, SplashActivity.class);
		}
		// CLEAR_TOP closes any activities above an existing instance of the target in its task, so
		// that instance comes to the front.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void intent2AdvisoryDetailActivity(Context context, String journalId) {
		Intent intent = new Intent();
		intent.setClass(context, AdvisoryDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// The detail screen gets the article id plus a flag marking that it was opened from a
		// notification.
		intent.putExtra("journalId", journalId);
		intent.putExtra("from_notif", true);
		context.startActivity(intent);
	}
}
