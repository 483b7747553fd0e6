// Stand-in for ShareSDK 2.x's cn.sharesdk.framework.Platform: one social platform. share() records
// the share on the platform (getShares, for tests) and answers the PlatformActionListener on the
// main thread, as the SDK does once the platform has accepted the share.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private PlatformActionListener mListener;
    private final List<ShareParams> mShares = new ArrayList<ShareParams>();

    public static class ShareParams {
        private int mShareType;
        private String mTitle;
        private String mTitleUrl;
        private String mUrl;
        private String mText;
        private String mImageUrl;

        public void setShareType(int type) {
            mShareType = type;
        }

        public int getShareType() {
            return mShareType;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitleUrl(String titleUrl) {
            mTitleUrl = titleUrl;
        }

        public String getTitleUrl() {
            return mTitleUrl;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        public void setImageUrl(String imageUrl) {
            mImageUrl = imageUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }
    }

    public abstract String getName();

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * A web page share needs a link, as its URL or (for platforms without a URL field, like Weibo)
     * in its text; without one the listener hears onError.
     */
    public void share(final ShareParams params) {
        final PlatformActionListener listener = mListener;
        final boolean valid = params != null && (params.getShareType() != SHARE_WEBPAGE || params.getUrl() != null
                || (params.getText() != null && params.getText().contains("://")));
        if (valid) {
            synchronized (mShares) {
                mShares.add(params);
            }
            Log.i("ShareSDK", getName() + " shared " + params.getTitle() + " " + params.getUrl());
        }
        if (listener == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                } else {
                    listener.onError(Platform.this, ACTION_SHARE,
                            new IllegalArgumentException("nothing to share"));
                }
            }
        });
    }

    /** The shares this platform has accepted, oldest first (for tests). */
    public List<ShareParams> getShares() {
        synchronized (mShares) {
            return new ArrayList<ShareParams>(mShares);
        }
    }
}
