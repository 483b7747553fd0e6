/*
 * Shows one of three leaderboards (points, fat loss or exercise), chosen by the integer
 * "activity_type" extra, with the user's own header above a paged XListView. updateUIByIntent sets
 * the type, title, labels and the adapter's URL from the intent, and only then does onCreate post
 * the first request. Every response comes back through the one mHttpCallBack. A refresh resets the
 * adapter's page number and replaces the list, while load-more appends. The adapter's loading-more
 * flag tells that shared callback which of the two cases it is handling. The header starts with
 * intent extras and is overwritten with the server's values after each response that is not an
 * append.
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
import com.bumptech.glide.Glide;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.RankingMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.RankingAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class RankingsActivty extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = RankingsActivty.class.getSimpleName();
    /**
     * 个人积分排名
     */
    public static final int TYPE_JIFEN = 10;
    /**
     * 减脂体重排名
     */
    public static final int TYPE_FAT = 11;
    /**
     * 运动排名
     */
    public static final int TYPE_SPORT = 12;
    private TopBar mTopBar;
    private ImageView mHeader;
    private TextView mName;
    private String mNameString;
    private int mSex;
    private TextView mTipMineValue;
    private TextView mMineValue;
    private TextView mFriendsRanking;
    private ImageView mExchangeView;
    private TextView mSystemRanking;
    /**
     * mType holds one of TYPE_JIFEN, TYPE_FAT or TYPE_SPORT. It picks the labels and the URL here,
     * and through getValue it picks which of the maker's values is shown as the user's own figure.
     */
    private int mType;
    private String mHeaderPic;
    private XListView mListView;
    private RankingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rankings);
        // updateUIByIntent must run before the first request, because it is what gives the adapter
        // its type and URL. It also needs initViews to have already created mAdapter and the
        // views.
        updateUIByIntent();
        // The adapter's getParam() goes in the argument where the other requests pass a URL, with
        // an empty body. The reply is handled like a refresh unless the adapter is already in
        // loading-more state.
        NuskinHttp.post(this, mAdapter.getParam(), "", mHttpCallBack);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        mName = (TextView) findViewById(R.id.name);
        mHeader = (ImageView) findViewById(R.id.header);
        mTipMineValue = (TextView) findViewById(R.id.tip_mine_values);
        mMineValue = (TextView) findViewById(R.id.mine_values);
        mFriendsRanking = (TextView) findViewById(R.id.friend_ranking);
        mSystemRanking = (TextView) findViewById(R.id.system_ranking);

        // The adapter is created here, before any intent handling, because updateUIByIntent and
        // both listeners use it.
        mAdapter = new RankingAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setAdapter(mAdapter);

        mExchangeView = (ImageView) findViewById(R.id.exchange_jifen);
        mExchangeView.setOnClickListener(this);
        // The animated gift icon is loaded for every type, and updateUIByIntent then hides the
        // view for the fat and sport rankings.
        Glide.with(this).load(R.drawable.icon_gif_gift).asGif().into(mExchangeView);
    }

    private void updateUIByIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra falls back to TYPE_JIFEN (10), so an intent with no "activity_type"
        // shows the points ranking.
        mType = intent.getIntExtra("activity_type", TYPE_JIFEN);
        mHeaderPic = intent.getStringExtra("headPic");
        GlideUtils.loadHeader(this, mHeaderPic, mHeader);
        mNameString = intent.getStringExtra("userName");
        mName.setText(mNameString);
        // Sex defaults to 1. A value of 1 gives the boy icon and any other value, such as 0 or 2,
        // gives the girl icon, drawn to the right of the name.
        mSex = intent.getIntExtra("sex", 1);
        Drawable drawable;
        if (mSex == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_boy);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_girl);
        }
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // A type value that matches no case below leaves both the adapter's URL and the top-bar
        // title unset.
        mAdapter.setType(mType);
        switch (mType) {
            case TYPE_JIFEN:
                mTopBar.setText(R.string.ranking_jifen);
                // Only the points ranking gets the rules icon on the top bar, and onRightClick
                // opens the rules screen from it.
                mTopBar.setRightImageResource(R.drawable.top_jifen_rules);
                mTipMineValue.setText(R.string.now_jifen);
                mExchangeView.setVisibility(View.VISIBLE);
                mAdapter.setUrl(Url.getJiFenRanking());
                break;
            case TYPE_FAT:
                mTopBar.setText(R.string.ranking_fat);
                mTipMineValue.setText(R.string.now_fat);
                mAdapter.setUrl(Url.getFatRanking());
                mExchangeView.setVisibility(View.GONE);
                break;
            case TYPE_SPORT:
                mTopBar.setText(R.string.ranking_sport);
                mTipMineValue.setText(R.string.now_sport);
                mAdapter.setUrl(Url.getSportRanking());
                mExchangeView.setVisibility(View.GONE);
                break;
        }
    }

    private void updateUIByMaker(RankingMaker maker) {
        // The response can arrive after the user has left the screen, and in that case the header
        // views are not touched.
        if (isFinishing()) {
            Log.i(TAG, "activity is finishing");
            return;
        }
        GlideUtils.loadHeader(this, maker.headPic, mHeader);
        mName.setText(maker.userName);
        Drawable drawable;
        if (maker.sex == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_boy);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_girl);
        }
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // getValue(mType) picks the figure that matches the current ranking type.
        mMineValue.setText(maker.getValue(mType));
        mFriendsRanking.setText(String.valueOf(maker.rankInFriend));
        mSystemRanking.setText(String.valueOf(maker.rankInSystem));
    }

    @Override
    public void onRightClick(View view) {
        startActivity(new Intent(this, JifenRuleActivity.class));
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, PointsExchangeActivity.class));
    }

    /**
     * One callback serves the first load, refreshes and load-more requests alike.
     */
    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {
        @Override
        public boolean onError(String message, int code, Exception error) {
            // On any failure both spinners are stopped and pull-refresh is turned back on, so the
            // user can retry. The page number is not advanced.
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            return super.onError(message, code, error);
        }

        @Override
        public void onSuccess(String response) {
            RankingMaker maker = JSON.parseObject(response, RankingMaker.class);
            // Load-more appends the new page. Anything else replaces the list and also refreshes
            // the header from the response.
            if (mAdapter.isLoadingMoreState()){
                mAdapter.plusData(maker.lstUserVO);
            }else {
                mAdapter.setData(maker.lstUserVO);
                updateUIByMaker(maker);
            }
            // The page number advances after every successful response, so the next load-more asks
            // for the following page.
            mAdapter.plusPagerNumber();
            mListView.setPullRefreshEnable(true);
            // Load-more stays on until the adapter holds as many rows as countRanks. For example,
            // with countRanks 25 and 20-row pages, 20 rows keep it on, and 25 rows turn it off and
            // mark the end.
            if (mAdapter.getRealCount() >= maker.countRanks) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }
            mListView.stopLoadMore();
            mListView.stopRefresh();
        }
    };

    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            // Refresh clears loading-more state and restarts paging, so the reply replaces the
            // list from the first page.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            NuskinHttp.post(RankingsActivty.this, mAdapter.getParam(), "", mHttpCallBack);
        }

        @Override
        public void onLoadMore() {
            // Load-more keeps the current page number, which the last successful response already
            // advanced.
            mAdapter.setLoadingMoreState(true);
            NuskinHttp.post(RankingsActivty.this, mAdapter.getParam(), "", mHttpCallBack);
        }
    };
}
