/*
 * Stand-in for the system WebView's web-message-listener feature, which Robolectric's WebView lacks:
 * a listener is published to the page as a JavaScript interface with a postMessage(String) method.
 */
package webkit;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewBridge {

    /** Receives what the page posts to the name it was registered under. */
    public interface MessageListener {

        void onPostMessage(String message);
    }

    private WebViewBridge() {
    }

    /** Publishes name to the page; messages reach the listener while the page's origin matches a rule ("*" matches any). */
    public static void addMessageListener(final WebView webView, final String name, final Set<String> allowedOriginRules,
                                          final MessageListener listener) {
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void postMessage(final String message) {
                final Uri page = Uri.parse(String.valueOf(webView.getUrl()));
                final String origin = page.getScheme() + "://" + page.getAuthority();
                if(allowedOriginRules.contains("*") || allowedOriginRules.contains(origin)) {
                    listener.onPostMessage(message);
                }
            }
        }, name);
    }

    public static void removeMessageListener(final WebView webView, final String name) {
        webView.removeJavascriptInterface(name);
    }
}
