/*
 * Replaces ServiceWorkerController.getInstance() in Robolectric with a controller that does
 * nothing.
 */
package com.quatetec;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider: the real ServiceWorkerController.getInstance() throws
 * UnsupportedOperationException from WebViewFactory.getProvider(). Capacitor's Bridge calls it
 * while loading the WebView (server.resolveServiceWorkerRequests, default true).
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * One shared anonymous controller, so every getInstance() call returns the same object.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // No settings object exists, so any caller receives null.
            return null;
        }

        // The client is ignored, so no service-worker client is ever registered in tests.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
