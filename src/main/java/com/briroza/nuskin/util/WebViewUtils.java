package com.briroza.nuskin.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shared WebView settings of the web pages (shop, fat platform). The caller keeps its own
 * WebViewClient.
 */
public class WebViewUtils {

    public static void init(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
    }
}
