package com.bright.share.modle;

import cn.sharesdk.framework.Platform;

/**
 * One share target of the share dialog: its icon and label, and the platform with the
 * content it sends.
 */
public class Share {

    /**
     * Which client app the target needs (set by the dialog that builds it).
     */
    public int type;

    private int mIconRes;
    private int mLabelRes;
    private Platform mPlatform;
    private Platform.ShareParams mParams;

    public Share(int iconRes, int labelRes) {
        mIconRes = iconRes;
        mLabelRes = labelRes;
    }

    public int getIconRes() {
        return mIconRes;
    }

    public int getLabelRes() {
        return mLabelRes;
    }

    public void setParams(Platform.ShareParams params) {
        mParams = params;
    }

    public void setPlatform(Platform platform) {
        mPlatform = platform;
    }

    /**
     * Sends the content through the platform; the result goes to the platform's listener.
     */
    public void share() {
        mPlatform.share(mParams);
    }
}
