/*
 * Shows a cancelable themed dialog whose loading image spins while the dialog is up. onCreate sets
 * the layout and the image. show() starts a rotation animator once the window is shown, and onStop
 * cancels it.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.briroza.nuskin.R;

public class ContactWeightDeviceDialog extends Dialog {

    private static final String TAG = "ContactWeightDeviceDialog";
    public static final int DISMISS_DELAY = 100 * 15;

    public static final int HANDLE_DISMISS = 0;
    private Context context;
    private ObjectAnimator mRotatoAnimator;
    private ImageView mLoadingImage;

    public ContactWeightDeviceDialog(Activity context) {
        super(context, R.style.myDialogTheme);
        this.context = context;
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_contact_weight_device);
        mLoadingImage = (ImageView) findViewById(R.id.photo);
        mLoadingImage.setImageResource(R.drawable.loading);
    }

    @Override
    public void show() {
        super.show();

        // This is built after super.show(), which runs onCreate on the first show, so
        // mLoadingImage is already set. Each show() makes a new animator that turns the image 360
        // degrees every 800 ms, repeated without end. A null interpolator gives linear,
        // constant-speed rotation.
        mRotatoAnimator = ObjectAnimator.ofFloat(mLoadingImage, "rotation", 0f, 360f).setDuration(800);
        mRotatoAnimator.setInterpolator(null);
        mRotatoAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mRotatoAnimator.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The endless spin ends with the dialog, so no animator outlives a dismissal.
        mRotatoAnimator.cancel();
    }
}
