/*
 * A compound indicator card built from XML attributes. The constructor reads icon, title, value
 * and unit from the BodyIndicatorsView styleable. onFinishInflate then inflates
 * widget_body_indicators into this frame and applies those values. The setters change the child
 * views directly, so they work only after onFinishInflate has run, which happens when the view
 * comes from XML.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.nuskin.R;

public class BodyIndicatorsView extends FrameLayout{
    private String mTitleStr;
    private String mValueStr;
    private String mValueUnitStr;
    private int mIconResId ;
    public ImageView mIcon;
    public TextView mType;
    public TextView mValue;
    public TextView mUnit;
    public TextView mStatus;

    public BodyIndicatorsView(Context context) {
        this(context, null);
    }

    public BodyIndicatorsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyIndicatorsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BodyIndicatorsView);
        // The index positions must match the entries of R.styleable.BodyIndicatorsView; a missing
        // icon gives resource id 0.
        mIconResId = typedArray.getResourceId(0, 0);
        mTitleStr = typedArray.getString(1);
        mValueStr = typedArray.getString(2);
        mValueUnitStr = typedArray.getString(3);
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Passing this as the root attaches the layout and returns this frame, so findViewById
        // searches the inflated children.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_body_indicators, this);
        mIcon = (ImageView) v.findViewById(R.id.icon);
        mIcon.setImageResource(mIconResId);
        mType = (TextView) v.findViewById(R.id.type);
        mType.setText(mTitleStr);
        mValue = (TextView) v.findViewById(R.id.value);
        mValue.setText(mValueStr);
        mUnit = (TextView) v.findViewById(R.id.unit);
        mUnit.setText(mValueUnitStr);
        mStatus = (TextView) v.findViewById(R.id.status);
    }

    public void setIcon(@DrawableRes int resId){
        mIcon.setImageResource(resId);
    }

    public void setType(@StringRes int resId){
        mType.setText(resId);
    }

    public void setType(String typeStr){
        mType.setText(typeStr);
    }

    public String getType(){
        return mType.getText().toString();
    }

    public void setUnit(@StringRes int resId){
        mUnit.setText(resId);
    }

    public void setUnit(String uint){
        mUnit.setText(uint);
    }

    public void setValue(@StringRes int resId){
        mValue.setText(resId);
    }

    public void setValue(String value){
        mValue.setText(value);
    }

    public void setStatus(@StringRes int resId){
        // -1 is the "no status" value. INVISIBLE keeps the status's space, so the rest of the card
        // does not shift.
        if(resId == -1){
            mStatus.setVisibility(View.INVISIBLE);
        }else {
            mStatus.setVisibility(View.VISIBLE);
            mStatus.setText(resId);
        }
    }

    public void setStatusLevel(int level){
        // Level 0 gets the neutral color; every other level gets 0xffef8936, the same default
        // accent that CircleProgress uses.
        if(level == 0){
            mStatus.setTextColor(0xff696969);
        }else {
            mStatus.setTextColor(0xffef8936);
        }
    }

}
