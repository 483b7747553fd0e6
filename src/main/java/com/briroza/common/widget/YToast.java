package com.briroza.common.widget;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Toasts through the application context, so a toast can outlive the screen that made it.
 */
public class YToast {

    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        return Toast.makeText(context.getApplicationContext(), resId, duration);
    }
}
