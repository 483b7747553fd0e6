/*
 * Lets the user choose a store region and then a store, and returns the store together with its
 * region. onCreate loads stores at once when a region id came in and otherwise opens region
 * selection first; tapping the region label reopens it. Region lists come from the saved
 * preference when present, else from the server, after which they are saved. Each store load
 * replaces mStores, the list the adapter shows, and onItemClick reads the tapped row back from it.
 */
package com.briroza.nuskin.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.StoreArea;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.dialog.StoreAreaSelectDialog;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the store where a gift is collected: first a store region (StoreAreaSelectDialog, the
 * regions are cached under "key_cache_store_area"), then a store of that region that has the
 * gift. Extras in: "storeId", "areaId", "area_name", "goodsId"; result: "storeId", "areaId",
 * "area_name", "store_name".
 */
public class SelectStoreActivity extends NuskinActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, StoreAreaSelectDialog.CallBack {

    /**
     * Preference key of the raw region JSON; once it is set, later region choices skip the
     * network.
     */
    private static final String KEY_CACHE_STORE_AREA = "key_cache_store_area";

    private String mAreaId;
    private String mAreaName;
    private String mGoodsId;

    private TextView mArea;
    private TextView mEmpty;
    private ListView mList;
    /**
     * Rows keyed "id", "name" and "address": the adapter shows name and address, and onItemClick
     * reads id and name by position.
     */
    private List<Map<String, Object>> mStores = new ArrayList<Map<String, Object>>();
    private LoadingDialog mLoadingDialog;

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        Intent intent = getIntent();
        mAreaId = intent.getStringExtra("areaId");
        mAreaName = intent.getStringExtra("area_name");
        mGoodsId = intent.getStringExtra("goodsId");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_store);
        // mArea comes from initViews; with no area name passed in, the label starts empty.
        mArea.setText(mAreaName);
        // Without a region there is nothing to query stores by, so the region dialog comes first.
        if (TextUtils.isEmpty(mAreaId)) {
            selectArea();
        } else {
            getStores();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setText(R.string.select_store);
        topBar.setOnTopBarListener(this);
        mArea = (TextView) findViewById(R.id.store_area);
        mArea.setOnClickListener(this);
        mEmpty = (TextView) findViewById(R.id.store_empty);
        mList = (ListView) findViewById(R.id.store_list);
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the region label registers this listener, so any click means choosing a region
        // again.
        selectArea();
    }

    private void selectArea() {
        String cache = mSharedPreferences.getString(KEY_CACHE_STORE_AREA, null);
        if (!TextUtils.isEmpty(cache)) {
            showAreaDialog(cache);
            return;
        }
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.get(this, Url.getStoreAreas(), new HttpCallBack(this) {
            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The dialog is closed before the base callback handles the error, and its return
                // value is passed on unchanged.
                return super.onError(message, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                // Only a successful response is cached, so after a failed load the next region
                // click tries the server again.
                saveString(KEY_CACHE_STORE_AREA, result);
                showAreaDialog(result);
            }
        });
    }

    private void showAreaDialog(String json) {
        StoreAreaSelectDialog dialog = new StoreAreaSelectDialog(this, JSON.parseArray(json, StoreArea.class));
        dialog.setCallBack(this);
        dialog.show();
    }

    @Override
    public void select(StoreArea storeArea) {
        mAreaId = storeArea.id;
        mAreaName = storeArea.name;
        mArea.setText(mAreaName);
        getStores();
    }

    private void getStores() {
        mLoadingDialog = LoadingDialog.show(this);
        // The query pairs the region id with the goods id, so only stores of that region with this
        // gift are asked for.
        String url = Utils.plusString(Url.getStores(), "?areaId=", mAreaId, "&goodsId=", mGoodsId);
        NuskinHttp.get(this, url, new HttpCallBack(this) {
            @Override
            public boolean onError(String message, int errorCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(message, errorCode, e);
            }

            @Override
            public void onSuccess(String result) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The old rows are dropped before parsing, so a region without stores leaves the
                // list empty.
                mStores.clear();
                JSONArray stores = JSON.parseArray(result);
                // A null parse result ends the loop at once, which leads to the empty label.
                for (int i = 0; stores != null && i < stores.size(); i++) {
                    JSONObject store = stores.getJSONObject(i);
                    Map<String, Object> row = new HashMap<String, Object>();
                    row.put("id", store.getString("id"));
                    row.put("name", store.getString("name"));
                    row.put("address", store.getString("address"));
                    mStores.add(row);
                }
                // Exactly one of the empty label and the list is visible.
                mEmpty.setVisibility(mStores.isEmpty() ? View.VISIBLE : View.GONE);
                mList.setVisibility(mStores.isEmpty() ? View.GONE : View.VISIBLE);
                mList.setAdapter(new SimpleAdapter(SelectStoreActivity.this, mStores,
                        android.R.layout.simple_list_item_2, new String[]{"name", "address"},
                        new int[]{android.R.id.text1, android.R.id.text2}));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mStores directly, which holds because the adapter shows mStores in
        // order.
        Map<String, Object> store = mStores.get(position);
        Intent data = new Intent();
        data.putExtra("storeId", (String) store.get("id"));
        // The region goes back with the store so the caller can pass it in again next time and
        // skip the region dialog.
        data.putExtra("areaId", mAreaId);
        data.putExtra("area_name", mAreaName);
        data.putExtra("store_name", (String) store.get("name"));
        setResult(RESULT_OK, data);
        finish();
    }
}
