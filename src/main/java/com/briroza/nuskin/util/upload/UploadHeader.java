/*
 * Uploads a single picture to the server. The static upload does the blocking work and returns ""
 * on every failure. It runs on a background thread, either from this task's doInBackground with
 * the first path or from UploadMultiImages. Every call shares one lazily built OkHttpClient and
 * the same NuskinHttp.headers as the other requests.
 */
package com.briroza.nuskin.util.upload;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.briroza.nuskin.database.DatabaseHelper;
import com.briroza.nuskin.model.Blob;
import com.briroza.nuskin.util.http.NuskinHttp;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one local picture as a multipart POST (part "file", named after the file) to the
 * upload URL of the login's "global" Blob. The result is the picture's URL from the reply's
 * data, or "" when the upload failed.
 */
public class UploadHeader extends AsyncTask<String, Void, String> {

    private static final String TAG = "UploadHeader";

    /**
     * Built on first use by getClient and then reused by every upload.
     */
    private static OkHttpClient sClient;

    private Context mContext;

    public UploadHeader(Context context) {
        // The application context is kept, so a running upload holds no activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... paths) {
        // Only the first path is uploaded; any further arguments are ignored.
        return upload(mContext, paths[0]);
    }

    @Override
    protected void onPostExecute(String url) {
        // The result is only logged; this task notifies no caller.
        Log.i(TAG, "onPostExecute: url = " + url);
    }

    static String upload(Context context, String path) {
        Blob blob = DatabaseHelper.getInstance(context).getBlob();
        File file = new File(path);
        // Returns "" before any network use when there is no Blob, no upload URL, or the path is
        // not a regular file.
        if (blob == null || TextUtils.isEmpty(blob.getUploadUrl()) || !file.isFile()) {
            Log.i(TAG, "upload: no upload url or no file " + path);
            return "";
        }
        // Guessed from the extension, e.g. "x.jpg" gives image/jpeg. An unknown extension falls
        // back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse(type == null ? "application/octet-stream" : type), file))
                .build();
        Request.Builder builder = new Request.Builder().url(blob.getUploadUrl()).post(body);
        // Copies the shared headers such as the token, skipping null values, which OkHttp's
        // header() rejects.
        for (Map.Entry<String, String> header : NuskinHttp.headers.entrySet()) {
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        try {
            // A blocking call, which is why upload must not run on the main thread.
            Response response = getClient().newCall(builder.build()).execute();
            try {
                JSONObject reply = JSON.parseObject(response.body().string());
                // Only reply code 0 counts as success. Its data field is the picture URL, and a
                // missing URL becomes "".
                if (reply != null && reply.getIntValue("code") == 0) {
                    String url = reply.getString("data");
                    return url == null ? "" : url;
                }
                Log.i(TAG, "upload failed: " + reply);
            } finally {
                // Closing the response releases its connection whether or not the reply was a
                // success.
                response.close();
            }
        } catch (Exception e) {
            // Transfer errors and bodies that are not JSON both end here and give "".
            Log.e(TAG, "upload " + path, e);
        }
        return "";
    }

    /**
     * synchronized so parallel uploads cannot build two clients at once.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            // Timeouts are 15 s to connect, 60 s to write the file and 30 s to read the reply.
            sClient = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }
        return sClient;
    }
}
