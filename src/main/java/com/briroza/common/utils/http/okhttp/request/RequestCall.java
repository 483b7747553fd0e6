/*
 * Runs a request built by a RequestBuilder on OkHttp's dispatcher and hands every outcome to
 * OkHttpUtils under the builder's tag. A request that cannot be built, a transport error, a
 * non-2xx status and a parse error all go to sendFailure. A parsed body goes to sendSuccess. The
 * fluent timeout setters are optional and must be called before execute. Only the positive ones
 * derive a per-call client from the shared one; otherwise the shared client runs the call
 * unchanged.
 */
package com.briroza.common.utils.http.okhttp.request;

import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.common.utils.http.okhttp.builder.RequestBuilder;
import com.briroza.common.utils.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A built request with optional timeouts (ms); execute runs it asynchronously.
 */
public class RequestCall {

    private final RequestBuilder mBuilder;
    /**
     * All three timeouts start at 0, which means "keep the shared client's value". Negative values
     * are ignored the same way.
     */
    private long mConnTimeOut;
    private long mReadTimeOut;
    private long mWriteTimeOut;

    public RequestCall(RequestBuilder builder) {
        mBuilder = builder;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        mConnTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        mReadTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        mWriteTimeOut = writeTimeOut;
        return this;
    }

    public <T> void execute(final Callback<T> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        final Object tag = mBuilder.getTag();
        Request request;
        try {
            // A build failure is reported with a null call, and nothing is enqueued.
            request = mBuilder.buildRequest();
        } catch (IllegalArgumentException e) {
            utils.sendFailure(null, e, callback, tag);
            return;
        }
        OkHttpClient client = utils.getOkHttpClient();
        // Example: connTimeOut(5000) alone gives a client with a 5 s connect timeout, while read
        // and write timeouts stay as the shared client has them.
        if (mConnTimeOut > 0 || mReadTimeOut > 0 || mWriteTimeOut > 0) {
            // newBuilder shares the dispatcher, so cancelTag still finds the call.
            OkHttpClient.Builder builder = client.newBuilder();
            if (mConnTimeOut > 0) {
                builder.connectTimeout(mConnTimeOut, TimeUnit.MILLISECONDS);
            }
            if (mReadTimeOut > 0) {
                builder.readTimeout(mReadTimeOut, TimeUnit.MILLISECONDS);
            }
            if (mWriteTimeOut > 0) {
                builder.writeTimeout(mWriteTimeOut, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                utils.sendFailure(call, e, callback, tag);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // OkHttp treats any received status as a response, so codes outside
                        // 200..299 are turned into an error here, such as "HTTP 404 for" followed
                        // by the URL, and reach the callback as a failure.
                        throw new IOException("HTTP " + response.code() + " for " + call.request().url());
                    }
                    // Parsing runs on OkHttp's background callback thread, before sendSuccess is
                    // called.
                    utils.sendSuccess(call, callback.parseNetworkResponse(response), callback, tag);
                } catch (Exception e) {
                    utils.sendFailure(call, e, callback, tag);
                } finally {
                    // Closing in finally releases the response whether the status check or the
                    // parser threw or not.
                    response.close();
                }
            }
        });
    }
}
