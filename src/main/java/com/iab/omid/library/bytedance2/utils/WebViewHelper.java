/*
 * Wraps WebViewCompat web message listener calls. The two-argument inject removes the listener
 * registered under the session id, and the four-argument inject adds one limited to the given
 * origin rules.
 */
package com.iab.omid.library.bytedance2.utils;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.Set;

public class WebViewHelper {

    public void inject(WebView webView, String adSessionId) {
        WebViewCompat.removeWebMessageListener(webView, adSessionId);
    }

    public void inject(WebView webView, String adSessionId, Set<String> allowedOriginRules,
                       WebViewCompat.WebMessageListener callback) {
        WebViewCompat.addWebMessageListener(webView, adSessionId, allowedOriginRules, callback);
    }
}
