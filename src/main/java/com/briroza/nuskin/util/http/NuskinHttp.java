package com.briroza.nuskin.util.http;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.briroza.common.utils.http.okhttp.OkHttpUtils;
import com.briroza.common.utils.http.okhttp.callback.Callback;
import com.briroza.common.utils.http.okhttp.request.RequestCall;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Requests to the server. Each request carries {@link #headers} ("token", "language") and the
 * given tag, which OkHttpUtils.cancelTag cancels. The server answers {"code":0,"msg":"","data":..}:
 * code 0 passes data as text to onSuccess (a string value unquoted, null as ""), any other code
 * calls onError(msg, code, null), and a failed transfer or a body that is no such envelope calls
 * onError("", -1, e). Callbacks run on the main thread; a null callback is allowed.
 */
public class NuskinHttp {

    private static final String TAG = "NuskinHttp";

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static Map<String, String> headers = new HashMap<>();

    public static void get(String url, HttpCallBack callBack) {
        get(null, url, callBack);
    }

    public static void get(Object tag, String url, HttpCallBack callBack) {
        Log.i(TAG, "get: url = " + url);
        execute(TAG, OkHttpUtils.get().url(url).tag(tag).headers(headers).build(), callBack);
    }

    public static void post(String url, String json, HttpCallBack callBack) {
        post(null, url, json, callBack);
    }

    public static void post(Object tag, String url, String json, HttpCallBack callBack) {
        Log.i(TAG, "post: url = " + url + ", json = " + json);
        execute(TAG, OkHttpUtils.postString().url(url).tag(tag).headers(headers).content(json)
                .mediaType(JSON_TYPE).build(), callBack);
    }

    /**
     * logTag names the caller in the log; the context is the cancel tag. The timeout (ms) applies
     * to connecting, reading and writing.
     */
    public static void post(String logTag, Context context, String url, String json, long timeout,
                            HttpCallBack callBack) {
        Log.i(logTag, "post: url = " + url + ", json = " + json + ", timeout = " + timeout);
        execute(logTag, OkHttpUtils.postString().url(url).tag(context).headers(headers).content(json)
                .mediaType(JSON_TYPE).build().connTimeOut(timeout).readTimeOut(timeout)
                .writeTimeOut(timeout), callBack);
    }

    private static void execute(final String logTag, RequestCall call, final HttpCallBack callBack) {
        call.execute(new Callback<JSONObject>() {
            @Override
            public JSONObject parseNetworkResponse(Response response) throws Exception {
                String body = response.body().string();
                JSONObject envelope = JSON.parseObject(body, Feature.OrderedField);
                if (envelope == null || envelope.getInteger("code") == null) {
                    throw new IOException("no response envelope: " + body);
                }
                return envelope;
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.w(logTag, "request failed: " + e);
                if (callBack != null) {
                    callBack.onError("", -1, e);
                }
            }

            @Override
            public void onResponse(JSONObject envelope) {
                if (callBack == null) {
                    return;
                }
                int code = envelope.getIntValue("code");
                if (code == 0) {
                    String data = envelope.getString("data");
                    callBack.onSuccess(data == null ? "" : data);
                } else {
                    String msg = envelope.getString("msg");
                    Log.i(logTag, "onResponse: code = " + code + ", msg = " + msg);
                    callBack.onError(msg == null ? "" : msg, code, null);
                }
            }
        });
    }
}
