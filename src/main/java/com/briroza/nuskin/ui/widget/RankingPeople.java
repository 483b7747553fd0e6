/*
 * Builds its three children in code rather than from a layout: a square avatar image above a
 * one-line name and a one-line value. Callers fill the avatar through getHeader and set the texts
 * through setName and setValue.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.nuskin.R;

/**
 * One podium place of the ranking header: avatar, name and ranked value, centred in a column.
 */
public class RankingPeople extends LinearLayout {

    private ImageView mHeader;
    private TextView mName;
    private TextView mValue;

    public RankingPeople(Context context) {
        this(context, null);
    }

    public RankingPeople(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Width and height both come from this dimension, so the avatar is a square; CENTER_CROP
        // fills it without stretching the image.
        int size = getResources().getDimensionPixelSize(R.dimen.ui_ranking_people_header);
        mHeader = new ImageView(context);
        mHeader.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mHeader, new LayoutParams(size, size));

        int gap = getResources().getDimensionPixelSize(R.dimen.gap_grade_1);
        mName = new TextView(context);
        mName.setSingleLine();
        // Long names are cut at the end with an ellipsis instead of wrapping.
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setTextColor(getResources().getColor(R.color.text_color));
        // Top padding only, to separate the name from the avatar.
        mName.setPadding(0, gap, 0, 0);
        addView(mName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mValue = new TextView(context);
        mValue.setSingleLine();
        mValue.setTextColor(getResources().getColor(R.color.text_color_light));
        addView(mValue, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The ImageView itself is handed out, so the caller loads the picture into it.
     */
    public ImageView getHeader() {
        return mHeader;
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setValue(String value) {
        mValue.setText(value);
    }
}
