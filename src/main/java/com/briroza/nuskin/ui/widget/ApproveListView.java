/*
 * Lays out a single row for a list of approving users. A fixed-width tip icon sits at the left and
 * the count text is pinned to the right. Avatar images fill the space between them from left to
 * right, followed by a "more" icon when it is needed. setData replaces the avatars and the count
 * text. onMeasure sizes the three fixed children to the view's height, and onLayout then places
 * everything, hiding views it cannot fit by giving them zero bounds.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.User;

import java.util.ArrayList;
import java.util.List;

public class ApproveListView extends ViewGroup{
    /**
     * Avatar children in the same order as the users passed to setData. The tip, more and count
     * views are never in this list.
     */
    private List<ImageView> mHeaders = new ArrayList<>();
    private int mHeaderSize;
    private int mHeaderRectSize;
    private ImageView mMoreView;
    private ImageView mTipView;
    private TextView mCount;
    /**
     * True when there are more approvers than the six-plus threshold in setData. It makes onLayout
     * reserve room for the more icon.
     */
    private boolean isShow = false;

    public ApproveListView(Context context) {
        this(context, null);
    }

    public ApproveListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApproveListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHeaderSize = context.getResources().getDimensionPixelSize(R.dimen.small_header);
        // Each avatar slot is 10% larger than the picture. For example, a 40px header gives a 44px
        // slot and 2px of padding on each padded side.
        mHeaderRectSize = (int) (mHeaderSize * 1.1);
        init();
    }

    /**
     * The three fixed children are created once here and stay in the view; only avatars are added
     * and removed later.
     */
    private void init() {
        mCount = getCount();
        mMoreView = getMoreView();
        mTipView = getTipView();
        requestLayout();
    }

    /**
     * Old avatars are removed before new ones are built, so repeated calls never stack avatars.
     * users must be non-null; an empty list leaves only the fixed children.
     */
    public void setData(List<User> users, int count){
        for(ImageView iv : mHeaders){
            removeView(iv);
        }
        mHeaders.clear();
        for(User user : users){
            ImageView iv = getHeader();
            GlideUtils.loadHeader(getContext(), user.headPic, iv);
            mHeaders.add(iv);
        }
        mCount.setText(getContext().getResources().getString(R.string.fav_count, count));
        // Example: a count of 6 turns on the reserved more slot, while a count of 5 does not.
        isShow = count > 5;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int paddingTop = getPaddingTop();
        // All four become local to this view: the content runs from paddingLeft to right and from
        // paddingTop to bottom.
        right = right - left - paddingRight;
        left = paddingLeft;
        bottom = bottom - top - paddingBottom;
        top = paddingTop;
        int width = mTipView.getMeasuredWidth();
        int height = mTipView.getMeasuredHeight();
        // The tip spans the full content height; only its measured width is used.
        mTipView.layout(left, top, left + width, bottom);
        left += width;

        int countWidth = mCount.getMeasuredWidth();
        mCount.layout(right - countWidth, top, right, bottom);
        //为了给显示全部图标一个位置，留出moreWidth
        int moreWidth = mMoreView.getMeasuredWidth();
        // The right limit for avatars. Example: right 300, count 60, more 30 gives 210 with isShow
        // and 240 without.
        int maxRight = isShow? right - countWidth - moreWidth : right - countWidth;
        int size = mHeaders.size();
        int i =0;
        // After a break, i indexes the last avatar placed. If the loop finishes, i equals size.
        // Avatars after i are not positioned in this pass.
        for (; i < size; i++) {
            ImageView header = mHeaders.get(i);
            // Arguments are evaluated left to right, so the first argument uses the old left and
            // the third advances it by one slot. Example with left 40, slot 44 and maxRight 210:
            // slots 40-84 and 84-128 are placed, then 128-172 is placed and the check 216 > 210
            // stops the loop with i = 2.
            header.layout(left, top, left+=mHeaderRectSize, bottom);
            if(left + mHeaderRectSize > maxRight)
                break;
        }

        // The more icon also appears when avatars were cut off before the last one, even with
        // isShow false.
        if(isShow || i < size-1){
            moreWidth = mMoreView.getMeasuredWidth();
            //当随机显示的头像占满整个空间时，把最后一个头像擦除，显示MoreView
            if(left + moreWidth > right - countWidth){
                mHeaders.get(i).layout(0,0,0,0);
                left -= mHeaderRectSize;
            }
            mMoreView.layout(left, top, left + moreWidth, bottom);
        } else {
            // Zero bounds hide the more icon without removing it.
            mMoreView.layout(0, 0, 0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This sets only this view's own size; the fixed children are then measured to exactly its
        // height. Avatars are placed at the fixed slot size rather than a measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        measurTip(height);
        measureMore(height);
        measureCount(height);
    }

    private void measureCount(int height){
        // An unspecified width lets the text take its natural width.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mCount.measure(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureMore(int height){
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mMoreView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    private void measurTip(int height){
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelOffset(R.dimen.dp_40), MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mTipView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 获取头像视图
     */
    private ImageView getHeader(){
        int padding = (mHeaderRectSize - mHeaderSize)/2;
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.drawable.default_header);
        // The left padding is zero, so the spare slot space becomes a gap on the right of each
        // avatar.
        imageView.setPadding(0, padding, padding, padding);
        addView(imageView, new ViewGroup.LayoutParams(mHeaderRectSize, mHeaderRectSize));
        return imageView;
    }

    /**
     * 显示全部图标
     */
    private ImageView getMoreView() {
        // Creation is lazy and happens once, so repeated calls return the same child without
        // adding it twice.
        if(mMoreView == null){
            mMoreView = new ImageView(getContext());
            mMoreView.setScaleType(ImageView.ScaleType.CENTER);
            mMoreView.setImageResource(R.drawable.icon_more);
            addView(mMoreView);
        }
        return mMoreView;
    }

    /**
     * 默认显示Tip
     */
    private ImageView getTipView() {
        if(mTipView == null){
            mTipView = new ImageView(getContext());
            mTipView.setScaleType(ImageView.ScaleType.CENTER);
            mTipView.setImageResource(R.drawable.icon_fav_normal);
            addView(mTipView);
        }
        return mTipView;
    }

    /**
     * 赞数量
     */
    private TextView getCount() {
        if(mCount == null){
            int textSize = getResources().getDimensionPixelSize(R.dimen.E_title);
            int padding = getResources().getDimensionPixelSize(R.dimen.gap_grade_1);
            int textColor = getResources().getColor(R.color.top_bar_text_color);
            mCount = new TextView(getContext());
            ViewGroup.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mCount.setLayoutParams(lp);
            mCount.setGravity(Gravity.CENTER);
            mCount.setPadding(padding, padding, padding, padding);
            mCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            mCount.setTextColor(textColor);
            addView(mCount);
        }
        return mCount;
    }

    /**
     * Sets the same flag that setData derives from count, so the next layout reserves or drops the
     * more slot.
     */
    private void setShowMoreIcon(boolean show){
        isShow = show;
    }
}
