/*
 * Pages through intro texts read from a string array, one centred TextView per page, and ends by
 * opening LoginActivity. initViews builds the pager and its adapter from mPages. The page-change
 * listener and onCreate both call showPage, which keeps the index label and the button text in
 * step with the current page. The button, the top bar's left action and its right "skip" action
 * all lead to goToLogin, which also finishes this screen.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

/**
 * Intro pages shown on the first start of a new version (SplashActivity decides); the last page,
 * "skip" and back on the top bar continue to LoginActivity.
 */
public class GuideActivity extends NuskinActivity implements View.OnClickListener {

    private ViewPager mPager;
    private Button mNext;
    private TextView mIndex;
    private String[] mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // The pager reports no change for its starting page, so the label and button for page 0
        // are set here. showPage needs mIndex, mNext and mPages, which initViews assigns.
        showPage(0);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(getAppName());
        topBar.setRightText(getString(R.string.guide_skip));
        topBar.setOnTopBarListener(this);
        mIndex = (TextView) findViewById(R.id.guide_index);
        mNext = (Button) findViewById(R.id.guide_next);
        mNext.setOnClickListener(this);

        mPages = getResources().getStringArray(R.array.guide_page_texts);
        mPager = (ViewPager) findViewById(R.id.guide_pager);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key object, so identity is
                // the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(GuideActivity.this);
                page.setGravity(Gravity.CENTER);
                // The top bar height doubles as the padding on all four sides of the text.
                int padding = getResources().getDimensionPixelSize(R.dimen.common_top_bar_height);
                page.setPadding(padding, padding, padding, padding);
                page.setTextSize(20);
                page.setTextColor(getResources().getColor(R.color.text_color));
                page.setText(mPages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    private void showPage(int position) {
        mIndex.setText(getString(R.string.show_photo_index, position + 1, mPages.length));
        // Only the last page shows the start label: with three pages, position 2 matches 3 - 1.
        mNext.setText(position == mPages.length - 1 ? R.string.guide_start : R.string.guide_next);
    }

    @Override
    public void onClick(View v) {
        // With three pages and the pager on index 2, next is 3, which is not below 3, so the
        // button leaves for login instead of moving.
        int next = mPager.getCurrentItem() + 1;
        if (next < mPages.length) {
            mPager.setCurrentItem(next);
        } else {
            goToLogin();
        }
    }

    @Override
    public void onLeftClick(View view) {
        // Back on the top bar goes on to login instead of the base handling, which is not called
        // here.
        goToLogin();
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);
        goToLogin();
    }

    private void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
