/*
 * Shows a friend's profile header and four record rows: diary, fat ratio, sport and meals. The
 * header is first filled from intent extras, then getFriendInfo posts a request and, on success,
 * refreshes the header from the returned Friend. Each returned privacy entry then switches one row
 * between an arrow with a click handler and a privacy icon with none. The rows get no click
 * handler in initViews, so they stay inert until the response arrives. The name, picture, sex and
 * friend id kept in fields are forwarded as extras to the privacy screen and the record screens.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Friend;
import com.briroza.nuskin.model.Privacy;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.CateDailyRecordAdapter;
import com.briroza.nuskin.ui.widget.TipEditText;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 朋友圈主页
 */
public class FriendCircleHomeActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "FriendCircleHome";

    private ImageView mHeader;
    private TextView mName;
    private TipEditText mDailyRecord;
    private TipEditText mFatRatio;
    private TipEditText mSport;
    private TipEditText mEating;

    /**
     * Set from the extras and then overwritten by updateUIByHttp, except mFriendId, which only
     * comes from the intent.
     */
    public String mNameString;
    public String mHeaderPic;
    public String mFriendId;
    public int mSex;

    /**
     * Kept in a field so both callback paths can dismiss the same dialog.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_circle_home);

        // Runs after setContentView, so it relies on initViews having assigned the views by then.
        updateUIByIntent();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        mName = (TextView) findViewById(R.id.name);
        mHeader = (ImageView) findViewById(R.id.header);
        mDailyRecord = (TipEditText) findViewById(R.id.view_diary);
        mFatRatio = (TipEditText) findViewById(R.id.view_fatrate);
        mSport = (TipEditText) findViewById(R.id.view_sport);
        mEating = (TipEditText) findViewById(R.id.view_meal);
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        // Passes the current header fields, which reflect the server values once the request has
        // succeeded.
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtra("headPic", mHeaderPic);
        intent.putExtra("userName", mNameString);
        intent.putExtra("sex", mSex);
        intent.putExtra("friendUserId", mFriendId);
        startActivity(intent);
    }

    private void updateUIByIntent(){
        Intent intent = getIntent();
        // With no intent, no request is made and the screen keeps its layout defaults.
        if (null == intent){
            return;
        }
        mHeaderPic = intent.getStringExtra("headPic");
        mNameString = intent.getStringExtra("userName");
        // A missing sex extra counts as 1, which shows the boy icon; any other value shows the
        // girl icon.
        mSex = intent.getIntExtra("sex", 1);
        mFriendId = intent.getStringExtra("friendUserId");

        GlideUtils.loadHeader(this, mHeaderPic, mHeader);
        mName.setText(mNameString);
        Drawable drawable;
        if (mSex == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_boy);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_girl);
        }
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // Fetched only once, from onCreate; the rows become usable only through its success
        // callback.
        getFriendInfo();
    }

    /**
     * Refreshes only the header and its fields; the privacy rows are set by the caller.
     */
    private void updateUIByHttp(Friend friend){

        // Skips view updates when the response arrives after the activity has started finishing.
        if(isFinishing()){
            Log.i(TAG, "updateUIByHttp: activity is finishing ... just return");
            return;
        }

        mHeaderPic = friend.headPic;
        mNameString = friend.userName;
        mSex = friend.getSex();

        GlideUtils.loadHeader(this, friend.headPic, mHeader);
        mName.setText(friend.userName);
        Drawable drawable;
        if (friend.getSex() == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_boy);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_girl);
        }
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.view_diary:
                //日志
                intent = new Intent(this, CateListDailyRecordActivity.class);
                intent.putExtra("headPic", mHeaderPic);
                intent.putExtra("userName", mNameString);
                intent.putExtra("sex", mSex);
                intent.putExtra("friendUserId", mFriendId);
                // Each row is only reachable when its privacy entry granted access, since the
                // listener is attached only in that case.
                intent.putExtra("activity_type", CateDailyRecordAdapter.TYPE_OTHERS);
                startActivity(intent);
                break;
            case R.id.view_fatrate:
                //脂肪率
                intent = new Intent(this, FriendFatRecordActivity.class);
                intent.putExtra("friendUserId", mFriendId);
                startActivity(intent);
                break;
            case R.id.view_sport:
                intent = new Intent(this, SportRecordActivity.class);
                intent.putExtra("activity_type", SportRecordActivity.TYPE_FRIEND);
                intent.putExtra("friendUserId", mFriendId);
                intent.putExtra("userName", mNameString);
                startActivity(intent);
                break;
            case R.id.view_meal:
                intent = new Intent(this, MyFoodRecordActivity.class);
                intent.putExtra("friendUserId", mFriendId);
                intent.putExtra("activity_type", MyFoodRecordActivity.TYPE_FRIEND);
                startActivity(intent);
                break;
        }
    }

    private void getFriendInfo() {
        // The friend id goes in the query string, for example Url.getFriendInfo() +
        // "?friendUserId=" + "42"; the POST body is empty.
        String url = Utils.plusString(new String[]{Url.getFriendInfo(), "?friendUserId=", mFriendId});
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, url, "", new HttpCallBack(this) {
            @Override
            public void onSuccess(String json) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The Friend fields, including lstPrivacyVo, come straight from the JSON; the loop
                // below relies on that list being present.
                final Friend friend = JSON.parseObject(json, Friend.class);
                updateUIByHttp(friend);
                // privacyType 0 to 3 map to diary, fat ratio, sport and meals; other types are
                // ignored, and a row with no entry keeps its layout state.
                for (final Privacy privacy : friend.lstPrivacyVo) {
                    switch (privacy.privacyType) {
                        case 0:
                            // Only a value of 1 opens the row; any other value shows the privacy
                            // icon and removes the click handler.
                            if (privacy.privacyValue == 1) {
                                //日志
                                mDailyRecord.setArrowImage(R.drawable.arrow_right);
                                mDailyRecord.setOnClickListener(FriendCircleHomeActivity.this);
                            } else {
                                mDailyRecord.setArrowImage(R.drawable.ic_privacy);
                                mDailyRecord.setOnClickListener(null);
                            }
                            break;
                        case 1:            //脂肪率
                            if (privacy.privacyValue == 1) {
                                mFatRatio.setArrowImage(R.drawable.arrow_right);
                                mFatRatio.setOnClickListener(FriendCircleHomeActivity.this);
                            } else {
                                mFatRatio.setArrowImage(R.drawable.ic_privacy);
                                mFatRatio.setOnClickListener(null);
                            }
                            break;
                        case 2:            //运动
                            if (privacy.privacyValue == 1) {
                                mSport.setArrowImage(R.drawable.arrow_right);
                                mSport.setOnClickListener(FriendCircleHomeActivity.this);
                            } else {
                                mSport.setArrowImage(R.drawable.ic_privacy);
                                mSport.setOnClickListener(null);
                            }
                            break;
                        case 3:            //饮食
                            if (privacy.privacyValue == 1) {
                                mEating.setArrowImage(R.drawable.arrow_right);
                                mEating.setOnClickListener(FriendCircleHomeActivity.this);
                            } else {
                                mEating.setArrowImage(R.drawable.ic_privacy);
                                mEating.setOnClickListener(null);
                            }
                            break;
                    }
                }
            }

            @Override
            public boolean onError(String error, int errorNo, Exception exception) {
                LoadingDialog.dismiss(mLoadingDialog);
                // After closing the dialog, the base class handles the error and decides the
                // return value.
                return super.onError(error, errorNo, exception);
            }
        });

    }
}
