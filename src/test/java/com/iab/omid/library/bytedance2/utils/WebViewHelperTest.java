/*
 * Robolectric test that WebViewHelper.inject, given a session name, allowed origins and a
 * listener, registers a JavaScript interface under that name which hands page messages to the
 * listener only from matching origins. It also checks that calling inject with only the name
 * removes that interface. A page message is simulated by loading a URL, fetching the registered
 * interface from the shadow WebView and invoking its postMessage by reflection.
 */
package com.iab.omid.library.bytedance2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {

    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    private final List<String> heard = new ArrayList<>();

    private void postFromPage(final String url, final String message) throws Exception {
        // The loaded URL gives the message its origin, which is how the second call in the test
        // comes from a disallowed site.
        webView.loadUrl(url);
        final Object port = shadowOf(webView).getJavascriptInterface("session-1");
        // The page calls it as a JavaScript interface does, whatever the class's access.
        final Method postMessage = port.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(port, message);
    }

    @Test
    public void injectAttachesAListenerForTheMatchingOriginAndDetachesIt() throws Exception {
        final WebViewHelper helper = new WebViewHelper();
        helper.inject(webView, "session-1", Set.of("https://ads.example.com"),
            (view, message, origin, isMainFrame, reply) -> heard.add(message.getData()));
        postFromPage("https://ads.example.com/page", "loaded");
        postFromPage("https://other.example.org/page", "ignored");
        assertEquals(List.of("loaded"), heard);

        // The overload with only the session name detaches the interface registered earlier.
        helper.inject(webView, "session-1");
        assertNull(shadowOf(webView).getJavascriptInterface("session-1"));
    }
}
