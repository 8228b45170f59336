/*
 * Holds back route calls until the screen reports that it is alive, and keeps only the latest
 * waiting one. Two pushes while the screen is gone therefore deliver only the second.
 */
package util

import android.app.Application
import android.content.Intent
import android.net.Uri
import app.host.DeepLinkHostChecker
import app.host.RouteManager

/**
 * The React Native screen's router: a push or an allowed link goes to the screen as the event that
 * RouteManager gives the web page, which RNActivity emits as "onDataReceived". While the screen is
 * not alive, the latest one waits and is delivered once it is.
 */
object DeepLinkHandler {
    private var activityAlive = false
    private var pending: (() -> Unit)? = null

    @Synchronized
    fun setActivityAlive(alive: Boolean) {
        activityAlive = alive
        // The held route is cleared before it is invoked, so it runs only once. Marking the screen
        // not alive keeps any route that is already held.
        if (alive) pending?.also { pending = null }?.invoke()
    }

    fun handlePush(intent: Intent) = deliver { RouteManager.handlePushIntent(intent) }

    fun handleLink(link: Uri, application: Application) {
        // Links whose host is not allowed are dropped, as RouteManager drops them.
        if (DeepLinkHostChecker.isAllowedHost(application, link.host, link.scheme)) {
            deliver { RouteManager.sendUrlEvent(false, link.toString()) }
        }
    }

    @Synchronized
    private fun deliver(route: () -> Unit) {
        // This runs under the same lock as setActivityAlive, so a route and a change of the alive
        // flag never interleave.
        if (activityAlive) route() else pending = route
    }
}
