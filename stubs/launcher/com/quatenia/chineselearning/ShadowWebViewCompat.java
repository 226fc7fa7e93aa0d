/*
 * Stand-in for the phone's WebView web-message-listener feature, which androidx.webkit asks the
 * WebView APK for and Robolectric's WebView lacks: a listener is published to the page as a
 * JavaScript interface with a postMessage(String) method. robolectric.properties installs it.
 */
package com.quatenia.chineselearning;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

    /** Messages reach the listener while the page's origin matches a rule ("*" matches any). */
    @Implementation
    protected static void addWebMessageListener(final WebView webView, final String jsObjectName,
                                                final Set<String> allowedOriginRules,
                                                final WebViewCompat.WebMessageListener listener) {
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void postMessage(final String message) {
                final Uri page = Uri.parse(String.valueOf(webView.getUrl()));
                final Uri origin = Uri.parse(page.getScheme() + "://" + page.getAuthority());
                if(allowedOriginRules.contains("*") || allowedOriginRules.contains(origin.toString())) {
                    // The page here takes no replies, so there is no reply proxy.
                    listener.onPostMessage(webView, new WebMessageCompat(message), origin, true, null);
                }
            }
        }, jsObjectName);
    }

    @Implementation
    protected static void removeWebMessageListener(final WebView webView, final String jsObjectName) {
        webView.removeJavascriptInterface(jsObjectName);
    }
}
