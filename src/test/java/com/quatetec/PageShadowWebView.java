/*
 * Records each script a WebView is asked to evaluate, so tests can read the page's answers and
 * events back as text.
 */
package com.quatetec;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every script the app runs in a page, in order: what the page would receive (plugin
 * answers through window.Capacitor.fromNative, events through window.Capacitor.triggerEvent).
 * Registered for all tests in robolectric.properties.
 */
@Implements(WebView.class)
public class PageShadowWebView extends ShadowWebView {
    /**
     * Static and shared by every WebView in the JVM. It is synchronized because scripts may be
     * added off the test thread, and readers copy it under its lock.
     */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Still delegates to ShadowWebView, so recording adds to its usual behaviour and replaces
        // none of it.
        super.evaluateJavascript(script, callback);
    }
}
