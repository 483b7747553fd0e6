/*
 * Downloads files by URL with OkHttp, tracks each URL's state in a concurrent map, and launches
 * the system installer on a downloaded APK. A URL moves from DOWNLOAD_READY (never requested) to
 * DOWNLOADING, then to DOWNLOAD_ERROR or DOWNLOAD_SUCCESS. On success the file is kept in a second
 * map. One listener set through setCallBack receives progress and results for whichever download
 * reports.
 */
package com.briroza.nuskin.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.common.utils.http.okhttp.callback.FileCallBack;
import com.briroza.nuskin.R;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    private static DownloadManager sInstance;

    /**
     * States run from 1 to 4 in the order ready, downloading, error, success.
     */
    public static final int DOWNLOAD_READY = 1;
    public static final int DOWNLOADING = DOWNLOAD_READY + 1;
    public static final int DOWNLOAD_ERROR = DOWNLOAD_READY + 2;
    public static final int DOWNLOAD_SUCCESS = DOWNLOAD_READY + 3;

    /**
     * Both maps are keyed by URL and written from download callbacks; a file entry appears only
     * after a success.
     */
    private Map<String, Integer> mDownloadUrls = new ConcurrentHashMap<>();
    private Map<String, File> mDownloadFiles = new ConcurrentHashMap<>();

    private Context mContext;

    /**
     * A single shared listener: setting a new one replaces the old one even for downloads already
     * running, and null silences them.
     */
    private OnCallBack mCallBack;

    private DownloadManager(Context context) {
        mContext = context;
    }

    public static DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public int getDownloadState(String url) {
        if (!mDownloadUrls.containsKey(url)) {
            return DOWNLOAD_READY;
        }
        return mDownloadUrls.get(url);
    }

    public File getDownloadFile(String url) {
        // Returns null for an unknown URL, and for a known one until a download of it has
        // succeeded.
        if (!mDownloadUrls.containsKey(url)) {
            return null;
        }
        return mDownloadFiles.get(url);
    }

    public void download(final String url) {
        Log.i(TAG, "download: url = " + url);
        // A URL already in progress is ignored; a URL in the error or success state is downloaded
        // again.
        if (mDownloadUrls.containsKey(url) && mDownloadUrls.get(url) == DOWNLOADING) {
            Log.i(TAG, "download: this is downloading");
            return;
        }

        mDownloadUrls.put(url, DOWNLOADING);
        // Each timeout is 15 * 60 * 1000 = 900 000 ms, or fifteen minutes. Every URL is saved as
        // nuskin.apk in the app's external downloads directory.
        OkHttpUtils
                .get()
                .url(url)
                .build()
                .connTimeOut(15 * 60 * 1000)
                .writeTimeOut(15 * 60 * 1000)
                .readTimeOut(15 * 60 * 1000)
                .execute(new FileCallBack(mContext.getExternalFilesDir(Environment
                        .DIRECTORY_DOWNLOADS).getAbsolutePath(), "nuskin.apk") {

                    @Override
                    public void inProgress(float progress, long total) {
                        super.inProgress(progress, total);
                        Log.i(TAG, "inProgress: progress = " + progress);
                        if (mCallBack != null) {
                            mCallBack.onProgress(progress, total);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        mDownloadUrls.put(url, DOWNLOAD_ERROR);
                        if (mCallBack != null) {
                            mCallBack.onFail(e);
                        }
                    }

                    @Override
                    public void onResponse(File file) {
                        mDownloadUrls.put(url, DOWNLOAD_SUCCESS);
                        mDownloadFiles.put(url, file);
                        Log.i(TAG, "onResponse: file = " + file.getAbsolutePath());
                        if (mCallBack != null) {
                            mCallBack.onSuccess(file);
                        }
                    }
                });
    }

    public void installApp(File file) {
        if (file == null || !file.exists()) {
            Toast.makeText(mContext, R.string.no_exits, Toast.LENGTH_SHORT).show();
            Log.i(TAG, "installApp:  file not exist");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed because mContext is the application context, which is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }

    public void setCallBack(OnCallBack callBack) {
        mCallBack = callBack;
    }

    public interface OnCallBack {
        void onFail(Exception exception);

        void onProgress(float progress, long total);

        void onSuccess(File file);
    }

}
