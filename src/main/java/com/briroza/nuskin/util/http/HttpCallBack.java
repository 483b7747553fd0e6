package com.briroza.nuskin.util.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.NuskinApplication;
import com.briroza.nuskin.ui.activity.LoginActivity;

/**
 * Callback of NuskinHttp. The default onError handles code 1 (token invalid: log in again) and
 * code 2 (target gone or not allowed: show msg and go back), shows any other non-empty message and
 * returns whether it handled the error. The context may be an application context.
 */
public abstract class HttpCallBack {

    private static final String TAG = "HttpCallBack";

    protected Context mContext;

    public HttpCallBack(Context context) {
        mContext = context;
    }

    public abstract void onSuccess(String data);

    public boolean onError(String message, int errorCode, Exception e) {
        Log.i(TAG, "onError: code = " + errorCode + ", message = " + message + ", e = " + e);
        if (errorCode == 1 && mContext != null) {
            dialogTogoLogin();
            return true;
        }
        if (errorCode == 2) {
            dialogGoBack(message);
            return true;
        }
        // A fragment's callback made before it is attached has no context to show the message in
        // or to start the login from.
        if (!TextUtils.isEmpty(message) && mContext != null) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    /**
     * Logs the user out and opens the login screen in a new task; the login screen shows the
     * "log in again" dialog.
     */
    public void dialogTogoLogin() {
        Context context = mContext.getApplicationContext();
        if (context instanceof NuskinApplication) {
            ((NuskinApplication) context).removeUser();
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.KEY_RELOGIN, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows msg; OK closes the activity. Without a running activity msg is only toasted.
     */
    public void dialogGoBack(String msg) {
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        final Activity activity = (Activity) mContext;
        new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }
}
