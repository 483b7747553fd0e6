/*
 * Shows a non-cancelable summary of a food record. It has four category ratings for rice, fruit,
 * egg and meat, three text rows with counts, and an optional fruit note. All values arrive through
 * the constructor and are only applied to views in onCreate. Each rating string is compared with
 * two string resources and mapped to a less, normal or more label in orange, green or red. The
 * single button closes the dialog and the host activity together.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.nuskin.R;

public class FoodRecordAdviceDialog extends Dialog {
    private Button btnCommit;
    private String riceStr;
    private String fruitStr;
    private String eggStr;
    private String meatStr;
    private TextView tvRice;
    private TextView tvFruit;
    private TextView tvEgg;
    private TextView tvMeat;
    private TextView tvFruitAdvice;
    private Activity activity;
    private boolean showFruitAdvice;
    private TextView tvGreen;
    private TextView tvGreenNum;
    private TextView tvRed;
    private TextView tvRedNum;
    private TextView tvYellow;
    private TextView tvYellowNum;
    private String greenStr;
    private String greenNumStr;
    private String redStr;
    private String redNumStr;
    private String yellowStr;
    private String yellowNumStr;
    private LinearLayout llRed;
    private LinearLayout llGreen;
    private LinearLayout llYellow;


    /**
     * Each argument is kept as given. riceStr, fruitStr, eggStr and meatStr must be non-null,
     * because onCreate calls equals on them. The six row strings may be null or empty.
     */
    public FoodRecordAdviceDialog(Activity activity, String riceStr, String fruitStr, String eggStr, String meatStr,
                                  String greenStr, String greenNumStr, String redStr, String redNumStr, String yellowStr, String yellowNumStr, boolean showFruitAdvice) {
        super(activity, R.style.myDialogTheme);
        this.activity = activity;
        this.riceStr = riceStr;
        this.fruitStr = fruitStr;
        this.eggStr = eggStr;
        this.meatStr = meatStr;
        this.greenStr = greenStr;
        this.greenNumStr = greenNumStr;
        this.redStr = redStr;
        this.redNumStr = redNumStr;
        this.yellowStr = yellowStr;
        this.yellowNumStr = yellowNumStr;
        this.showFruitAdvice = showFruitAdvice;
        // Not cancelable, so the back key does nothing; the commit button is the way out.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_food_record_advice);

        // Views exist only after setContentView, so every lookup comes after it. Looked up
        // earlier, they would be null.
        tvRice = (TextView) findViewById(R.id.tv_rice);
        tvFruit = (TextView) findViewById(R.id.tv_fruit);
        tvEgg = (TextView) findViewById(R.id.tv_egg);
        tvMeat = (TextView) findViewById(R.id.tv_meat);
        tvFruitAdvice = (TextView) findViewById(R.id.tv_advice_fruit);

        tvGreen = (TextView) findViewById(R.id.tv_green);
        tvGreenNum = (TextView) findViewById(R.id.tv_green_num);
        tvRed = (TextView) findViewById(R.id.tv_red);
        tvRedNum = (TextView) findViewById(R.id.tv_red_num);
        tvYellow = (TextView) findViewById(R.id.tv_yellow);
        tvYellowNum = (TextView) findViewById(R.id.tv_yellow_num);
        llRed = (LinearLayout) findViewById(R.id.ll_red);
        llGreen = (LinearLayout) findViewById(R.id.ll_green);
        llYellow = (LinearLayout) findViewById(R.id.ll_yellow);

        btnCommit = (Button) findViewById(R.id.btn_commit);

        // The first resource maps to less in orange and the second to normal in green. Any other
        // value, including one that matches neither, maps to more in red. The comparison is exact,
        // so a string with an extra space falls to more.
        if (riceStr.equals(activity.getString(R.string.str_food_record_0))) {
            tvRice.setText(activity.getString(R.string.str_food_record_less));
            // Text and colors come from the activity's resources, so they follow its current
            // configuration.
            tvRice.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_orange));
        } else if (riceStr.equals(activity.getString(R.string.str_food_record_1))) {
            tvRice.setText(activity.getString(R.string.str_food_record_normal));
            tvRice.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_green));
        } else {
            tvRice.setText(activity.getString(R.string.str_food_record_more));
            tvRice.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_red));
        }

        // Same three-way mapping as rice, applied to fruit.
        if (fruitStr.equals(activity.getString(R.string.str_food_record_0))) {
            tvFruit.setText(activity.getString(R.string.str_food_record_less));
            tvFruit.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_orange));
        } else if (fruitStr.equals(activity.getString(R.string.str_food_record_1))) {
            tvFruit.setText(activity.getString(R.string.str_food_record_normal));
            tvFruit.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_green));
        } else {
            tvFruit.setText(activity.getString(R.string.str_food_record_more));
            tvFruit.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_red));
        }

        // Same mapping again for egg.
        if (eggStr.equals(activity.getString(R.string.str_food_record_0))) {
            tvEgg.setText(activity.getString(R.string.str_food_record_less));
            tvEgg.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_orange));
        } else if (eggStr.equals(activity.getString(R.string.str_food_record_1))) {
            tvEgg.setText(activity.getString(R.string.str_food_record_normal));
            tvEgg.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_green));
        } else {
            tvEgg.setText(activity.getString(R.string.str_food_record_more));
            tvEgg.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_red));
        }

        // Same mapping for meat; the four blocks differ only in the source string and the target
        // view.
        if (meatStr.equals(activity.getString(R.string.str_food_record_0))) {
            tvMeat.setText(activity.getString(R.string.str_food_record_less));
            tvMeat.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_orange));
        } else if (meatStr.equals(activity.getString(R.string.str_food_record_1))) {
            tvMeat.setText(activity.getString(R.string.str_food_record_normal));
            tvMeat.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_green));
        } else {
            tvMeat.setText(activity.getString(R.string.str_food_record_more));
            tvMeat.setTextColor(activity.getResources().getColor(R.color.food_record_cook_way_red));
        }

        // Null or empty input becomes "", so each row shows blank text when nothing was given.
        tvGreen.setText(TextUtils.isEmpty(greenStr) ? "" : greenStr);
        tvGreenNum.setText(TextUtils.isEmpty(greenNumStr) ? "" : greenNumStr);
        tvRed.setText(TextUtils.isEmpty(redStr) ? "" : redStr);
        tvRedNum.setText(TextUtils.isEmpty(redNumStr) ? "" : redNumStr);
        tvYellow.setText(TextUtils.isEmpty(yellowStr) ? "" : yellowStr);
        tvYellowNum.setText(TextUtils.isEmpty(yellowNumStr) ? "" : yellowNumStr);

        // The fruit note shows only when the flag is true. GONE removes it from the layout, so it
        // takes no space.
        if (showFruitAdvice) {
            tvFruitAdvice.setVisibility(View.VISIBLE);
            // The note text comes from a fixed resource, not from fruitStr.
            tvFruitAdvice.setText(activity.getResources().getString(R.string.str_food_record_fruit_more));
        } else {
            tvFruitAdvice.setVisibility(View.GONE);
        }

        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this dialog and finishes the host activity.
                dismiss();
                activity.finish();
            }
        });
    }
}
