/*
 * Builds a vertical, centered stack of three children in code: an icon, a bold title, and a tip
 * line with a drawable on each side. The constructor reads the icon resource, title text and title
 * color from styled attributes first, because addIcon and addTitle read those fields. The tip
 * reuses the title color. The children are added in the order icon, title, tip, and a vertical
 * LinearLayout shows them top to bottom in that order.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briroza.nuskin.R;

/**
 * Widget: Ranking
 */
public class RankingButton extends LinearLayout {

    private int mIconId;
    private String mTitleString;
    private int mTitleColor;

    private ImageView mIcon;
    private TextView mTitle;
    private TextView mTip;

    public RankingButton(Context context) {
        this(context, null);
    }

    public RankingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RankingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Styleable indices 0, 2 and 3 are read. An unset icon gives resource id 0, an unset title
        // gives null, and an unset color falls back to the literal default.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RankingButton);
        mIconId = array.getResourceId(0, 0);
        mTitleString = array.getString(2);
        mTitleColor = array.getColor(3, 0xFFEF8936);
        array.recycle();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        addIcon();
        addTitle();
        addTip();
    }

    private void addIcon() {
        // The icon keeps its own size, and the parent's center gravity places it horizontally.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mIcon = new ImageView(getContext());
        mIcon.setLayoutParams(params);
        mIcon.setImageResource(mIconId);
        addView(mIcon);
    }

    private void addTitle() {
        mTitle = new TextView(getContext());

        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.gap_grade_1);
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.C_title);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin is 3.5 times the base gap, cut down to whole pixels. For example, a 6 px
        // gap gives 21 px above the title and 6 px on the other three sides.
        params.setMargins(padding, (int)(padding * 3.5), padding, padding);
        mTitle.setLayoutParams(params);

        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(mTitleColor);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Fake bold thickens the drawn strokes of the current typeface instead of switching to a
        // bold typeface.
        mTitle.getPaint().setFakeBoldText(true);

        mTitle.setText(mTitleString);
        addView(mTitle);
    }

    private void addTip() {

        int tipFontSize = getContext().getResources().getDimensionPixelSize(R.dimen.D_title);
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.gap_grade_1);
        // Both drawables are loaded from this view's resources. The call takes no theme.
        Drawable imageRight = getResources().getDrawable(R.drawable.icon_ranking_arrow);
        Drawable imageLeft = getResources().getDrawable(R.drawable.icon_ranking_arrow_empty);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mTip = new TextView(getContext());
        mTip.setGravity(Gravity.CENTER);
        mTip.setLayoutParams(params);

        mTip.setTextColor(mTitleColor);
        mTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipFontSize);
        mTip.setText(getResources().getString(R.string.ranking));
        // Intrinsic bounds size each drawable from its own dimensions. The empty-arrow drawable
        // goes left of the text and the arrow drawable goes right.
        mTip.setCompoundDrawablesWithIntrinsicBounds(imageLeft, null, imageRight, null);

        // Reuses the title's base gap as the space between the text and each side drawable.
        mTip.setCompoundDrawablePadding(padding);

        addView(mTip);
    }
}
