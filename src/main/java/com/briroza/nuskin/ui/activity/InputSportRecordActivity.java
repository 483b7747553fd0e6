/*
 * Records the sports done on a chosen day and uploads them. The list holds a step entry followed
 * by ten sport types from SportFactory, is refilled with the server's saved values for the
 * selected day, and each sport row except the step row opens a SportRulerDialog for editing. The
 * top bar's right click sends the day and the whole list as a SportMaker. The weight given to the
 * dialog comes from preferences, or from the user's initial weight when none is stored.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.TimeUtil;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Sport;
import com.briroza.nuskin.model.exchanged.SportMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.SportRecordAdapter;
import com.briroza.nuskin.ui.widget.PersonInfoItem;
import com.briroza.nuskin.ui.widget.dialog.SportRulerDialog;
import com.briroza.nuskin.ui.widget.pickview.DateTimePickerDialog;
import com.briroza.nuskin.util.factory.SportFactory;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;
import java.util.List;

public class InputSportRecordActivity extends NuskinActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    private SportRecordAdapter mAdapter;
    private PersonInfoItem mDate;
    private TopBar mTopBar;
    private LoadingDialog mLoadingDialog;
    /**
     * Only redraws the list after a selection; the adapter's data is not replaced here.
     */
    private SportRulerDialog.CallBack mDialogCallBack =new SportRulerDialog.CallBack() {
        @Override
        public void select() {
            mAdapter.notifyDataSetChanged();
        }
    };
    private float mCurrentWeight;
    private static final String TAG="InputSportRecord";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_sport_record);
        // The stored weight text is parsed as a float, defaulting to "0"; zero falls back to the
        // current user's initial weight.
        mCurrentWeight =Float.valueOf(mSharedPreferences.getString("key_current_weight", "0"));
        if(mCurrentWeight==0) mCurrentWeight=(float) getNuskinApplication().getCurrentUser().getInitWeigth();
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar =(TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mAdapter=new SportRecordAdapter(this);
        ListView listView=(ListView)findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
        // Default entries are shown at once and replaced when the history request for today
        // returns.
        mAdapter.setData(getData());
        mDate=(PersonInfoItem)findViewById(R.id.select_date);

        mDate.setTag(System.currentTimeMillis());
        mDate.setInputText(getCurrentTime());
        mDate.setInputListener(this);


        getHistoryData((long) mDate.getTag());
    }

    private String getCurrentTime() {
        return TimeUtil.format(System.currentTimeMillis(), getString(R.string.date_format));
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        save();
    }

    private void save() {
        SportMaker m=new SportMaker();
        // The date tag is unboxed from Long; a value of 0 asks the user to pick a date.
        long day=(long)mDate.getTag();
        if (day==0) {
            dialog(R.string.please_select_date);
            return;
        }
        m.day=day;
        // The whole adapter list is sent, including entries the user never edited.
        m.list= mAdapter.getData();
        String s= JSON.toJSONString(m);
        //直接提交
        mLoadingDialog=LoadingDialog.show(this);
        NuskinHttp.post(this, Url.uploadSport(),s,new HttpCallBack(this){
            @Override
            public boolean onError(String msg, int flag, Exception e) {
                // Both outcomes set the top bar listener again and dismiss the loading dialog.
                mTopBar.setOnTopBarListener(InputSportRecordActivity.this);
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(msg, flag, e);
            }

            @Override
            public void onSuccess(String response) {
                mTopBar.setOnTopBarListener(InputSportRecordActivity.this);
                LoadingDialog.dismiss(mLoadingDialog);
                dialog(R.string.upload_sport_success,true);
            }
        });

    }

    /**
     * Builds a new list on every call: the step entry at position 0, then sport types 1 to 10,
     * eleven entries in all.
     */
    private List<Sport> getData() {
        List<Sport> list=new ArrayList<>();
        list.add(SportFactory.create(this,Sport.Configure.TYPE_STEP));
        for(int i=1;i<=10;i++){
            list.add(SportFactory.create(this,i));
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the step entry, which opens no dialog.
        if(i==0) {
            Log.i(TAG,"onItemClick:  position is step");
            return;
        }
        Sport s= mAdapter.getItem(i);
        SportRulerDialog dialog=new SportRulerDialog(this);
        dialog.init(s, mCurrentWeight);
        dialog.setCallBack(mDialogCallBack );
        dialog.show();
    }

    private void getHistoryData(long timeLong) {
        mLoadingDialog=LoadingDialog.show(this);
        //从服务器查询数据
        SportMaker m=new SportMaker();
        m.day=timeLong;
        String s= JSON.toJSONString(m);
        NuskinHttp.post(this, Url.getSportData(),s,new HttpCallBack(this){
            @Override
            public boolean onError(String msg, int flag, Exception e) {
                // On failure the list is reset to defaults so values from another day are not
                // shown.
                mLoadingDialog.dismiss();
                mAdapter.setData(getData());
                return super.onError(msg, flag, e);
            }

            @Override
            public void onSuccess(String response) {
                List<Sport>data= JSON.parseArray(response, Sport.class);
                List<Sport>list=getData();

                if(data==null) {
                    mAdapter.setData(list);
                    mLoadingDialog.dismiss();
                    Log.i(TAG,"onSuccess: but data is null");
                    return;
                }
                //防止排序不一样，id不一样
                for(Sport s:list){
                    for(Sport s2:data){
                        if(s.sportsType==s2.sportsType){
                            s.id=s2.id;
                            s.calorie=s2.calorie;
                            s.timeContinued=s2.timeContinued;
                            break;
                        }
                    }
                }
                mAdapter.setData(list);
                mLoadingDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.person_item_input:
                final DateTimePickerDialog dialog = new DateTimePickerDialog(this);
                dialog.setDate(((Long)mDate.getTag()));
                dialog.setSelectDateListener(new DateTimePickerDialog.OnSelectDateListener() {

                    @Override
                    public void onSelected(String date, long millions) {
                        // A future time is rejected and the previous date is kept; otherwise the
                        // date and tag are updated and that day's saved sports are reloaded.
                        if(millions>System.currentTimeMillis()) dialog(R.string.please_not_record_future_data);
                        else{
                            mDate.setInputText(date);
                            mDate.setTag(millions);
                            getHistoryData(millions);
                        }

                    }
                });
                dialog.show();
                break;
        }
    }
}
