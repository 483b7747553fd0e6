/*
 * Sends a friend request, or accepts one, for the user passed in the intent; the activity_type
 * extra decides which. onCreate reads the friend's id, picture, name and sex from the intent and
 * labels the button. The group picker opens SelectGroupActivity with the current RangeResult as
 * JSON, and onActivityResult stores the groups it returns. The apply button builds a JSON body
 * from the chosen group ids and the PrivacyWidget's settings and posts it to the add or accept
 * URL. While a request is pending, the button's listener is removed; an error puts it back, and
 * success closes the screen.
 */
package com.briroza.nuskin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.utils.glide.GlideUtils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.exchanged.FriendParamMaker;
import com.briroza.nuskin.model.exchanged.RangeResult;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.ListSelectGroupAdapter;
import com.briroza.nuskin.ui.widget.PrivacyWidget;
import com.briroza.nuskin.ui.widget.TipEditText;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.util.ArrayList;

/**
 * 该页面用于添加好友功能，传入参数activity_type为判断好友申请与好友申请的接受方式
 */
public class AddFriendActivity extends NuskinActivity implements View.OnClickListener {

    private static final String TAG = "AddFriendActivity";
    public static final int TYPE_ADD = 1;
    public static final int TYPE_ACCEPT = 2;
    public static final int REQUEST_CODE_SELECT_GROUP = 10;

    /**
     * Id of the other user, sent as friendUserId in both the add and accept requests.
     */
    private String mFriendUserId;
    /**
     * TYPE_ADD or TYPE_ACCEPT; decides the button label and which URL the apply click posts to.
     */
    private int mType;

    private TextView mName;
    private ImageView mHeader;
    private Button mApplyButton;

    /**
     * Group ids from the last picker result; getParam joins them into one comma-separated string.
     */
    private ArrayList<String> mGroupIds = new ArrayList<>();
    private PrivacyWidget mPrivacyList;
    private ListSelectGroupAdapter mGroupAdapter;
    /**
     * Last picker result, kept and sent back to the group picker when it is opened again.
     */
    private RangeResult mRangeResult;
    private LoadingDialog mLoadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        Intent intent =getIntent();
        mFriendUserId = intent.getStringExtra("friendUserId");
        // A missing extra means TYPE_ADD; any value other than TYPE_ACCEPT gets the send label.
        mType = intent.getIntExtra("activity_type",TYPE_ADD);
        if(mType == TYPE_ACCEPT){
            mApplyButton.setText(R.string.accept_apply);
        }else {
            mApplyButton.setText(R.string.send_apply);
        }

        updateUIByIntent(intent);

    }

    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar)findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);

        TipEditText groupTip = (TipEditText) findViewById(R.id.select_group);
        groupTip.setOnClickListener(this);

        mName = (TextView)findViewById(R.id.name);
        mHeader = (ImageView)findViewById(R.id.header);

        mApplyButton = (Button)findViewById(R.id.apply);
        mApplyButton.setOnClickListener(this);

        mPrivacyList = (PrivacyWidget) findViewById(R.id.privacy_list);

        mGroupAdapter = new ListSelectGroupAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_select_group);
        listView.setAdapter(mGroupAdapter);

    }

    private void updateUIByIntent(Intent intent){
        String headPic = intent.getStringExtra("headPic");
        GlideUtils.loadHeader(this,headPic,mHeader);
        String userName = intent.getStringExtra("userName");
        mName.setText(userName);
        // A missing sex extra counts as 1 and shows the boy icon; any other value shows the girl
        // icon, drawn to the right of the name.
        int sex = intent.getIntExtra("sex", 1);
        Drawable drawable = sex == 1 ? getResources().getDrawable(R.drawable.icon_boy) : getResources().getDrawable(R.drawable.icon_girl);
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.apply:
                // Removing the listener keeps repeat taps from posting a second request. The error
                // callbacks put it back; success finishes the screen, so there it is never
                // restored.
                mApplyButton.setOnClickListener(null);
                // Only TYPE_ADD sends a request; every other type accepts one.
                if(mType == TYPE_ADD){
                    applyFriend();
                }else {
                    acceptFriend();
                }
                break;
            case R.id.select_group:
                // The first time, an empty RangeResult is created, so the picker always receives a
                // JSON object.
                if (mRangeResult == null){
                    mRangeResult = new RangeResult();
                }
                Intent intent = new Intent(this, SelectGroupActivity.class);
                intent.putExtra("activity_result", JSON.toJSONString(mRangeResult));
                startActivityForResult(intent, REQUEST_CODE_SELECT_GROUP);
                break;
        }
    }


    private void applyFriend(){
        String param = getParam();
        mLoadingDialog = LoadingDialog.show(this);
        NuskinHttp.post(this, Url.addFriend(), param, new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int errCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                // Shows this screen's own failure dialog only when the base HttpCallBack.onError
                // returns false.
                if (!super.onError(msg, errCode, e)) {
                    dialog(R.string.apply_friend_fail );
                }
                // Reattaching the listener lets the user try again after a failed request.
                mApplyButton.setOnClickListener(AddFriendActivity.this);
                return true;
            }

            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                finish();
            }
        });
    }

    private void acceptFriend(){
        String param = getParam();
        mLoadingDialog = LoadingDialog.show(this);
        // Posts the same body as applyFriend, state 1 included, to the accept-or-reject URL.
        NuskinHttp.post(this, Url.acceptOrRejectFriend(), param, new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int errCode, Exception e) {
                LoadingDialog.dismiss(mLoadingDialog);
                if (!super.onError(msg, errCode, e)) {
                    dialog(R.string.add_friend_fail);
                }
                mApplyButton.setOnClickListener(AddFriendActivity.this);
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
     * Joins the group ids with commas, so [3, 7, 9] becomes 3,7,9 and an empty list becomes an
     * empty string. It then serializes a FriendParamMaker with that string, the friend id, state 1
     * and the privacy settings to JSON.
     */
    private String getParam(){
        String groupIds = "";
        for (int i = 0; i < mGroupIds.size(); i++) {
            if (i == 0) {
                groupIds = mGroupIds.get(i);
            } else {
                groupIds = Utils.plusString(groupIds, ",", mGroupIds.get(i));
            }
        }
        FriendParamMaker maker = new FriendParamMaker();
        maker.state = 1;
        maker.friendUserId = mFriendUserId;
        maker.groupIds = groupIds;
        maker.lstPrivacyVO = mPrivacyList.getPrivacies();

        return JSON.toJSONString(maker);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the picker does not return RESULT_OK, the previous group selection stays as it was.
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "resultCode is not ok");
            return;
        }

        // requestCode is not checked; REQUEST_CODE_SELECT_GROUP is the only request this screen
        // starts.
        String result = data.getStringExtra("activity_result");
        Log.i(TAG, Utils.plusString(" onActivityResult result = ", result));
        mRangeResult = JSON.parseObject(result, RangeResult.class);
        // Falls back to an empty result if parsing gives null, so the getters below have an object
        // to work on.
        if (mRangeResult == null) {
            mRangeResult = new RangeResult();
        }
        // The returned ids replace the old ones rather than adding to them, and the list then
        // shows the returned groups.
        mGroupIds = mRangeResult.getGroupids();
        mGroupAdapter.setData(mRangeResult.getGroups());
    }
}
