/*
 * Shows a pushed message in a centred dialog whose layout depends on the message type, and lets
 * the user close it or tap through to another screen. The constructor stores the message and
 * notification id. onCreate binds the views and calls showData, which switches views on or off for
 * the type, and show then sizes the window to four fifths of the screen width. Both clicks cancel
 * the system notification with the stored id. A tap on the content sends type 2 to the advisory
 * detail screen and type 1 to the main or splash screen before dismissing.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.PushMessage;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.AdvisoryDetailActivity;
import com.briroza.nuskin.ui.activity.MainActivity;
import com.briroza.nuskin.ui.activity.SplashActivity;

public class PushDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "PushDialog";

    private ImageView mTipImage;
    private ImageView mLogo;
    private TextView mMessageView;
    private TextView mRemindEatType;
    private TextView mRemindToEat;

    private NotificationManager mNotificationManager;

    private PushMessage mPushMessage;

    /**
     * Id of the system notification that matches this message; both click paths cancel it, so the
     * notification is gone once the dialog handles the message.
     */
    private int mNotifiactionId;

    public PushDialog(Context context, PushMessage message, int notificationId) {
        super(context, R.style.Dialog_Transparent_PushDialog);

        // Fetched once here so that onClick can cancel the notification later without looking the
        // service up again.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mPushMessage = message;
        mNotifiactionId = notificationId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_push);

        mTipImage = (ImageView) findViewById(R.id.top);

        ImageView closeView = (ImageView) findViewById(R.id.close);
        closeView.setOnClickListener(this);

        mLogo = (ImageView) findViewById(R.id.logo);
        mMessageView = (TextView) findViewById(R.id.message);

        mRemindEatType = (TextView) findViewById(R.id.remind_eat_type);
        mRemindToEat = (TextView) findViewById(R.id.remind_to_eat);

        View content = findViewById(R.id.content);
        content.setOnClickListener(this);

        showData();
    }

    /**
     * Called once from onCreate, after every view field is bound; a null message leaves the layout
     * exactly as it was inflated.
     */
    private void showData() {
        if (null == mPushMessage) {
            Log.i(TAG, "showData: mPushMessage is null");

            return;
        }

        String type = mPushMessage.getType();
        // Type 1 is a reminder: the two remind texts replace the logo and message. Each text is
        // hidden again when its value is empty, so an empty remindToEat with a non-empty
        // remindEatType shows only the latter.
        if ("1".equals(type)) {
            mRemindToEat.setVisibility(View.VISIBLE);
            mRemindEatType.setVisibility(View.VISIBLE);

            mLogo.setVisibility(View.GONE);
            mMessageView.setVisibility(View.GONE);

            String remindToEat = mPushMessage.getRemindToEat();
            if (!TextUtils.isEmpty(remindToEat)) {
                mRemindToEat.setVisibility(View.VISIBLE);
                mRemindToEat.setText(remindToEat);
            } else {
                mRemindToEat.setVisibility(View.GONE);
            }

            String remindEatType = mPushMessage.getRemindEatType();
            if (!TextUtils.isEmpty(remindEatType)) {
                mRemindEatType.setVisibility(View.VISIBLE);
                mRemindEatType.setText(remindEatType);
            } else {
                mRemindEatType.setVisibility(View.GONE);
            }

            mTipImage.setImageResource(R.drawable.icon_push_bell);
        } else if ("2".equals(type)) {
            mRemindToEat.setVisibility(View.GONE);
            mRemindEatType.setVisibility(View.GONE);

            mLogo.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.VISIBLE);

            Glide.with(getContext())
                    .load(mPushMessage.getLogo())
                    .into(mLogo);

            // Text is set only when it is non-empty; otherwise the view keeps whatever text the
            // layout gives it. The branches below follow the same rule.
            if (!TextUtils.isEmpty(mPushMessage.getRemind())) {
                mMessageView.setText(mPushMessage.getRemind());
            }

            mTipImage.setImageResource(R.drawable.icon_news_jianyi);
        } else if ("4".equals(type)) {
            mRemindToEat.setVisibility(View.GONE);
            mRemindEatType.setVisibility(View.GONE);

            mLogo.setVisibility(View.GONE);
            mMessageView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(mPushMessage.getRemind())) {
                mMessageView.setText(mPushMessage.getRemind());
            }

            mTipImage.setImageResource(R.drawable.icon_push_bell);
        } else {
            mRemindToEat.setVisibility(View.GONE);
            mRemindEatType.setVisibility(View.GONE);

            mLogo.setVisibility(View.GONE);
            mMessageView.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(mPushMessage.getRemind())) {
                mMessageView.setText(mPushMessage.getRemind());
            }

            mTipImage.setImageResource(R.drawable.icon_push_bell);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close: {
                mNotificationManager.cancel(mNotifiactionId);

                dismiss();
            }
            break;
            // Tapping the content cancels the notification first and then routes by type: 2 opens
            // the advisory detail, 1 goes home, and any other non-empty type just closes the
            // dialog.
            case R.id.content: {
                mNotificationManager.cancel(mNotifiactionId);

                String type = mPushMessage.getType();
                if (TextUtils.isEmpty(type)) {
                    Log.i(TAG, "onClick: type is null");

                    return;
                }

                if (type.equals("2")) {
                    goToAdvisory();
                } else if (type.equals("1")) {
                    goToHome();
                }

                dismiss();
            }
            break;
        }
    }

    @Override
    public void show() {
        // The width is applied after super.show(), by which point onCreate has run and the window
        // exists. The product is taken before the division, so a 1080 pixel screen gives 1080 * 4
        // / 5 = 864 pixels.
        super.show();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = getScreenSize()[0] * 4 / 5;
        window.setAttributes(params);
    }

    /**
     * Returns the display width and height in pixels, in that order, as a two-element array.
     */
    public int[] getScreenSize() {
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    private void goToAdvisory() {
        Context context = getContext();
        Intent intent = new Intent(context, AdvisoryDetailActivity.class);
        // The message id is passed on as the journal id, and from_notif marks that the detail
        // screen was opened from a notification.
        intent.putExtra("journalId", mPushMessage.getId());
        intent.putExtra("from_notif", true);
        context.startActivity(intent);
    }

    private void goToHome() {
        Context context = getContext();
        Intent intent = new Intent();
        NuskinApplication app = (NuskinApplication) context.getApplicationContext();
        // Logged-in users go straight to the main screen; everyone else starts from the splash
        // screen.
        if (app.isLogin()) {
            intent.setClass(context, MainActivity.class);
        } else {
            intent.setClass(context, SplashActivity.class);
        }
        // NEW_TASK lets startActivity work from a context that is not an Activity. CLEAR_TOP
        // removes the activities above an existing instance of the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
