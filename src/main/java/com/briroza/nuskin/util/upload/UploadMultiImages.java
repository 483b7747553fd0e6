/*
 * Uploads a batch of pictures in the background and reports which ones failed. execute copies the
 * paths and starts a task on the thread pool that uploads them in order through
 * UploadHeader.upload. The task collects every path whose result is empty, and on the main thread
 * passes them to the listener inside a MultiImage. An empty fail list means every upload
 * succeeded; the returned URLs are not passed on.
 */
package com.briroza.nuskin.util.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.briroza.nuskin.model.MultiImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads several local pictures one after the other (see UploadHeader) and reports the paths
 * that failed.
 */
public class UploadMultiImages {

    public interface OnUploadListener {
        void onComplete(MultiImage images);
    }

    private Context mContext;
    /**
     * Read only in onPostExecute, so a listener set after execute but before completion still
     * receives the result.
     */
    private OnUploadListener mOnUploadListener;

    public UploadMultiImages(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnUploadListener(OnUploadListener listener) {
        mOnUploadListener = listener;
    }

    public void execute(List<String> paths) {
        // A copy, so later changes of the caller's list don't touch the running upload.
        final List<String> todo = new ArrayList<String>(paths);
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> fails = new ArrayList<String>();
                // Uploads run one at a time, so the total time is the sum of all the uploads.
                for (String path : todo) {
                    // An empty result means failure. A path listed twice is uploaded twice and can
                    // appear twice in fails.
                    if (TextUtils.isEmpty(UploadHeader.upload(mContext, path))) {
                        fails.add(path);
                    }
                }
                return fails;
            }

            @Override
            protected void onPostExecute(List<String> fails) {
                // Without a listener the result is dropped.
                if (mOnUploadListener != null) {
                    MultiImage images = new MultiImage();
                    // An empty input list gives an empty fail list, the same as full success.
                    images.fail = fails;
                    mOnUploadListener.onComplete(images);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
