/*
 * Receives push and deep-link launches, reports the kind of cold launch, and passes the intent to
 * RouteManager. It then finishes without showing any UI. Configs are fetched only after the user
 * has agreed and only if SplashActivity has not already marked the intent with handleAppConfig.
 */
package com.quatetec.platform

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.EventFactory
import app.appsflyer.AppsFlyerManager
import app.host.AppInfo
import app.host.RouteManager
import com.quatetec.common.track.EventTracker
import com.quatetec.platform.config.AppConfigManager
import java.net.URI

/**
 * Routing Activity for push and deep-link launches: tracks the launch, routes it, then finishes.
 *
 * - Push → trackLaunch(Push) + RouteManager.resolveNotification
 * - Deep Link → trackLaunch(Deep Link) + RouteManager.handleDeeplinkIntent
 */
class RouteActivity : AppCompatActivity() {

    /**
     * Classify and track the current launch.
     */
    private fun trackLaunch() {
        val uri = intent?.data

        // A push launch is recognised by the google.message_id extra that Firebase Cloud Messaging
        // puts on notification intents.
        if (isPushLaunch()) {
            EventTracker.track(EventFactory.create(eventId = "app_cold_launch", value = "push"))
            return
        }

        // Only VIEW intents that carry a data URI are tracked as links. Any other launch sends no
        // event.
        if (intent?.action == Intent.ACTION_VIEW && uri != null) {
            val link = uri.toString()
            trackDeepLink(link)
        }
    }

    private fun trackDeepLink(link: String) {
        // runCatching swallows the URISyntaxException thrown for a malformed link, so no event is
        // sent in that case.
        runCatching {
            if (URI(link).scheme == "https") {
                EventTracker.track(EventFactory.create(eventId = "app_cold_launch", value = "app_link"))
            } else {
                EventTracker.track(EventFactory.create(eventId = "app_cold_launch", value = "dp_link"))
            }
        }
    }

    private fun isPushLaunch(): Boolean {
        return intent?.extras?.containsKey("google.message_id") == true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppsFlyerManager.handleDeepLink(intent, this)
        // SplashActivity sets this flag after it has already started the config fetch, which
        // avoids fetching twice.
        val isHandleAppConfig = intent.getBooleanExtra("handleAppConfig",false)
        if (AppInfo.isAgreed && !isHandleAppConfig) {
            AppConfigManager.fetchAllConfigs(applicationContext)
        }
        trackLaunch()
        if (isPushLaunch()) {
            RouteManager.resolveNotification(this, intent)
        } else {
            RouteManager.handleDeeplinkIntent(this, intent)
        }
        // Runs right after routing, so this activity never stays on the back stack.
        finish()
    }
}
