/*
 * Shows a bottom-anchored grid of share targets and hands the chosen one to ShareSDK. The caller
 * must call setShareListener and then init before the dialog is first shown. init builds each
 * Share with its ShareSDK platform, parameters and the listener, and creates the adapter. onCreate
 * later attaches that adapter and applies the cancel-button visibility that init chose. A tap on
 * types 1 to 5 first checks that the matching client app is installed, showing a toast and
 * stopping if it is not; otherwise the item's share is called.
 */
package com.briroza.nuskin.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.line.Line;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import com.bright.share.adapter.ShareAdapter;
import com.bright.share.modle.Share;
import com.briroza.common.widget.YToast;
import com.briroza.nuskin.R;
import com.briroza.nuskin.constant.Url;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ShareDialog";

    /**
     * Package names checked for share types 1 to 5 respectively, in declaration order.
     */
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";
    private static final String WHATS_APP_PACKAGE_NAME = "com.whatsapp";

    private PlatformActionListener mShareListener;

    private ShareAdapter mAdapter;

    /**
     * Set by init and applied in onCreate: visible for the Chinese target list, gone for the other
     * list.
     */
    private int mCancelVisibility;

    public ShareDialog(Context context) {
        super(context, R.style.ShareDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_share);

        GridView gridView = (GridView) findViewById(R.id.list);
        gridView.setOnItemClickListener(this);
        // The adapter exists here only if init was called before the first show; onCreate attaches
        // it once, so init belongs before that point.
        gridView.setAdapter(mAdapter);

        View cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        cancel.setVisibility(mCancelVisibility);
    }


    public void init(boolean chinese, String title, String content, String shareURI, String imagePath) {
        Log.i(TAG, "init: imageUrl = " + imagePath + " ,url = " + shareURI);

        List<Share> shares = new ArrayList<>();
        // The Chinese list has three targets and the other list has five. Adapter positions follow
        // the order of the add calls, and onItemClick looks items up by that position.
        if (chinese) {
            shares.add(getWechatShare(title, content, shareURI, imagePath));
            shares.add(getSinaShare(title, content, shareURI, imagePath));
            shares.add(getQZoneShare(title, content, shareURI, imagePath));

            mCancelVisibility = View.VISIBLE;
        } else {
            shares.add(getFaceBookShare(title, content, shareURI, imagePath));
            shares.add(getTwitterShare(title, content, shareURI, imagePath));
            shares.add(getWechatShare(title, content, shareURI, imagePath));
            shares.add(getLineShare(title, content, shareURI, imagePath));
            shares.add(getWhatsAppShare(title, content, shareURI, imagePath));
            mCancelVisibility = View.GONE;
        }

        // A fresh adapter is built on each call and filled with the list just assembled.
        mAdapter = new ShareAdapter(getContext());
        mAdapter.setData(shares);
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The window spans the full screen width and is anchored to the bottom edge; the settings
        // are applied after super.show(), once the window exists.
        params.width = getScreenSize()[0];
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }

    public int[] getScreenSize() {
        Resources resources = getContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button has this listener, so any click reaching this method closes the
        // dialog.
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Share share = mAdapter.getItem(position);

        // Types 1 to 5 each need an installed client app; when it is missing, a long toast is
        // shown and the share is skipped. Type 6, set on the Weibo, Facebook and Twitter items,
        // has no check.
        if (share.type == 1
                && !isAppInstalled(getContext(), WECHAT_PACKAGE_NAME)) {
            YToast.makeText(getContext(), R.string.wechat_client_inavailable, Toast.LENGTH_LONG).show();

            return;
        }

        if (share.type == 2
                && !isAppInstalled(getContext(), QQ_PACKAGE_NAME)) {
            YToast.makeText(getContext(), R.string.qq_client_inavailable, Toast.LENGTH_LONG).show();

            return;
        }

        if (share.type == 3
                && !isAppInstalled(getContext(), INSTAGRAM_PACKAGE_NAME)) {
            YToast.makeText(getContext(), R.string.instagram_client_inavailable, Toast.LENGTH_LONG).show();

            return;
        }

        if (share.type == 4
                && !isAppInstalled(getContext(), LINE_PACKAGE_NAME)) {
            YToast.makeText(getContext(), R.string.line_client_inavailable, Toast.LENGTH_LONG).show();

            return;
        }

        if (share.type == 5
                && !isAppInstalled(getContext(), WHATS_APP_PACKAGE_NAME)) {
            YToast.makeText(getContext(), R.string.whatsapp_client_inavailable, Toast.LENGTH_LONG).show();

            return;
        }

        // Sharing is delegated to the Share item, which holds the platform and parameters set by
        // the builders; the dialog stays open afterwards.
        share.share();
    }

    private Share getWechatShare(String title, String content, String shareURI, String imagePath) {
        // The image comes from Url.sharePicURL() rather than imagePath, and content is used as the
        // title.
        String url = Url.sharePicURL();

        Platform.ShareParams sp = new WechatMoments.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(content);
        sp.setTitleUrl(shareURI);
        sp.setUrl(shareURI);
        sp.setImageUrl(url);

        // The listener field is read now, when the item is built, so setShareListener has to run
        // before init for it to take effect.
        Platform platform = ShareSDK.getPlatform(WechatMoments.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.ic_wechat_moments, R.string.wechat_moments);
        // Type 1 makes onItemClick require the WeChat client before sharing.
        share.type = 1;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    private Share getSinaShare(String title, String content, String shareURI, String imagePath) {
        SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        // The link is appended to the text after a space: content "Hello" and link "u" give "Hello
        // u".
        String text = plusString(content, " ", shareURI);
        sp.setText(text);
        sp.setImageUrl(imagePath);

        Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.icon_sinaweibo, R.string.sina_weibo);
        share.type = 6;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    private Share getQZoneShare(String title, String content, String shareURI, String imagePath) {
        Platform.ShareParams sp = new QZone.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setTitleUrl(shareURI);
        sp.setText(content);
        sp.setUrl(shareURI);
        sp.setImageUrl(imagePath);

        Platform platform = ShareSDK.getPlatform(QZone.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.ic_qzone, R.string.qzone);
        // Type 2 ties this item to the QQ client check in onItemClick.
        share.type = 2;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    private Share getFaceBookShare(String title, String content, String shareURI, String imagePath) {
        Platform.ShareParams sp = new Facebook.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        // As in the other builders that follow, the link is set as both the title URL and the URL,
        // and it is also appended to the text.
        sp.setTitleUrl(shareURI);
        String text = plusString(content, " ", shareURI);
        sp.setText(text);
        sp.setUrl(shareURI);
        sp.setImageUrl(imagePath);

        Platform platform = ShareSDK.getPlatform(Facebook.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.ic_facebook, R.string.facebook);
        // Type 6 means no client check is made before sharing.
        share.type = 6;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    private Share getTwitterShare(String title, String content, String shareURI, String imagePath) {
        Platform.ShareParams sp = new Twitter.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setTitleUrl(shareURI);
        String text = plusString(content, " ", shareURI);
        sp.setText(text);
        sp.setUrl(shareURI);
        sp.setImageUrl(imagePath);

        Platform platform = ShareSDK.getPlatform(Twitter.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.ic_twitter, R.string.twitter);
        share.type = 6;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    private Share getLineShare(String title, String content, String shareURI, String imagePath) {
        // Uses the base ShareParams class, while the platform fetched below is Line.
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setTitleUrl(shareURI);
        String text = plusString(content, " ", shareURI);
        sp.setText(text);
        sp.setUrl(shareURI);
        sp.setImageUrl(imagePath);

        Platform platform = ShareSDK.getPlatform(Line.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.ic_line, R.string.line);
        // Type 4 ties this item to the Line client check.
        share.type = 4;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    private Share getWhatsAppShare(String title, String content, String shareURI, String imagePath) {
        Platform.ShareParams sp = new WhatsApp.ShareParams();
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setTitle(title);
        sp.setTitleUrl(shareURI);
        String text = plusString(content, " ", shareURI);
        sp.setText(text);
        sp.setUrl(shareURI);
        sp.setImageUrl(imagePath);

        Platform platform = ShareSDK.getPlatform(WhatsApp.NAME);
        platform.setPlatformActionListener(mShareListener);

        Share share = new Share(R.drawable.ic_whatsapp, R.string.whatsapp);
        // Type 5 ties this item to the WhatsApp client check.
        share.type = 5;
        share.setParams(sp);
        share.setPlatform(platform);

        return share;
    }

    public void setShareListener(PlatformActionListener shareListener) {
        mShareListener = shareListener;
    }

    /**
     * Joins the arguments in order, skipping any whose String.valueOf is empty. For example, ("",
     * " ", "u") gives " u", so an empty content still leaves a leading space.
     */
    public String plusString(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object object : objects) {
            if (TextUtils.isEmpty(String.valueOf(object))) continue;
            sb.append(object);
        }
        return sb.toString();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false; any other exception propagates to the caller.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
