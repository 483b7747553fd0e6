/*
 * Streams a download into a file on the network thread, creating the directory if needed, and
 * returns that file as the parsed result. While copying in 8 KB chunks it posts progress to the
 * main thread through OkHttpUtils' handler. It posts only when the whole-number percentage
 * changes, so there is about one update per percent.
 */
package com.briroza.common.utils.http.okhttp.callback;

import com.briroza.common.utils.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves the response body as destFileDir/destFileName and reports the progress.
 */
public abstract class FileCallBack extends Callback<File> {

    private final String mDestFileDir;
    private final String mDestFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        mDestFileDir = destFileDir;
        mDestFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response) throws IOException {
        ResponseBody body = response.body();
        // contentLength is -1 when the length is unknown. The total > 0 check then turns progress
        // off, but the file is still written.
        final long total = body.contentLength();
        File dir = new File(mDestFileDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, mDestFileName);
        InputStream is = body.byteStream();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            long sum = 0;
            int percent = -1;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // For example, with total 1,000,000 the first 8192 bytes give percentage 0, which
                // differs from -1, so progress 0.008192 is posted. The next post comes at 16,384
                // bytes, when the percentage reaches 1.
                if (total > 0 && (int) (sum * 100 / total) != percent) {
                    percent = (int) (sum * 100 / total);
                    // progress and total are final so the posted runnable can capture them.
                    final float progress = sum * 1.0f / total;
                    OkHttpUtils.getInstance().getDelivery().post(new Runnable() {
                        @Override
                        public void run() {
                            inProgress(progress, total);
                        }
                    });
                }
            }
            fos.flush();
        } finally {
            // The finally block closes both streams whether the copy finishes or throws.
            fos.close();
            is.close();
        }
        return file;
    }
}
