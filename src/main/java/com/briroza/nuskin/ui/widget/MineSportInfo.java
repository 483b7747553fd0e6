/*
 * Builds a vertical block of an icon, a title and a value for one sport statistic, with the icon,
 * title and unit text read from XML attributes. Until setValue is called the value line shows only
 * the unit. setValue then puts the given value in front of the unit and colours just the value's
 * characters.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.common.utils.TextViewUtils;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;

/**
 * 自定义计步中运动信息显示控件
 */
public class MineSportInfo extends LinearLayout {
    private static final String TAG = MineSportInfo.class.getSimpleName();

    /**显示的图标*/
    private ImageView mIcon;
    /**标题*/
    private TextView mTitle;
    /**值*/
    private TextView mValue;
    /**Icon 图标*/
    private int mIconId;
    /**标题文字*/
    private String mTitleString;
    /**单位文字*/
    private String mUnitString;

    public MineSportInfo(Context context) {
        this(context, null);
    }

    public MineSportInfo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MineSportInfo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MineSportInfo);
        // Defaults to the transparent colour resource when no icon attribute is given, so
        // setImageResource always receives an existing resource id.
        mIconId = array.getResourceId(0, android.R.color.transparent);
        mTitleString = array.getString(1);
        mUnitString = array.getString(2);
        // All three values are copied out before recycling, because the add methods read the
        // fields and not the array.
        array.recycle();

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // The call order fixes the vertical layout: icon, then title, then value.
        addIcon();
        addTitle();
        addValue();
    }

    /**
     * 添加Icon
     */
    private void  addIcon(){
        // Each add method only builds its view when the field is still null, so a second call
        // cannot add a duplicate child.
        if(mIcon == null) {
            //图片
            mIcon = new ImageView(getContext());
            mIcon.setImageResource(mIconId);
            mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mIcon);
        }
    }

    /**
     * 添加 Title
     */
    private void addTitle(){
        if(mTitle == null){
            final Resources resources = getContext().getResources();
            final int gap = resources.getDimensionPixelSize(R.dimen.gap_grade_2);
            //标题
            mTitle = new TextView(getContext());
            mTitle.setGravity(Gravity.CENTER);
            // Applied as pixels because getDimensionPixelSize already converted the dimension.
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.E_title));
            mTitle.setText(mTitleString);
            mTitle.setTextColor(resources.getColor(R.color.text_color_normal));
            mTitle.setPadding(gap, gap, gap, gap);

            addView(mTitle);
        }
    }

    /**
     * 添加值
     */
    private void addValue(){
        if(mValue == null){
            final Resources resources = getContext().getResources();
            mValue = new TextView(getContext());
            mValue.setGravity(Gravity.CENTER);
            mValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.F_plus_title));
            // Starts by showing the unit alone, as a placeholder until setValue supplies a number.
            mValue.setText(mUnitString);
            mValue.setTextColor(resources.getColor(R.color.text_color_light_normal));
            addView(mValue);
        }
    }

    /**
     * 设置值，带单位
     * @param value 内容
     */
    public void setValue(String value){
        // Joins the value, a space and the unit in that order. The value therefore fills the first
        // value.length characters, for example "1200 steps" with characters 0 to 4 as the value.
        final String total = Utils.plusString(new String[]{value, " ", mUnitString});
        // Colours only the range from 0 to value.length, so the unit keeps the default colour set
        // in addValue.
        final SpannableString spannable = TextViewUtils.getForegroundColorSpan(total, 0, value.length(), 0xffef8936);
        mValue.setText(spannable);
    }

}
