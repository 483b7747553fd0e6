/*
 * Holds one OkHttpClient and one main-thread Handler, both created lazily by getInstance and
 * shared by all requests. get and postString start RequestBuilders. sendSuccess and sendFailure
 * carry results from network threads to the main thread. cancelTag stops queued and running calls
 * whose request has a matching tag and removes their pending deliveries.
 */
package com.briroza.common.utils.http.okhttp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.briroza.common.utils.http.okhttp.builder.RequestBuilder;
import com.briroza.common.utils.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * okhttp3 wrapper: requests carry a tag that cancelTag cancels, and callbacks run on the main thread.
 */
public class OkHttpUtils {

    private static final String TAG = "OkHttpUtils";

    /**
     * volatile lets other threads see the instance only after its constructor has finished, which
     * the double-checked lock in getInstance relies on.
     */
    private static volatile OkHttpUtils sInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mDelivery;

    private OkHttpUtils() {
        mOkHttpClient = new OkHttpClient();
        mDelivery = new Handler(Looper.getMainLooper());
    }

    public static OkHttpUtils getInstance() {
        if (sInstance == null) {
            synchronized (OkHttpUtils.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpUtils();
                }
            }
        }
        return sInstance;
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder postString() {
        return new RequestBuilder("POST");
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public Handler getDelivery() {
        return mDelivery;
    }

    /**
     * Results are posted with the request's tag as token, so cancelTag also drops results that
     * have not been delivered yet.
     */
    public <T> void sendSuccess(final Call call, final T result, final Callback<T> callback, Object tag) {
        mDelivery.postAtTime(new Runnable() {
            @Override
            public void run() {
                // This is checked again on the main thread because a call can be cancelled between
                // posting and running.
                if (!call.isCanceled()) {
                    callback.onResponse(result);
                }
            }
        }, tag, SystemClock.uptimeMillis());
    }

    public void sendFailure(final Call call, final Exception e, final Callback<?> callback, Object tag) {
        // Cancelling a running call makes it fail, so failures of cancelled calls are only logged
        // and not reported.
        if (call != null && call.isCanceled()) {
            Log.i(TAG, "sendFailure: canceled " + call.request().url());
            return;
        }
        mDelivery.postAtTime(new Runnable() {
            @Override
            public void run() {
                // A null call has no cancel state, so its error is always delivered.
                if (call == null || !call.isCanceled()) {
                    callback.onError(call, e);
                }
            }
        }, tag, SystemClock.uptimeMillis());
    }

    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        // Both queues are matched on the tag given to Request.Builder. Queued calls are stopped
        // before they start, and running calls are stopped while in flight.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        mDelivery.removeCallbacksAndMessages(tag);
    }
}
