/*
 * Shows the paged list of advisories in one category and opens an article when a row is tapped.
 * initNecessaryData reads the category id and image from the intent, and initViews hands them to
 * the adapter, which builds the request URL from them and its page number. onCreate loads the
 * first page. Pull-to-refresh resets paging, and load-more keeps it. Both go through
 * getAdvisoryList into the shared mHttpCallBack, which replaces or appends rows according to the
 * adapter's loading-more flag.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.widget.TopBar;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.Advisory;
import com.briroza.nuskin.model.exchanged.AdviceListMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.AdvisoryListAdapter;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

public class AdvisoryListActivity extends NuskinActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "AdvisoryListActivity";
    private XListView mListView;
    private AdvisoryListAdapter mAdapter;

    private String mAdvisoryCateId;
    private String mAdvisoryCateImage;

    private TopBar mTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advisory_list);

        getAdvisoryList();
    }

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        Intent intent = getIntent();
        // These are the extras put by AdvisoryCateActivity.onItemClick; they must be read before
        // initViews passes them to the adapter.
        mAdvisoryCateId = intent.getStringExtra("id");
        mAdvisoryCateImage = intent.getStringExtra("cate_image");

    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        mAdapter = new AdvisoryListAdapter(this);
        mAdapter.setParamKey(mAdvisoryCateId);
        mAdapter.setCatePhoto(mAdvisoryCateImage);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setXListViewListener(mListListener);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    private void getAdvisoryList() {
        // Here getParam serves as the full GET URL, built from the category key and the current
        // page.
        NuskinHttp.get(this, mAdapter.getParam(), mHttpCallBack);
    }

    private HttpCallBack mHttpCallBack = new HttpCallBack(this) {

        @Override
        public boolean onError(String error, int errorCode, Exception e) {
            // On failure the rows already shown stay, pull-to-refresh is re-enabled and both
            // indicators stop; the page number is unchanged, so a retry asks for the same page.
            mListView.setPullRefreshEnable(true);
            mListView.stopLoadMore();
            mListView.stopRefresh();
            return super.onError(error, errorCode, e);
        }

        @Override
        public void onSuccess(String result) {
            AdviceListMaker adviceListMaker = JSON.parseObject(result, AdviceListMaker.class);
            if (mAdapter.isLoadingMoreState()) {
                mAdapter.plusData(adviceListMaker.getAdvisoryList());
            } else {
                mAdapter.setData(adviceListMaker.getAdvisoryList());
            }
            // The page advances only on success, so the next load-more asks for the page after the
            // one just shown.
            mAdapter.plusPagerNumber();

            mListView.setPullRefreshEnable(true);
            // countNews is the server's total. For example, with 40 in total, 30 rows keep
            // load-more on, and 40 rows turn it off and mark the end.
            if (mAdapter.getCount() >= adviceListMaker.countNews) {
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
            // Resetting the flag and page makes the response replace the list from page one.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            getAdvisoryList();
        }

        @Override
        public void onLoadMore() {
            mAdapter.setLoadingMoreState(true);
            getAdvisoryList();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows count toward position, so they are subtracted: with one header, a tap at
        // position 3 opens adapter item 2.
        int subtractIndex = mListView.getHeaderViewsCount();
        Advisory item = mAdapter.getItem(position - subtractIndex);
        Intent intent = new Intent(this, AdvisoryDetailActivity.class);
        // These keys match what AdvisoryDetailActivity.updateUIByIntent reads. "isPraise" and
        // "from_notif" are not sent, so both start false until the detail loads.
        intent.putExtra("journalId", item.id);
        intent.putExtra("title", item.newTitle);
        intent.putExtra("date", item.getFormatDate());
        intent.putExtra("imageUrl", item.imgurl);
        intent.putExtra("fav_count", item.praiseNum);
        startActivity(intent);
    }
}
