/*
 * Shared helpers for the tests. They set up the application, the network, a local BackendServer
 * and WebView support. They also act as the page's end of the bridge. post sends a message to the
 * "androidBridge" interface under a unique callbackId. answers and events parse the scripts that
 * PageShadowWebView recorded. call combines post with answer, idling the main looper until the
 * matching reply appears.
 */
package com.quatetec

import android.app.Application
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.JavascriptInterface
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.MainActivity
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.backend.BackendServer

/**
 * What the tests share: the application as the app's code sees it, a network, the backend
 * stand-in, and the page's side of the bridge (calls in, answers and events out).
 */
object TestEnv {
    /**
     * The first caller starts the server, and later calls reuse it whatever port they pass.
     */
    private var server: BackendServer? = null
    /**
     * Never reset, so callback ids stay unique across all tests in the JVM.
     */
    private var callbackIds = 0

    fun app(): Application {
        val app = RuntimeEnvironment.getApplication()
        // Sets AppContext on every call, so the app's code always sees the current test's
        // Application.
        AppContext.application = app
        return app
    }

    /** An active Wi-Fi network with internet, as NetworkUtils reads it. */
    fun online() {
        val cm = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Attaches the capabilities to the current active network, which is where NetworkUtils
        // looks them up.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The backend stand-in on [port] (0: a free one), with meta-data apiHost and mobsec_url pointed at it. */
    fun backend(port: Int = 0): BackendServer {
        // For example, backend(8089) starts the server on 8089, and a later backend(0) returns
        // that same server.
        val s = server ?: BackendServer.start(port, Files.createTempDirectory("backend").toFile()).also { server = it }
        val app = app()
        // Changes the meta-data held in the shadow package manager's own PackageInfo, so later
        // meta-data reads see the server's URLs.
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        meta.putString("apiHost", s.baseUrl())
        meta.putString("mobsec_url", s.baseUrl() + "/mobsec/token")
        online()
        return s
    }

    /** What a launch needs before its first activity: the backend stand-in on [port], the WebView package, storage. */
    fun launch(port: Int = 0): BackendServer = backend(port).also { webViewPackage(); MmkvManager.init(app()) }

    /**
     * Call before starting a bridge activity: Capacitor's Bridge reads the WebView package's
     * version (Robolectric has none), and the page's record starts empty.
     */
    fun webViewPackage() {
        // Clearing here means that answers and events after this point come only from the activity
        // about to start.
        PageShadowWebView.scripts.clear()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.179"
        })
    }

    /** Runs the main looper until [done] holds or 10 s pass. */
    fun idleUntil(done: () -> Boolean): Boolean {
        // Returns false after 10 s instead of failing, so each caller decides. answer, for
        // example, then throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The short sleep lets work on other threads, such as file writes or the server, move
            // on between idles.
            Thread.sleep(10)
        }
        return false
    }

    /** The main page as the app opens it (agreed unless said otherwise), ready for the page's calls. */
    fun mainActivity(agreed: Boolean = true): MainActivity {
        webViewPackage()
        app()
        // The agreement is set before the activity is built, because the activity reads it while
        // being created.
        UserAgreement.instance.setAgreed(agreed)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * What the page does for Capacitor.Plugins.<plugin>.<method>(options): posts the message to the
     * bridge's "androidBridge" interface. Returns its callbackId, which the answers carry.
     */
    fun post(bridge: Bridge, pluginId: String, methodName: String, options: JSObject = JSObject()): String {
        // For example, the third post overall to Storage.get gets the id "Storage.get-3".
        val callbackId = "$pluginId.$methodName-${++callbackIds}"
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        // a WebView's page sees only the interface's @JavascriptInterface methods
        check(handler.javaClass.getMethod("postMessage", String::class.java).isAnnotationPresent(JavascriptInterface::class.java))
        // This is the message shape the bridge parses: type, callbackId, pluginId, methodName and
        // options as JSON.
        handler.postMessage(JSObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString())
        return callbackId
    }

    /**
     * A call as the page makes it, waiting for the answer that comes back to the page,
     * {"callbackId","pluginId","methodName","success","data"|"error"}.
     */
    fun call(bridge: Bridge, pluginId: String, methodName: String, options: JSObject = JSObject()) =
        answer(post(bridge, pluginId, methodName, options))

    /** The first answer to a posted call, once it has come (main looper running). */
    fun answer(callbackId: String): JSObject {
        var answer: JSObject? = null
        // Only the first answer counts. A call that answers twice still returns its earliest
        // reply.
        idleUntil { answer = answers(callbackId).firstOrNull(); answer != null }
        return answer ?: throw AssertionError("no answer to $callbackId")
    }

    /** Every plugin answer the page has received so far (to [callbackId] only, when given), the main looper idled first. */
    fun answers(callbackId: String? = null): List<JSObject> {
        shadowOf(Looper.getMainLooper()).idle()
        // Each reply is the script window.Capacitor.fromNative({...}). Removing the prefix and the
        // closing parenthesis leaves the JSON object.
        return scripts("window.Capacitor.fromNative(").map { JSObject(it.removeSuffix(")")) }
            .filter { callbackId == null || it.getString("callbackId") == callbackId }
    }

    /** The data of each window event [name] the page has received (triggerWindowJSEvent). */
    fun events(name: String): List<String> =
        scripts("window.Capacitor.triggerEvent(\"$name\", \"window\", ").map { it.removeSuffix(")") }

    private fun scripts(prefix: String): List<String> =
        synchronized(PageShadowWebView.scripts) { PageShadowWebView.scripts.toList() }
            .filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
}
