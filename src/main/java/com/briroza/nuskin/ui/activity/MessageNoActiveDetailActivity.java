/*
 * Shows one inactive-product message, looked up by the id extra that the list screen sets.
 * onCreate posts the id, the response is parsed into info, and bindData2Views fills the head
 * image, name, time and content.
 */
package com.briroza.nuskin.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.briroza.common.utils.glide.transform.GlideCircleTransform;
import com.briroza.common.widget.TopBar;
import com.briroza.common.widget.loading.LoadingDialog;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;
import com.briroza.nuskin.model.MessageNoActiveDetail;
import com.briroza.nuskin.ui.activity.base.NuskinActivity;
import com.briroza.nuskin.util.HelpUtils;
import com.briroza.nuskin.util.http.HttpCallBack;
import com.briroza.nuskin.util.http.NuskinHttp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc: 未激活消息详情
 */
public class MessageNoActiveDetailActivity extends NuskinActivity {
    private LoadingDialog mLoadingDialog;
    /**
     * Stays null until a response parses; bindData2Views does nothing while it is null.
     */
    private MessageNoActiveDetail info = null;
    private ImageView ivHead;
    private TextView tvName;
    private TextView tvTime;
    private TextView tvContent;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_no_active_detail);
        this.id = getIntent().getStringExtra(MessageNoActiveActivity.ID);
        getMessageDetail();
    }

    /**
     * Sends {"id": id} as the body. On failure the base handler runs first and the loader is
     * dismissed after it; the override returns true either way.
     */
    private void getMessageDetail() {
        mLoadingDialog = LoadingDialog.show(this);

        JSONObject obj = new JSONObject();

        try {
            obj.put(MessageNoActiveActivity.ID, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NuskinHttp.post(this, Url.getNoActiveResultById(), obj.toString(), new HttpCallBack(this) {
            @Override
            public void onSuccess(String response) {
                LoadingDialog.dismiss(mLoadingDialog);
                info = JSON.parseObject(response, MessageNoActiveDetail.class);
                bindData2Views();
            }
            @Override
            public boolean onError(String response, int errorCode, Exception e) {
                super.onError(response, errorCode, e);
                LoadingDialog.dismiss(mLoadingDialog);
                return true;
            }

        });
    }

    /**
     * A text view is set only when its value is non-empty, otherwise it keeps its layout text. The
     * head picture is loaded as a circle, with a placeholder shown while it loads.
     */
    private void bindData2Views() {
        if (info != null) {
            Glide.with(this)
                    .load(info.getHeadPic())
                    .transform(new GlideCircleTransform(this))
                    .placeholder(R.drawable.about)
                    .into(ivHead);
            if (!TextUtils.isEmpty(info.getUsername())) {
                tvName.setText(info.getUsername());
            }
            if (!TextUtils.isEmpty(info.getUseProdDate())) {
                // The product use date goes through HelpUtils.long2Date and is placed into the
                // time format string.
                tvTime.setText(String.format(getString(R.string.str_message_center_no_active_detail_time), HelpUtils.long2Date(info.getUseProdDate())));
            }
            if (!TextUtils.isEmpty(info.getContent())) {
                tvContent.setText(info.getContent());
            }

        }
    }

    /**
     * Looks up the head, name, time and content views that bindData2Views fills.
     */
    @Override
    protected void initViews() {
        super.initViews();
        TopBar topBar = (TopBar) findViewById(R.id.top_bar);
        topBar.setOnTopBarListener(this);
        ivHead = (ImageView) findViewById(R.id.iv_head);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvContent = (TextView) findViewById(R.id.tv_content);


    }
}
