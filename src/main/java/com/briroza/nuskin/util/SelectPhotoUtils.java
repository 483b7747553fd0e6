package com.briroza.nuskin.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.briroza.nuskin.R;

import java.util.List;

/**
 * Picks one picture from the camera or the album, optionally cropped to an aspect ratio, and
 * hands the saved file's path to the CallBack.
 */
public class SelectPhotoUtils extends PhotoPicker {

    public interface CallBack {
        void onResult(String filePath);
    }

    private CallBack mCallBack;
    private boolean mCrop;
    private int mAspectX;
    private int mAspectY;

    public SelectPhotoUtils(Activity activity) {
        super(activity);
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * @param crop    1 crops the picture to aspectX:aspectY, 0 keeps it whole
     */
    public void select(int crop, int aspectX, int aspectY) {
        mCrop = crop == 1;
        mAspectX = aspectX;
        mAspectY = aspectY;
        showChooser();
    }

    @Override
    protected Intent getAlbumIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    @Override
    protected void onPicked(List<Uri> uris) {
        if (uris.isEmpty()) {
            return;
        }
        String path = savePicture(uris.get(0), mCrop, mAspectX, mAspectY);
        if (path == null) {
            Toast.makeText(mActivity, R.string.select_photo_fail, Toast.LENGTH_SHORT).show();
        } else if (mCallBack != null) {
            mCallBack.onResult(path);
        }
    }
}
