/*
 * Shows a friend's header and name from intent extras and loads the privacy settings the current
 * user grants that friend. The settings can then be saved, or the friend deleted. The friend id
 * read in onCreate is shared by the load, save and delete requests. Loaded settings go into
 * PrivacyWidget, and saving sends the widget's current settings back with the id. Delete runs only
 * after a confirmation dialog and closes the screen on success.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.common.widget.StatusView;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.Privacy;
import com.briroza.nuskin.model.exchanged.FriendParamMaker;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.widget.PrivacyWidget;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.List;

public class PrivacyActivity extends NuskinActivity implements View.OnClickListener {
    private TextView mName;
    private ImageView mHeader;
    private PrivacyWidget mPrivacyList;
    private StatusView mStatusView;

    /**
     * Friend id from the "friendUserId" extra; sent as a query parameter when loading and in the
     * JSON body when saving or deleting.
     */
    private String mUserId;
    private View mDeleteView;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Read before getPrivacies, which appends this id to the request URL.
        mUserId = getIntent().getStringExtra("friendUserId");
        updateUIByIntent();
        getPrivacies();
    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        mName = (TextView) findViewById(R.id.name);
        mHeader = (ImageView) findViewById(R.id.header);
        mPrivacyList = (PrivacyWidget) findViewById(R.id.privacy_list);
        mStatusView = (StatusView) findViewById(R.id.status_view);
        Button button = (Button) findViewById(R.id.save);
        button.setOnClickListener(this);
        mDeleteView = findViewById(R.id.delete);
        mDeleteView.setOnClickListener(this);
    }

    private void updateUIByIntent(){
        Intent intent = getIntent();
        // Without an intent, the header, name and sex icon keep their layout defaults.
        if(intent == null){
            return;
        }
        GlideUtils.loadHeader(this, intent.getStringExtra("headPic"), mHeader);
        String name = intent.getStringExtra("userName");
        mName.setText(name);
        Drawable drawable;
        // A missing extra defaults to 1 and shows the boy icon; every other value, such as 0 or 2,
        // shows the girl icon.
        int sex = intent.getIntExtra("sex", 1);
        if(sex == 1){
            drawable = getResources().getDrawable(R.drawable.icon_boy);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_girl);
        }
        // Places the icon to the right of the name.
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    private void getPrivacies() {
        mStatusView.showLoading();
        // The id travels in the query string and the request body is empty.
        NuskinHttp.post(this, Utils.plusString(Url.getPrivacyToFriend(), "?friendUserId=", mUserId), "", new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int op, Exception e) {
                mStatusView.dismiss();
                // op 1 asks the user to log in, and op 2 shows the message with a go-back dialog.
                // Any other error offers a retry that calls getPrivacies again, which shows the
                // loading state anew.
                if(op == 1){
                    dialogTogoLogin();
                }else if(op == 2){
                    dialogGoBack(msg);
                }else{
                    new BaseDialog.Builder(PrivacyActivity.this).setMessage(R.string.get_privacy_fail_retry).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getPrivacies();
                        }
                    }).setCancelable(false).create().show();
                }
                // Returns true without calling the base handler, since each case above already
                // shows its own dialog.
                return true;
            }

            @Override
            public void onSuccess(String data) {
                mStatusView.dismiss();
                // An empty reply leaves the widget as it was.
                if(TextUtils.isEmpty(data)){
                    return;
                }
                List<Privacy> privacies = JSON.parseArray(data, Privacy.class);
                mPrivacyList.setPrivacies(privacies);
            }
        });
    }

    private void savePrivacies(){
        String param = getSaveParam();
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.savePrivacyToFriend(), param, new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int op, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                // The generic failure dialog appears only when the base handler did not handle the
                // error itself.
                if (!super.onError(msg, op, e)) {
                    dialog(R.string.update_statue_fail);
                }
                return true;
            }

            @Override
            public void onSuccess(String data) {
                LoadingDialog.dismiss(mLoadingDialog);
                dialog(R.string.update_statue_success, true);
            }
        });
    }

    private String getSaveParam(){
        FriendParamMaker maker = new FriendParamMaker();
        // Sends whatever the widget currently holds, so edits made on screen are what get saved.
        maker.lstPrivacyVO = mPrivacyList.getPrivacies();
        maker.friendUserId = mUserId;
        return JSON.toJSONString(maker);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save:
                savePrivacies();
                break;
            case R.id.delete:
                ensureDeleteFriend();
                break;
            default:
                break;
        }
    }

    private void ensureDeleteFriend() {
        new BaseDialog.Builder(this).setMessage(R.string.ensure_delete_friend)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                }).create().show();
    }

    private void delete() {
        JSONObject object = new JSONObject();
        object.put("friendUserId", mUserId);
        mLoadingDialog = LoadingDialog.show(this);
        // Disabled while the request runs so the delete cannot be sent twice; both outcomes enable
        // it again.
        mDeleteView.setEnabled(false);
        NuskinHttp.post(this, Url.deleteFriend(), object.toString(), new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int op, Exception e) {
                mDeleteView.setEnabled(true);
                mLoadingDialog.dismiss();
                return super.onError(msg, op, e);
            }

            @Override
            public void onSuccess(String data) {
                mDeleteView.setEnabled(true);
                mLoadingDialog.dismiss();
                // Closes the screen once the friend is deleted.
                finish();
            }
        });
    }
}
