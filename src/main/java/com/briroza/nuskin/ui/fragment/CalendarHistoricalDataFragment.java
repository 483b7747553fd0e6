/*
 * Shows the body indicator records for one chosen time, in a plain list with no paging. The
 * adapter is created in onCreateView, and onViewCreated then requests the data for the current
 * date. getData can be called again with another time. Each success replaces the whole list with
 * the returned records.
 */
package com.briroza.nuskin.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.utils.Utils;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.HistoryData;
import com.briroza.nuskin.ui.adapter.BodyIndicatorsAdapter;
import com.briroza.nuskin.ui.fragment.base.NuskinFragment;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

/**
 * 历史数据，日历数据
 */
public class CalendarHistoricalDataFragment extends NuskinFragment {

    private BodyIndicatorsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_historical_data, null);
        // getData writes into this adapter, so getData must not run before onCreateView has
        // created it.
        mAdapter = new BodyIndicatorsAdapter(getActivity());
        mAdapter.setType(BodyIndicatorsAdapter.TYPE_WIDTH_DATE);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /** 默认获取当前天数据 */
        getData(TimeUtil.getCurrentDate());
    }


    /**
     * 根据时间获取数据
     *
     * @param time
     */
    public void getData(long time) {
        // The try block only covers building and issuing the request; parsing happens later in the
        // callback.
        try {
            NuskinHttp.get(this, getParam(time), new HttpCallBack(getActivity()) {
                @Override
                public void onSuccess(String result) {
                    HistoryData data = JSON.parseObject(result, HistoryData.class);
                    // There is no paging, so each response replaces the list, even when it comes
                    // from a repeated call.
                    mAdapter.setData(data.lstModuleIndicatorsDay);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private String getParam(long time) {
        // The query parameter carries the raw long value as given, for example the value returned
        // by TimeUtil.getCurrentDate at startup.
        return Utils.plusString(new String[]{Url.getHistoryData(), "?seachTime=" + time});
    }
}
