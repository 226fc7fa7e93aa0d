package com.iab.omid.library.bytedance2.utils;

import android.webkit.WebView;

import java.util.Set;

import webkit.WebViewBridge;

public class WebViewHelper {

    /**
     * Despite the name, this overload detaches the listener registered for adSessionId rather than
     * adding one.
     */
    public void inject(WebView webView, String adSessionId) {
        WebViewBridge.removeMessageListener(webView, adSessionId);
    }

    public void inject(WebView webView, String adSessionId, Set<String> allowedOriginRules,
                       WebViewBridge.MessageListener callback) {
        WebViewBridge.addMessageListener(webView, adSessionId, allowedOriginRules, callback);
    }
}
