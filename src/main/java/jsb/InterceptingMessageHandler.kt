package jsb

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Takes the page's "androidBridge" messages in place of Capacitor's own handler and lets the
 * registered [PluginCallInterceptor]s see each plugin call, with the page's URL, before it runs.
 */
class InterceptingMessageHandler private constructor(private val bridge: Bridge) :
    MessageHandler(bridge, bridge.webView, null) {

    @JavascriptInterface
    override fun postMessage(jsonStr: String) {
        val message = runCatching { JSObject(jsonStr) }.getOrNull()
        val plugin = message?.takeIf { it.getString("type") == "message" }?.let { bridge.getPlugin(it.getString("pluginId")) }
        if (message != null && plugin != null) {
            val methodName = message.getString("methodName") ?: ""
            val options = message.getJSObject("options") ?: JSObject()
            val call = PluginCall(this, plugin.id, message.getString("callbackId"), methodName, options)
            if (!PluginCallInterceptor.allows(bridge, plugin, methodName, call, pageUrl())) return
        }
        super.postMessage(jsonStr)
    }

    /** WebView state is read on the main thread; the page's messages arrive on another one. */
    private fun pageUrl(): String? {
        if (Looper.myLooper() == Looper.getMainLooper()) return bridge.webView.url
        val task = FutureTask { bridge.webView.url }
        Handler(Looper.getMainLooper()).post(task)
        return runCatching { task.get(2, TimeUnit.SECONDS) }.getOrNull()
    }

    companion object {
        /** Replaces the bridge's message handler; call on the main thread once the bridge exists. */
        fun install(bridge: Bridge) {
            val webView = bridge.webView
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                runCatching { WebViewCompat.removeWebMessageListener(webView, "androidBridge") }
            }
            webView.removeJavascriptInterface("androidBridge")
            InterceptingMessageHandler(bridge)
        }
    }
}
