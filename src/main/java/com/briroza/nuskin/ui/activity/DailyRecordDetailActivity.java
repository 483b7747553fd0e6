/*
 * Shows one daily record with its paged comments, and lets the viewer like it, comment, reply,
 * share, report, or delete their own record or comments. Intent extras fill the ids and flags,
 * initViews binds the widgets, and onCreate then fetches the detail through getDetail. Each server
 * call goes through NuskinHttp.post with a HttpCallBack whose onSuccess updates mAdapter, mFavView
 * or mListView. The page counter kept inside mAdapter is reset by getDetail and advanced by each
 * successful detail or comment load, so later pages follow the first. The current like state
 * travels back to the caller in onBackPressed.
 */
package com.briroza.nuskin.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.briroza.common.utils.Utils;
import com.briroza.common.widget.ImageTextView;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.manager.ShareManager;
import com.briroza.nuskin.model.Comment;
import com.briroza.nuskin.model.CommentMaker;
import com.briroza.nuskin.model.DailyRecordDetailMaker;
import com.briroza.nuskin.model.User;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.ui.adapter.DailyRecordDetailAdapter;
import com.briroza.nuskin.ui.widget.CommentEdit;
import com.briroza.nuskin.ui.widget.dialog.ReportDialog;
import com.briroza.nuskin.ui.widget.xlistview.XListView;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyRecordDetailActivity extends NuskinActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String KEY_COMMENT = "key_comment";
    public static final String KEY_HEADER_CLICKABLE = "key_header_clickable";

    /**
     * Character limit for the record text quoted in share content; longer text is cut to this
     * length and gets a dots suffix.
     */
    public static final int MAX_LENGTH = 20;
    private static final String TAG = DailyRecordDetailActivity.class.getSimpleName();

    private TopBar mTopBar;
    private XListView mListView;
    private DailyRecordDetailAdapter mAdapter;
    private CommentEdit mInputComment;
    private ImageTextView mFavView;
    /**
     * Like state; it starts from the "isPraise" extra, is overwritten by each detail response, and
     * is returned as the result on back.
     */
    private boolean isFav;
    /**
     * isComment opens the comment input at once on start; isHeaderClickable defaults to true when
     * the extra is missing and is passed on to the adapter.
     */
    private boolean isComment, isHeaderClickable;

    /**
     * mAuthId is the record author's id from the intent, and mUserId is the signed-in user's id;
     * matching ids mean the viewer owns the record.
     */
    private String mAuthId;
    private String mUserId;
    private String mDailyRecordId;
    /**
     * First image of the record from the latest detail response; when it is non-empty, sharing
     * first shows a picture tip.
     */
    private String mShareImage;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_record_detail);

        ShareManager.initPlatformDevInfo(this);
        // Relies on initNecessaryData and initViews having run before this point, because
        // mFavView, mAdapter, mTopBar and the intent fields are only set there.
        mFavView.setSelected(isFav);
        mAdapter.setParamKey(mDailyRecordId);
        mUserId = getNuskinApplication().getCurrentUser().id;
        // Only the author sees the top bar's right action, which onRightClick turns into a delete
        // confirmation.
        boolean isMyDailyRecord = TextUtils.equals(mUserId, mAuthId);
        mTopBar.setRightVisibility(isMyDailyRecord ? View.VISIBLE : View.GONE);
        mAdapter.isMyDailyRecord(isMyDailyRecord);
        mAdapter.isHeaderClickable(this.isHeaderClickable);
        getDetail();

        if (this.isComment)
            showCommentInput();

    }

    @Override
    protected void initNecessaryData() {
        super.initNecessaryData();
        Intent intent = getIntent();
        mDailyRecordId = intent.getStringExtra("journalId");
        mAuthId = intent.getStringExtra("userId");
        isFav = intent.getBooleanExtra("isPraise", false);
        isComment = intent.getBooleanExtra(KEY_COMMENT, false);
        isHeaderClickable = intent.getBooleanExtra(KEY_HEADER_CLICKABLE, true);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTopBar = (TopBar) findViewById(R.id.top_bar);
        mTopBar.setOnTopBarListener(this);

        mAdapter = new DailyRecordDetailAdapter(this);
        mListView = (XListView) findViewById(R.id.list);
        mListView.setOnScrollListener(mScrollListener);
        mListView.setXListViewListener(mListListener);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        mInputComment = (CommentEdit) findViewById(R.id.input_comment);
        mInputComment.setCallBack(mCommentCallBack);

        mFavView = (ImageTextView) findViewById(R.id.fav);
        mFavView.setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.report).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Skips the header views plus one more row, so with one header view, position 2 maps to
        // comment 0 and positions 0 and 1 are rejected.
        int positionReal = position - mListView.getHeaderViewsCount() - 1;
        if (positionReal < 0) {
            Log.i(TAG, "positon error ");
            return;
        }

        // While the input is open, a tap does not retarget it, so a half-written comment keeps its
        // type and reply id.
        if (mInputComment.isVisible()) {
            Log.i(TAG, "mInputComment already visiable ,just return");
            return;
        }

        final Comment comment = mAdapter.getItem(positionReal);
        // Tapping your own comment offers deletion instead of a reply.
        if (TextUtils.equals(comment.uerId, mUserId)) {
            showDeleteCommentDialog(comment);
            return;
        }

        String hint = getString(R.string.reply_comment, comment.username);
        mInputComment.clear();
        mInputComment.setHint(hint);
        // 1: reply to a comment
        mInputComment.setType(1);
        mInputComment.setReplyCommentId(comment.id);
        mInputComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fav:
                // Removes the listener so repeat taps cannot send a second like request; both
                // callbacks of favDailyRecord and cancelFavDailyRecord reattach it.
                mFavView.setOnClickListener(null);
                // The view's selected state, not isFav, decides whether this tap likes or unlikes.
                if (mFavView.isSelected()) {
                    cancelFavDailyRecord();
                } else
                    favDailyRecord();
                break;
            case R.id.comment:
                showCommentInput();
                break;
            case R.id.share:
                User user = getNuskinApplication().getCurrentUser();
                ShareManager shareManager = ShareManager.getInstance(this);
                if (!TextUtils.isEmpty(mShareImage))
                    toast(R.string.tip_share_picture);
                // Shares even when no image is known; mShareImage may then be null or empty.
                shareManager.shareDailyRecord(this, user.id, mDailyRecordId, getShareContent(),mShareImage);
                break;
            case R.id.report:
                new ReportDialog(this, mDailyRecordId).show();
                break;
            default:
        }
    }

    @Override
    public void onRightClick(View view) {
        super.onRightClick(view);

        // Only reachable for the author, since the right action is hidden otherwise; confirming
        // runs delete.
        new BaseDialog.Builder(this)
                .setMessage(R.string.delete_daily_record_ensure)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
    }

    public void getDetail() {
        // param is assigned before any put, so it is non-null at toString even if a put throws.
        JSONObject param = null;

        try {
            param = new JSONObject();
            param.put("journalId", mDailyRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resets the page counter so a full reload starts again from the first page; onSuccess
        // advances it once.
        mAdapter.resetPagerNumber();
        NuskinHttp.post(this, Url.getDailyRecordDetail(), param.toString(), new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int code, Exception exception) {
                mListView.stopRefresh();
                mListView.stopLoadMore();
                // Error code 2 is handled here by showing the server message through dialog;
                // returning true without calling the base handler means it does not also report
                // the error.
                if (code == 2) {
                    DailyRecordDetailActivity.this.dialog(msg, true);
                    return true;
                } else
                    return super.onError(msg, code, exception);
            }

            @Override
            public void onSuccess(String response) {
                DailyRecordDetailMaker maker = JSON.parseObject(response, DailyRecordDetailMaker.class);
                mAdapter.plusPagerNumber();
                mAdapter.setDailyRecordDetailMaker(maker);
                // The server's like state replaces any local toggle made by favDailyRecord or
                // cancelFavDailyRecord.
                isFav = maker.jornal.isPraiseforBoolean();
                mFavView.setSelected(isFav);
                mListView.stopRefresh();
                mListView.stopLoadMore();
                mShareImage = maker.getFirstMediumImags();
                // Pull-to-load stays enabled only while the response says more comment pages
                // remain.
                if (maker.isLastPage()) {
                    mListView.setPullLoadEnable(false);
                } else {
                    mListView.setPullLoadEnable(true);
                }
            }
        });
    }

    private String getShareContent() {
        // Takes the record text from the adapter, so it reflects the last detail response.
        String firstContent = mAdapter.getDailyRecord().content;
        if (TextUtils.isEmpty(firstContent)) {
            // With no record text, the current user's name plus a fixed phrase is shared instead;
            // for text of 25 characters, the first 20 are kept and the dots string is appended.
            firstContent = getNuskinApplication().getCurrentUser().username + getString(R.string.str_share_daily_record_content);
        } else {
            if (firstContent.length() > MAX_LENGTH)
                firstContent = firstContent.substring(0, MAX_LENGTH) + getString(R.string.str_share_dots);
        }
        // Joins four parts in order: a fixed lead-in, the app name, a second fixed part and the
        // record text.
        return Utils.plusString(new String[]{getString(R.string.str_share_unit1), getAppName(), getString(R.string.str_share_unit2), firstContent});
    }

    private XListView.IXListViewListener mListListener = new XListView.IXListViewListener() {

        @Override
        public void onRefresh() {
            // Turns off the adapter's loading-more state before the full reload; getDetail resets
            // the page counter again itself.
            mAdapter.setLoadingMoreState(false);
            mAdapter.resetPagerNumber();
            getDetail();
        }

        @Override
        public void onLoadMore() {
            // The adapter builds the request body, which is expected to carry the page counter
            // advanced by earlier successes.
            mAdapter.setLoadingMoreState(true);
            String param = mAdapter.getParam();
            NuskinHttp.post(DailyRecordDetailActivity.this, Url.getDailyRecordComments(), param, new HttpCallBack(DailyRecordDetailActivity.this) {
                @Override
                public boolean onError(String msg, int code, Exception exception) {
                    mListView.stopLoadMore();
                    if (code == 2) {
                        DailyRecordDetailActivity.this.dialog(msg, true);
                        return true;
                    } else
                        return super.onError(msg, code, exception);
                }

                @Override
                public void onSuccess(String response) {
                    CommentMaker maker = JSON.parseObject(response, CommentMaker.class);
                    mAdapter.plusPagerNumber();
                    // Appends this page's comments to those already shown, then advances the
                    // counter so the next load asks for the following page.
                    mAdapter.plusData(maker.list);
                    if (maker.lastPage) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                }
            });
        }
    };

    private AbsListView.OnScrollListener mScrollListener = new XListView.OnXScrollListener() {

        @Override
        public void onXScrolling(View view) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any change in scroll state closes the comment input without clearing its text.
            if (mInputComment.isVisible()) {
                mInputComment.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private void showCommentInput() {
        // Resets the input from a possible reply: type 0 and an empty reply id address the record
        // itself.
        mInputComment.setHint("");
        // 0: comment on the daily record itself
        mInputComment.setType(0);
        mInputComment.setReplyCommentId("");
        mInputComment.setVisibility(View.VISIBLE);
    }

    private void comment(String content) {
        JSONObject param = null;

        try {
            param = new JSONObject();
            param.put("journalId", mDailyRecordId);
            // Type and reply id come from whatever the input was last set to, by showCommentInput
            // or by a comment tap.
            param.put("type", mInputComment.getType());
            param.put("commentId", mInputComment.getReplyCommentId());
            param.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(this, Url.commentDailyRecord(), param.toString(), new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int code, Exception exception) {
                if (code == 2) {
                    DailyRecordDetailActivity.this.dialog(msg, true);
                    return true;
                } else
                    return super.onError(msg, code, exception);
            }

            @Override
            public void onSuccess(String response) {
                // After a successful post, the input is closed and cleared, and the whole detail
                // is reloaded so the new comment appears from the server's list.
                mInputComment.setVisibility(View.GONE);
                mInputComment.clear();
                getDetail();
            }
        });
    }

    private CommentEdit.CallBack mCommentCallBack = new CommentEdit.CallBack() {

        @Override
        public void onSend(String commentString) {
            comment(commentString);
        }

        @Override
        public void onCancel() {

        }
    };

    public void showDeleteCommentDialog(final Comment comment) {
        // Bottom sheet with vertical buttons; only the positive button acts, by calling
        // deleteComment.
        new BaseDialog.Builder(this, R.style.Dialog_VerticalButton)
                .isShowFromBottom(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_comment, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(comment);
                    }
                }).create().show();

    }

    public void deleteComment(final Comment bean) {
        NuskinHttp.post(DailyRecordDetailActivity.this,
                Utils.plusString(new String[]{Url.deleteComment(), "?commentId=", bean.id}), "", new HttpCallBack(this) {
                    @Override
                    public boolean onError(String msg, int code, Exception exception) {
                        if (code == 2) {
                            DailyRecordDetailActivity.this.dialog(msg, true);
                            return true;
                        } else
                            return super.onError(msg, code, exception);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Removes the comment locally without reloading the detail.
                        mAdapter.removeComment(bean);
                    }
                });
    }

    public void delete() {
        JSONObject param = null;

        try {
            param = new JSONObject();
            param.put("journalId", mDailyRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(this, Url.deleteDailyRecord(), param.toString(), new HttpCallBack(this) {
            @Override
            public boolean onError(String msg, int code, Exception exception) {
                // The failure dialog appears only when the base handler reports it did not handle
                // the error; returning true means the error always counts as handled here.
                if (!super.onError(msg, code, exception)) {
                    DailyRecordDetailActivity.this.dialog(R.string.delete_daily_record_fail);
                }
                return true;
            }

            @Override
            public void onSuccess(String response) {
                // The success message is shown through dialog with the flag set to true, the same
                // call the code-2 error paths use.
                DailyRecordDetailActivity.this.dialog(R.string.delete_daily_record_success, true);
            }
        });
    }

    /**
     * Builds the body shared by like and unlike: only the record id.
     */
    private String getFavParam() {
        JSONObject param = null;
        try {
            param = new JSONObject();
            param.put("journalId", mDailyRecordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param.toString();
    }

    public void favDailyRecord() {
        NuskinHttp.post(this, Url.favDailyRecord(), getFavParam(), new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int code, Exception exception) {
                mFavView.setOnClickListener(DailyRecordDetailActivity.this);
                if (code == 2) {
                    DailyRecordDetailActivity.this.dialog(msg, true);
                    return true;
                } else
                    return super.onError(msg, code, exception);
            }

            @Override
            public void onSuccess(String response) {
                getDetail();
                // getDetail is asynchronous, so the local toggle shows at once. When the detail
                // arrives, the server's praise state overwrites isFav and mFavView's selection.
                isFav = !isFav;
                mFavView.setSelected(isFav);
                mFavView.setOnClickListener(DailyRecordDetailActivity.this);
            }
        });
    }

    public void cancelFavDailyRecord() {
        NuskinHttp.post(this, Url.cancelFavDailyRecord(), getFavParam(), new HttpCallBack(this) {

            @Override
            public boolean onError(String msg, int code, Exception exception) {
                mFavView.setOnClickListener(DailyRecordDetailActivity.this);
                if (code == 2) {
                    DailyRecordDetailActivity.this.dialog(msg, true);
                    return true;
                } else
                    return super.onError(msg, code, exception);
            }

            @Override
            public void onSuccess(String response) {
                getDetail();
                // Same local toggle as in favDailyRecord; the reload started just above later
                // replaces it with the server's state.
                isFav = !isFav;
                mFavView.setSelected(isFav);
                mFavView.setOnClickListener(DailyRecordDetailActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Sends the like state back under the same key this screen reads from its own intent, so
        // the caller can update its row.
        intent.putExtra("isPraise", isFav);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void getReportCate() {
        // The report categories are requested only when no cached copy is stored under this key.
        String savedReportCateCache = mSharedPreferences.getString("key_report_cate_cache", null);
        if (!TextUtils.isEmpty(savedReportCateCache)){
            Log.i(TAG,"getReportCate: already have cache not need reget");
            return;
        }

        
        NuskinHttp.get(this, Url.getReportCate(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String response) {
                // Stores the raw response string as the cache, so later calls return early.
                DailyRecordDetailActivity.this.saveString("key_report_cate_cache",response);
            }
        });
    }

}
