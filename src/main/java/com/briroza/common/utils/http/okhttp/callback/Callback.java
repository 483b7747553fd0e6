package com.briroza.common.utils.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * parseNetworkResponse runs on the network thread; the other methods on the main thread.
 */
public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response) throws Exception;

    /** progress is a fraction from 0 to 1 of total bytes. */
    public void inProgress(float progress, long total) {
    }

    /** call is null when the request could not be built. */
    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
