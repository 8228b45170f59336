/*
 * Turns deep links, pushes and data-only links into JSON events posted through EventLiveData. The
 * object is ready only once a bridge is set and QponPlugin reports ready. Before that, the resolve
 * methods hold one PendingRoute. flushStartupNavigation dispatches that route, or one derived from
 * the launch intent, once per bridge. With no bridge at all, deep link and notification intents
 * are re-sent to MainActivity.
 */
package app.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.capacitorjs.plugins.qpon.QponPlugin
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.quatetec.common.livedata.EventLiveData
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.AppContext
import com.quatetec.platform.MainActivity
import org.json.JSONObject

object RouteManager {

    private var bridge: Bridge? = null
    /**
     * Set once a startup route is dispatched; setBridge and clearBridge reset it.
     */
    private var startupDispatched = false
    private var pendingRoute: PendingRoute? = null

    private fun isReady(): Boolean {
        return bridge != null && QponPlugin.instance.isReady()
    }

    private fun routeUri(uri: Uri) {
        AppLog.instance.debug("RouteManager", uri.toString())

        val host = uri.host
        val scheme = uri.scheme

        // Links rejected by DeepLinkHostChecker produce no event.
        if (!DeepLinkHostChecker.isAllowedHost(AppContext.context, host, scheme)) {
            return
        }

        sendUrlEvent(false, uri.toString())
    }

    /**
     * Sends the url extra plus every string extra as data; a null intent still posts an event with
     * empty data.
     */
    internal fun handlePushIntent(intent: Intent?) {
        val url = intent?.getStringExtra("url")
        AppLog.instance.debug("RouteManager", "fcm url : $url")

        JSONObject().apply {
            put("url", url)
            put("data", buildPushData(intent))
            put("isPushNotifications", true)
        }.also {
            EventLiveData.instance.postGlobalEvent(true, it.toString())
        }
    }

    private fun dispatchRoute(route: PendingRoute) {
        when (route) {
            is PendingRoute.OneLinkRoute -> sendDataEvent(false, route.data)
            is PendingRoute.PushRoute -> handlePushIntent(route.intent)
            is PendingRoute.DeeplinkRoute -> routeUri(route.uri)
        }
    }

    private fun buildPushData(intent: Intent?): JSObject {
        val data = JSObject()
        val extras = intent?.extras ?: return data
        for (key in extras.keySet()) {
            // getString yields null for non-string extras, so only string values are copied.
            extras.getString(key)?.let { data.put(key, it) }
        }
        return data
    }

    /**
     * The first queued route wins; while one is held, later routes are ignored.
     */
    private fun setPendingRoute(route: PendingRoute) {
        if (pendingRoute != null) {
            return
        }
        pendingRoute = route
    }

    /**
     * A queued route takes priority over the intent. Otherwise an intent with a google.message_id
     * extra counts as a push, and one with a data URI as a deep link; neither gives null.
     */
    private fun resolveRoute(route: PendingRoute?, intent: Intent?): PendingRoute? {
        if (route != null) {
            return route
        }
        if (intent == null) {
            return null
        }
        val extras = intent.extras

        if (extras != null && extras.containsKey("google.message_id")) {
            return PendingRoute.PushRoute(intent)
        }

        return intent.data?.let { PendingRoute.DeeplinkRoute(it) }
    }

    internal fun sendUrlEvent(isAdjustLink: Boolean, url: String) {
        JSONObject().apply {
            put("url", url)
            put("isAdjustLink", isAdjustLink)
            put("isPushNotifications", false)
        }.also {
            EventLiveData.instance.postGlobalEvent(true, it.toString())
        }
    }

    fun flushStartupNavigation(intent: Intent?) {
        if (!isReady()) {
            AppLog.instance.debug("RouteManager", "flushStartupNavigation skipped: not ready")
            return
        }
        if (startupDispatched) {
            AppLog.instance.debug("RouteManager", "flushStartupNavigation skipped: already dispatched")
            return
        }
        val route = resolveRoute(pendingRoute, intent)
        pendingRoute = null
        if (route == null) {
            AppLog.instance.debug("RouteManager", "flushStartupNavigation skipped: no navigation")
            return
        }
        AppLog.instance.debug("RouteManager", "flushStartupNavigation dispatch: ${route::class.simpleName}")
        dispatchRoute(route)
        // Marked only after an actual dispatch, so calls that found nothing can retry.
        startupDispatched = true
    }

    fun sendDataEvent(isAdjustLink: Boolean, data: String) {
        JSONObject().apply {
            put("data", data)
            put("isAdjustLink", isAdjustLink)
            put("isPushNotifications", false)
        }.also {
            EventLiveData.instance.postGlobalEvent(true, it.toString())
        }
    }

    fun handleDeeplinkIntent(context: Context, intent: Intent?) {
        // Intents without a data URI are ignored; with no bridge, a copy keeping data and extras
        // is redirected to MainActivity.
        val data = intent?.data ?: return
        if (bridge == null) {
            context.startActivity(Intent(intent).setComponent(ComponentName(context, MainActivity::class.java)))
        } else {
            resolveLink(data)
        }
    }

    fun resolveNotification(context: Context, intent: Intent?) {
        // Same redirect when there is no bridge; with a bridge that isn't ready, the push is
        // queued and a null intent is dropped.
        if (bridge == null) {
            context.startActivity(Intent(intent).setComponent(ComponentName(context, MainActivity::class.java)))
        } else if (!isReady()) {
            intent?.let { setPendingRoute(PendingRoute.PushRoute(it)) }
            AppLog.instance.debug("RouteManager", "resolveNotification deferred")
        } else {
            handlePushIntent(intent)
        }
    }

    /**
     * A null bridge is ignored rather than clearing state; a new bridge re-enables the one-time
     * startup dispatch.
     */
    fun setBridge(bridge: Bridge?) {
        if (bridge == null) {
            return
        }
        this.bridge = bridge
        startupDispatched = false
    }

    fun clearBridge(target: Bridge?) {
        // Only the held bridge, or any caller when none is held, can clear. An older bridge torn
        // down after a newer one was set leaves the newer one and its queue in place.
        if (this.bridge != null && this.bridge !== target) {
            return
        }
        this.bridge = null
        startupDispatched = false
        pendingRoute = null
    }

    fun resolveLink(uri: Uri) {
        if (!isReady()) {
            setPendingRoute(PendingRoute.DeeplinkRoute(uri))
            AppLog.instance.debug("RouteManager", "resolveLink deferred: $uri")
        } else {
            routeUri(uri)
        }
    }

    fun resolveLinkData(data: String) {
        if (isReady()) {
            sendDataEvent(false, data)
        } else {
            queueOneLink(data)
        }
    }

    fun queueOneLink(data: String) {
        if (data.isNotBlank()) {
            setPendingRoute(PendingRoute.OneLinkRoute(data))
        }
    }

    private sealed class PendingRoute {
        data class DeeplinkRoute(val uri: Uri) : PendingRoute() {
            override fun toString(): String = "Deeplink(uri=$uri)"
        }

        data class OneLinkRoute(val data: String) : PendingRoute() {
            override fun toString(): String = "OneLink(data=$data)"
        }

        data class PushRoute(val intent: Intent) : PendingRoute() {
            override fun toString(): String = "Push(intent=$intent)"
        }
    }
}
