/*
 * Shows a paged history of body indicators, each row with its date, in a pull-to-refresh list. The
 * first page is requested in onViewCreated. Both pull gestures are turned off until that first
 * response arrives. DataCallBack replaces the rows when the adapter's page number is 0 and appends
 * them otherwise, then advances the page. It turns load-more on only while the adapter holds fewer
 * rows than the total the server reports.
 */
package com.briroza.nuskin.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.briroza.nuskin.R;
import com.briroza.nuskin.model.HistoryData;
import com.briroza.nuskin.ui.adapter.BodyIndicatorsAdapter;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 历史数据
 */
public class AllHistoricalDataFragment extends NuskinFragment {

    private BodyIndicatorsAdapter mAdapter;
    private XListView mListView;
    /**
     * Shared by the first load and by both list gestures. It is built only in onViewCreated, so
     * the listener depends on the gestures staying disabled until then.
     */
    private DataCallBack mDataCallBack;

    /**
     * 列表刷新和加载
     */
    private XListView.IXListViewListener mListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // Resetting the page makes the next response see page 0, so DataCallBack replaces the
            // rows instead of appending them.
            mAdapter.resetPagerNumber();
            NuskinHttp.get(AllHistoricalDataFragment.this, mAdapter.getParam(), mDataCallBack);
        }

        @Override
        public void onLoadMore() {
            // The page is not reset here; the adapter's param carries the page that
            // plusPagerNumber advanced after the last response.
            NuskinHttp.get(AllHistoricalDataFragment.this, mAdapter.getParam(), mDataCallBack);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_historical_data, null);
        mAdapter = new BodyIndicatorsAdapter(getActivity());
        mAdapter.setType(BodyIndicatorsAdapter.TYPE_WIDTH_DATE);

        mListView = (XListView) view.findViewById(R.id.list);
        mListView.setXListViewListener(mListener);
        // Both gestures start off and are turned on only in DataCallBack.onSuccess, after
        // mDataCallBack exists and a first page is shown.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDataCallBack = new DataCallBack(getActivity());
        NuskinHttp.get(this, mAdapter.getParam(), mDataCallBack);
    }


    private class DataCallBack extends HttpCallBack {

        public DataCallBack(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(String result) {
            HistoryData data = JSON.parseObject(result, HistoryData.class);
            // Page 0 means the first load or a refresh, so the list is replaced; any later page is
            // appended.
            if (mAdapter.getPagerNumber() == 0) {
                mAdapter.setData(data.lstModuleIndicatorsDay);
            } else {
                mAdapter.plusData(data.lstModuleIndicatorsDay);
            }

            mAdapter.plusPagerNumber();

            // For example, with a total of 25 and 20 rows shown, load-more stays on; once 25 or
            // more rows are shown, it is turned off and the list is marked as ended.
            if (mAdapter.getCount() >= data.countModuleIndicatorsDay) {
                mListView.setPullLoadEnable(false);
                mListView.setEnd();
            } else {
                mListView.setPullLoadEnable(true);
            }


            mListView.setPullRefreshEnable(true);
            // Both loading indicators are stopped, whichever gesture started the request.
            mListView.stopRefresh();
            mListView.stopLoadMore();
        }
    }
}
