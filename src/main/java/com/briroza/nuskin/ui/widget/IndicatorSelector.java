/*
 * Shows a horizontally scrolling row of tab-style radio buttons built from a string array, and
 * reports the selection as a zero-based position. init creates one RadioGroup as the scroll view's
 * only child and registers this view as its listener. setData replaces the buttons, giving them
 * consecutive ids that start at R.id.child, so subtracting R.id.child from any checked id gives
 * its position. Selection changes reach onCheckedChanged, which passes the position to the
 * CallBack if one is set.
 */
package com.briroza.nuskin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.briroza.nuskin.R;

public class IndicatorSelector extends HorizontalScrollView implements RadioGroup.OnCheckedChangeListener {

    /**
     * The single RadioGroup that holds every tab button; all reads and writes of the selection go
     * through it.
     */
    private RadioGroup mRootView;
    /**文本大小*/
    private int mChildTextSize;
    /**文本颜色*/
    private int mChildTextColor;
    /**间距*/
    private int mChildPadding;
    /**点击回调*/
    private CallBack mCallBack;


    public IndicatorSelector(Context context) {
        this(context, null);
    }

    public IndicatorSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init(){
        //创建添加根布局
        mRootView = new RadioGroup(getContext());
        mRootView.setOrientation(LinearLayout.HORIZONTAL);
        final int minHeight = getResources().getDimensionPixelOffset(R.dimen.dp_40);
        mRootView.setMinimumHeight(minHeight);
        mRootView.setGravity(Gravity.CENTER);
        mRootView.setOnCheckedChangeListener(this);

        // Wrap-content width lets the row grow wider than the scroll view, which is what makes it
        // scroll sideways.
        final ViewGroup.LayoutParams group = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(mRootView, group);

        // Resolved once here to pixels and reused for every button that makeChild builds.
        mChildTextSize = getResources().getDimensionPixelSize(R.dimen.E_title);
        mChildTextColor = getResources().getColor(R.color.text_color_light_more);
        mChildPadding = getResources().getDimensionPixelOffset(R.dimen.gap_grade_1);
    }

    /**
     * 设置数据
     * @param datas 数据
     */
    public void setData(String[] datas){
        if(datas == null){return;}

        //移除之前的view
        mRootView.removeAllViews();
        //填补数据
        int firstId = R.id.child;
        // Ids are handed out in order, so three labels get R.id.child, R.id.child + 1 and
        // R.id.child + 2, and the second label maps back to index 1.
        for(String data : datas){
            RadioButton rb  = makerChild();
            rb.setText(data);
            rb.setId(firstId++);
            mRootView.addView(rb);
        }

        // Checks the first tab; when this changes the checked id it goes through onCheckedChanged,
        // so a CallBack set before setData receives index 0.
        mRootView.check(R.id.child);

    }

    /**
     * 创建子控件
     * @return 子控件
     */
    private RadioButton makerChild(){
        final RadioButton rb =new RadioButton(getContext());
        // A transparent button drawable hides the radio circle, leaving only the background
        // drawable to show the selected state.
        rb.setButtonDrawable(android.R.color.transparent);
        rb.setBackgroundResource(R.drawable.item_indicator_bg);
        rb.setTextColor(mChildTextColor);
        // The size is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid scaling it a
        // second time.
        rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, mChildTextSize);
        // Horizontal padding is three times the vertical padding, so a gap of 8px gives 24px left
        // and right and 8px top and bottom.
        rb.setPadding(mChildPadding * 3, mChildPadding, mChildPadding * 3, mChildPadding);
        return rb;
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(mCallBack != null){
            // The index is the checked id minus the first tab's id, the same subtraction
            // getSelectedIndex uses.
            mCallBack.select(checkedId - R.id.child);
        }
    }

    /**
     * 得到选中Position
     */
    public int getSelectedIndex(){
        // With nothing checked RadioGroup returns -1, so the result is -1 minus the first tab's id.
        final int id = mRootView.getCheckedRadioButtonId();
        return id - R.id.child;
    }

    /**
     * 得到选中的文本
     */
    public String getSelectedText(){
        // Finds the checked button by its id inside the group and returns its label.
        final int id = mRootView.getCheckedRadioButtonId();
        final RadioButton rb = (RadioButton) mRootView.findViewById(id);
        return rb.getText().toString();
    }

    /**
     * 设置{@link CallBack}
     */
    public void setCallBack(CallBack callBack){
        this.mCallBack = callBack;
    }


    /**
     * Receives the zero-based position of the newly checked tab.
     */
    public interface CallBack{
        void select(int index);
    }
}
