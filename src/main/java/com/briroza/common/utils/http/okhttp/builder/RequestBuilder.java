/*
 * Collects method, url, tag, headers and body content through chained setters. build wraps this
 * builder in a RequestCall, and buildRequest turns the collected values into an okhttp3 Request.
 */
package com.briroza.common.utils.http.okhttp.builder;

import com.briroza.common.utils.http.okhttp.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds a GET request, or a POST whose body is a string of the given media type.
 */
public class RequestBuilder {

    private final String mMethod;
    private String mUrl;
    private Object mTag;
    /**
     * LinkedHashMap keeps headers in the order they were added. A later headers call replaces the
     * values of keys that are already present.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private String mContent;
    private MediaType mMediaType;

    public RequestBuilder(String method) {
        mMethod = method;
    }

    public RequestBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public RequestBuilder tag(Object tag) {
        mTag = tag;
        return this;
    }

    public RequestBuilder headers(Map<String, String> headers) {
        // The entries are copied in, so changing the passed map afterwards has no effect.
        mHeaders.putAll(headers);
        return this;
    }

    public RequestBuilder content(String content) {
        mContent = content;
        return this;
    }

    public RequestBuilder mediaType(MediaType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    /** Throws IllegalArgumentException for a malformed url. */
    public Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(mUrl).tag(mTag);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            // Entries with a null value are skipped because Request.Builder.header rejects null
            // values.
            if (header.getValue() != null) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // Any method other than "POST" yields a GET, which is Request.Builder's default. A POST
        // with no content sends an empty body.
        if ("POST".equals(mMethod)) {
            builder.post(RequestBody.create(mMediaType, mContent == null ? "" : mContent));
        }
        return builder.build();
    }
}
