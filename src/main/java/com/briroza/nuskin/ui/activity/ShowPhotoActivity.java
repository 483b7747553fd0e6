/*
 * Shows each URL or path from the extra as its own full-screen page loaded by Glide, with a label
 * giving the page number out of the total. initNecessaryData fixes mUrls before the adapter uses
 * it; initViews then builds the pager, jumps to the requested picture and keeps the label current
 * through the page-change listener.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;

/**
 * Full-screen pictures, paged: extras "photo_url" (String[] of URLs or local paths) and
 * "photo_position" (the first one shown, default 0). A tap on a picture closes the screen.
 */
public class ShowPhotoActivity extends NuskinActivity {

    private String[] mUrls;
    private TextView mIndex;

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        mUrls = getIntent().getStringArrayExtra("photo_url");
        // A missing extra becomes an empty array, so the adapter shows no page and the label stays
        // blank.
        if (mUrls == null) {
            mUrls = new String[0];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo);
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mIndex = (TextView) findViewById(R.id.photo_index);
        ViewPager pager = (ViewPager) findViewById(R.id.photo_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mUrls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView photo = new ImageView(ShowPhotoActivity.this);
                photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // A tap on any picture closes the whole screen, not only its page.
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(photo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Glide loads the picture in the background into the view already placed in the
                // pager.
                Glide.with(ShowPhotoActivity.this).load(mUrls[position]).into(photo);
                return photo;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Clamps the requested start into 0..length-1: with three pictures 5 becomes 2 and -1
        // becomes 0; with none, min gives -1 and max lifts it to 0.
        int position = Math.max(0, Math.min(getIntent().getIntExtra("photo_position", 0), mUrls.length - 1));
        pager.setCurrentItem(position);
        // For position 0 the pager reports no change, so the label is set directly.
        showIndex(position);
    }

    private void showIndex(int position) {
        // Without pictures the label is cleared instead of showing page 1 of 0.
        mIndex.setText(mUrls.length == 0 ? "" : getString(R.string.show_photo_index, position + 1, mUrls.length));
    }
}
