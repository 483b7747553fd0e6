/*
 * Shows a cancelable tip with rice and balance texts passed to the constructor, plus a close icon
 * that dismisses it. The values are applied in onCreate.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.nuskin.R;

public class FoodRecordTipDialog extends Dialog {

    private Activity activity;
    private String riceStr;
    private String balanceStr;
    private TextView tvRice;
    private TextView tvBalance;
    private ImageView ivClose;


    public FoodRecordTipDialog(Activity activity, String riceStr, String balanceStr) {
        super(activity, R.style.myDialogTheme);
        this.activity = activity;
        this.riceStr = riceStr;
        this.balanceStr = balanceStr;
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_food_record_tip);

        tvRice = (TextView) findViewById(R.id.tv_rice);
        tvBalance = (TextView) findViewById(R.id.tv_balance);
        ivClose = (ImageView) findViewById(R.id.iv_close);

        // A null or empty string leaves the layout's own text in place rather than clearing it.
        if (!TextUtils.isEmpty(riceStr)) {
            tvRice.setText(riceStr);
        }
        if (!TextUtils.isEmpty(balanceStr)) {
            tvBalance.setText(balanceStr);
        }
        // The close icon only dismisses this dialog and does not finish the activity. Since the
        // dialog is cancelable, the back key also closes it.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
