package com.briroza.common.widget.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bright.common.R;

/**
 * A small spinner shown while a request runs. It does not close on a touch outside.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CommonLoadingDialog);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_loading_dialog);
    }

    public static LoadingDialog show(Context context) {
        return show(context, null);
    }

    /**
     * @param listener runs whenever the dialog closes
     */
    public static LoadingDialog show(Context context, DialogInterface.OnDismissListener listener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * Closes the dialog if there is one and it is showing.
     */
    public static void dismiss(LoadingDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
