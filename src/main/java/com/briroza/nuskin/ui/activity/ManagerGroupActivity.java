/*
 * Creates a new group or edits an existing one, chosen by the "activity_type" extra, and in edit
 * mode can also delete it. In edit mode getDatail fills the member grid and name field from the
 * server, and a result under REQUEST_CODE_ADD_FRIEND replaces the members shown. The top bar's
 * right action checks the name and member ids, posts them as JSON and closes the screen on
 * success. The remove button asks for confirmation before deleteGroup posts the group id.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.GroupDetailMaker;
import com.briroza.nuskin.model.exchanged.GroupParamMaker;
import com.briroza.nuskin.model.exchanged.SelectFriendMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.ManagerGroupAdapter;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class ManagerGroupActivity extends NuskinActivity implements View.OnClickListener{

    /**
     * Request code that onActivityResult matches to take a friend selection returned as JSON under
     * "key_result".
     */
    public static final int REQUEST_CODE_ADD_FRIEND = 10;
    private static final String TAG = ManagerGroupActivity.class.getSimpleName();

    /**
     * Values of the "activity_type" extra; onCreate treats any value other than TYPE_ADD as
     * modify.
     */
    public static final int TYPE_ADD = 0x0001;
    public static final int TYPE_MODIFY = 0x0002;

    private TopBar mTopBar;
    private ManagerGroupAdapter mAdapter;
    private EditText mNameInput;
    private Button mRemoveButton;
    private SelectFriendMaker mSelectFriendMaker;
    /**
     * Read from the "groupId" extra in modify mode only and stays null when adding; it is sent as
     * the group id in the save body and in the detail and delete URLs.
     */
    private String mGroupId;
    private LoadingDialog mLoadingDialog;
    private int mActivityType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_group);

        mSelectFriendMaker = new SelectFriendMaker();


        Intent intent = getIntent();
        mActivityType = intent.getIntExtra("activity_type",TYPE_ADD);

        // mTopBar and mRemoveButton are used right after setContentView, so this relies on
        // initViews having assigned them by this point.
        if (mActivityType == TYPE_ADD){
            mTopBar.setText(R.string.add_group);
            mRemoveButton.setVisibility(View.GONE);
        }else{
            mTopBar.setText(R.string.manger_group);
            mGroupId = intent.getStringExtra("groupId");
            mRemoveButton.setVisibility(View.VISIBLE);
            getDatail();
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mAdapter = new ManagerGroupAdapter(this);
        ((GridView) findViewById(R.id.members)).setAdapter(mAdapter);
        mNameInput = (EditText) findViewById(R.id.name);

        mRemoveButton = (Button) findViewById(R.id.remove);
        mRemoveButton.setOnClickListener(this);
    }

    /**
     * Only the remove button registers this listener, so any click here opens a confirm dialog;
     * deleteGroup runs only from its positive button, and cancel passes no listener.
     */
    @Override
    public void onClick(View v) {
        new BaseDialog.Builder(this)
                .setMessage(R.string.delete_dialog_ensure)
                .setPositiveButton(R.string.yes , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteGroup();
                    }
                })
                .setNegativeButton(R.string.cancel , null)
                .create()
                .show();
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);

        // A null result means the check failed and a dialog was already shown, so nothing is sent.
        String param = getAddOrUpdateParam();
        if (TextUtils.isEmpty(param)){
            Log.i(TAG , "param is empty");
            return;
        }
        // Detaching the top bar listener blocks a second save while the request is in flight;
        // onError reattaches it, and success needs no reattach because the activity finishes.
        mTopBar.setOnTopBarListener(null);
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.addOrUpdateGroup(),param, new HttpCallBack(this){

            @Override
            public boolean onError(String s, int errorCode, Exception e) {
                mTopBar.setOnTopBarListener(ManagerGroupActivity.this);
                LoadingDialog.dismiss(mLoadingDialog);
                // The add or modify failure message is shown only when the base handler returns
                // false; this override returns true either way.
                if (!super.onError(s, errorCode, e)) {
                    if (mActivityType == TYPE_ADD){
                        dialog(R.string.group_create_fail);
                    }else{
                        dialog(R.string.group_modify_fail);
                    }
                }
                return true;
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                finish();
            }
        });
        
    }

    /**
     * Builds the save body, or returns null after showing a dialog. The name is trimmed first, so
     * "  Team " becomes "Team" and a name of only spaces counts as empty; a null or empty id list
     * from the adapter also fails. The body serializes GroupParamMaker with mGroupId, the name and
     * the adapter's ids.
     */
    private String getAddOrUpdateParam() {
        String name = mNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)){
            dialog(R.string.group_name_empty);
            return null;
        }
        List<String> friendIds = mAdapter.getMemberIds();
        if (friendIds == null || friendIds.size() == 0){
            dialog(R.string.group_no_member);
            return null;
        }
        GroupParamMaker paramMaker = new GroupParamMaker();
        paramMaker.groupId = mGroupId;
        paramMaker.name = name;
        paramMaker.lstUserIds = friendIds;

        return JSON.toJSONString(paramMaker);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, so the current members stay.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode){
            case REQUEST_CODE_ADD_FRIEND:
                String dataString = data.getStringExtra("key_result");
                Log.i(TAG , "dataString = " + dataString);
                // The parsed object replaces mSelectFriendMaker wholesale, and its friends and ids
                // drive the grid and the member id list.
                mSelectFriendMaker = JSON.parseObject(dataString, SelectFriendMaker.class);
                mAdapter.setData(mSelectFriendMaker.friends , true);
                mAdapter.setMemberIds(mSelectFriendMaker.ids);
                break;
        }
    }

    /**
     * Posts an empty body with the id in the query string, built as the detail URL + "?id=" +
     * mGroupId. On success the ids go into mSelectFriendMaker and the adapter together with the
     * user list, and the name field is filled; failures get only the base HttpCallBack handling.
     */
    public void getDatail(){
        NuskinHttp.post(this, Utils.plusString(new String[]{Url.getGroupDetail() , "?id=" , mGroupId}), "", new HttpCallBack(this){
            @Override
            public void onSuccess(String response) {
                GroupDetailMaker groupDetailMaker = JSON.parseObject(response , GroupDetailMaker.class);
                mSelectFriendMaker.ids = groupDetailMaker.getFriendIds();
                mAdapter.setData(groupDetailMaker.lstUserVO);
                mAdapter.setMemberIds(mSelectFriendMaker.ids);
                mNameInput.setText(groupDetailMaker.name);
            }
        });
    }

    /**
     * Shows a loader, posts with the group id in the query string, and dismisses the loader on
     * both outcomes; only success closes the screen.
     */
    public void deleteGroup(){
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Utils.plusString(new String[]{Url.deleteGroup() , "?groupId=" , mGroupId}), "", new HttpCallBack(this){
            @Override
            public boolean onError(String s, int errorCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                return super.onError(s, errorCode, e);
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                finish();
            }
        });
    }
}
