/*
 * Composes a daily record from text, optional photos and a sharing range, then posts it.
 * Submitting from the top bar validates the form, detaches the top bar listener and shows a
 * loading dialog, then either uploads the photos first or posts right away. The upload listener
 * posts only when every photo succeeded, and otherwise offers to re-upload just the failed ones.
 * The sharing range is chosen on SelectShareRangeActivity, with the current RangeResult sent and
 * returned as JSON; for range 2 the chosen groups are listed below the field. Photo picking
 * results and permission answers are passed on to MultipleSelectPhotoUtils.
 */
package com.briroza.nuskin.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.MultiImage;
import com.briroza.nuskin.model.exchanged.PostDailyRecordParamMaker;
import com.briroza.nuskin.model.exchanged.RangeResult;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.AddPhotoAdapter;
import com.briroza.nuskin.ui.adapter.ListSelectGroupAdapter;
import com.briroza.nuskin.ui.widget.TipEditText;
import com.briroza.nuskin.util.MultipleSelectPhotoUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;
import com.briroza.nuskin.util.upload.UploadMultiImages;

import java.util.ArrayList;
import java.util.List;

public class PostDailyRecordActivity extends NuskinActivity implements View.OnClickListener {
    private static final String TAG = PostDailyRecordActivity.class.getSimpleName();

    private EditText mInputContent;
    private AddPhotoAdapter mAdapter;
    private LoadingDialog mLoadingDialog;
    private TopBar mTopBar;
    private MultipleSelectPhotoUtils mSelectPhotoUtils;
    private TipEditText mShareRange;
    private UploadMultiImages mUploadImages;
    /**
     * Request code for the share range screen; it has to stay apart from the photo codes 1 and 2
     * handled in onActivityResult.
     */
    private static final int REQUEST_CODE_RANGE = 10;
    /**
     * Current sharing choice, created with defaults by onClick, onActivityResult or getParam,
     * whichever needs it first.
     */
    private RangeResult mRangeResult;
    private ListSelectGroupAdapter mGroupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_daily_record);
        mSelectPhotoUtils = new MultipleSelectPhotoUtils(this);
        // mAdapter is created in initViews, so that must already have run by this point or this
        // call fails.
        mAdapter.setSelectPhotoUtil(mSelectPhotoUtils);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);
        mInputContent = (EditText) findViewById(R.id.content);
        mAdapter = new AddPhotoAdapter(this);
        GridView photoList = (GridView) findViewById(R.id.photos);
        photoList.setAdapter(mAdapter);

        mShareRange = (TipEditText) findViewById(R.id.select_group);
        mShareRange.setInputText(R.string.public_range);
        mShareRange.setOnClickListener(this);

        mUploadImages = new UploadMultiImages(this);
        mUploadImages.setOnUploadListener(mUploadListener);

        mGroupAdapter = new ListSelectGroupAdapter(this);
        ListView list = (ListView) findViewById(R.id.list_select_group);
        list.setAdapter(mGroupAdapter);
    }

    @Override
    public void onRightClick(View v) {
        super.onRightClick(v);
        List<String> paths = mAdapter.getImages();
        if (!checkParams(paths)) {
            Log.i(TAG, " param is not Effective");
            return;
        }
        // Removing the listener keeps a second tap from sending the record twice; the upload
        // failure and post error paths put it back.
        mTopBar.setOnTopBarListener(null);
        mLoadingDialog = LoadingDialog.show(this);

        // When there are photos, they are uploaded before the post, and postDailyRecord runs from
        // the upload listener once all of them succeed.
        if (paths != null && paths.size() != 0) {
            uploadPhotos(paths);
        } else {
            postDailyRecord();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK){
            Log.i(TAG, "result code is error");
            return;
        }
        switch (requestCode) {
            // photo selection results (camera / album)
            case 1:
            case 2:
                mSelectPhotoUtils.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_CODE_RANGE:
                // The range screen returns a JSON string in the same shape it was given in
                // onClick.
                String json = data.getStringExtra("activity_result");
                Log.i(TAG, Utils.plusString(" onActivityResult result = ", json));
                mRangeResult = JSON.parseObject(json, RangeResult.class);
                // A null parse falls back to a default RangeResult, so the lines below always have
                // an object to read.
                if(mRangeResult == null){
                    mRangeResult = new RangeResult();
                }
                mShareRange.setInputText(mRangeResult.rangeName);
                // Only range 2 carries a group list to show; any other range empties the list.
                if(mRangeResult.range == 2){
                    mGroupAdapter.setData(mRangeResult.getGroups());
                } else {
                    mGroupAdapter.clear();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSelectPhotoUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_group:
                if(mRangeResult == null){
                    mRangeResult = new RangeResult();
                }
                Intent intent = new Intent(this, SelectShareRangeActivity.class);
                // Passing the current choice lets the range screen start from what was picked
                // before.
                intent.putExtra("activity_result", JSON.toJSONString(mRangeResult));
                startActivityForResult(intent, REQUEST_CODE_RANGE);
                break;
            default:
                break;
        }
    }

    private UploadMultiImages.OnUploadListener mUploadListener = new UploadMultiImages.OnUploadListener() {
        @Override
        public void onComplete(MultiImage images) {
            // On partial failure the loading dialog is closed and the top bar re-enabled before
            // the user is asked, so cancelling the retry leaves the form usable.
            if (images.allSuccess()) {
                postDailyRecord();
            } else {
                LoadingDialog.dismiss(mLoadingDialog);
                mTopBar.setOnTopBarListener(PostDailyRecordActivity.this);
                final List<String> fails = images.fail;
                retry(fails);
            }
        }
    };

    private void postDailyRecord() {
        String param = getParam();
        // Uses a timeout of 30 * 1000L, that is 30000 milliseconds, for this post.
        NuskinHttp.post("NuskinHttp", this, Url.postDailyRecrod(), param, 30 * 1000L,
                new HttpCallBack(this) {
                    @Override
                    public boolean onError(String msg, int op, Exception e) {
                        LoadingDialog.dismiss(mLoadingDialog);
                        mTopBar.setOnTopBarListener(PostDailyRecordActivity.this);
                        return super.onError(msg, op, e);
                    }

                    @Override
                    public void onSuccess(String data) {
                        LoadingDialog.dismiss(mLoadingDialog);
                        // Only a successful post sets this stored flag to true; errors leave it
                        // unchanged.
                        saveBoolean("daily_record_need_refresh", true);
                        dialog(R.string.post_daily_record_success, true);
                    }
                });
    }

    private boolean checkParams(final List<String> paths) {
        // The text is trimmed, so whitespace alone counts as empty: "  " with no photos is
        // rejected, while "  " with one photo passes.
        String content = mInputContent.getText().toString().trim();
        boolean hasPhoto = paths != null && paths.size() > 0;
        if (TextUtils.isEmpty(content) && !hasPhoto) {
            dialog(R.string.please_input_content);
            return false;
        }
        return true;
    }

    private String getParam() {
        if(mRangeResult == null){
            mRangeResult = new RangeResult();
        }
        PostDailyRecordParamMaker maker = new PostDailyRecordParamMaker();
        maker.content = mInputContent.getText().toString().trim();
        maker.pics = mAdapter.getResult();
        maker.range = mRangeResult.getRange();
        // Group ids are sent only for range 2; other ranges get an empty list rather than null, so
        // the JSON holds an empty array.
        if(maker.range == 2){
            maker.groupIds = mRangeResult.getGroupids();
        } else {
            maker.groupIds = new ArrayList<>();
        }
        return JSON.toJSONString(maker);
    }

    private void uploadPhotos(final List<String> paths) {
        mUploadImages.execute(paths);
    }

    public void retry(final List<String> fails) {
        // The dialog cannot be cancelled by tapping outside, so the user must pick cancel or yes;
        // yes shows the loading dialog again and uploads only the failed paths.
        new BaseDialog.Builder(this).setMessage(R.string.upload_photos_fail_retry).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mLoadingDialog = LoadingDialog.show(PostDailyRecordActivity.this);
                uploadPhotos(fails);
            }
        }).setCancelable(false).create().show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(TAG, "onRestoreInstanceState");
    }
}
