/*
 * Adds multi-picture selection on top of PhotoPicker. select stores the limit and opens the
 * camera/album chooser. When the host activity forwards the result, PhotoPicker calls onPicked
 * with the picked URIs. onPicked trims them to the limit, saves each one uncropped through
 * savePicture, and passes the paths that were saved to the CallBack.
 */
package com.briroza.nuskin.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.briroza.nuskin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to a given number of pictures (one photo from the camera, or several from the album)
 * and hands the saved files' paths to the CallBack.
 */
public class MultipleSelectPhotoUtils extends PhotoPicker {

    public interface CallBack {
        void onResult(List<String> photoList);
    }

    private CallBack mCallBack;
    /**
     * Set by select. It is read both when the album intent is built and when the picked list is
     * trimmed, so select must run before any result arrives.
     */
    private int mMaxCount;

    public MultipleSelectPhotoUtils(Activity activity) {
        super(activity);
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public void select(int maxCount) {
        mMaxCount = maxCount;
        showChooser();
    }

    @Override
    protected Intent getAlbumIntent() {
        // Multiple selection is only requested when more than one picture is allowed. The album
        // app may ignore the extra, which is why onPicked still trims.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxCount > 1);
    }

    @Override
    protected void onPicked(List<Uri> uris) {
        // Example: a limit of 3 with 5 pictures picked shows the toast and keeps the first 3.
        if (uris.size() > mMaxCount) {
            Toast.makeText(mActivity, mActivity.getString(R.string.select_photo_max_count, mMaxCount), Toast.LENGTH_SHORT).show();
            uris = uris.subList(0, mMaxCount);
        }
        List<String> paths = new ArrayList<String>();
        for (Uri uri : uris) {
            // No crop and aspect 0, so the picture is only decoded upright, scaled down and saved.
            String path = savePicture(uri, false, 0, 0);
            if (path != null) {
                paths.add(path);
            }
        }
        // Compared against the trimmed list. If some pictures could not be saved, the toast
        // appears, but the ones that were saved still reach the callback.
        if (paths.size() < uris.size()) {
            Toast.makeText(mActivity, R.string.select_photo_fail, Toast.LENGTH_SHORT).show();
        }
        // When nothing was saved, or the list was empty, the callback is not called.
        if (!paths.isEmpty() && mCallBack != null) {
            mCallBack.onResult(paths);
        }
    }
}
