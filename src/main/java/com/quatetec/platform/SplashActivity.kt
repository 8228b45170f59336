/*
 * Runs first on a cold launch. It records start and end timing marks, starts the ad metadata and
 * config fetches, and forwards the intent with its extras to RouteActivity for a push or to
 * MainActivity otherwise. Non-push launches are tracked as self starts and allow splash ads.
 */
package com.quatetec.platform

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.EventFactory
import app.host.AppInfo
import app.host.LaunchTimingRecorder
import com.quatetec.common.track.EventTracker
import com.quatetec.platform.ad.SplashAdManager
import com.quatetec.platform.config.AppConfigManager

/**
 * Splash screen + hub/routing layer.
 *
 * Responsibilities:
 *   1. Fire `app_cold_launch` / `seft_start` for launches that are not push launches.
 *   2. Forward push launches to [RouteActivity], all others to [MainActivity].
 */
class SplashActivity : AppCompatActivity() {

    private val logTag = "SplashActivity"

    private fun trackSelfStart() {
        EventTracker.track(EventFactory.create(eventId = "app_cold_launch", value = "seft_start"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LaunchTimingRecorder.markNodeTime("splash_init_start")
        // The metadata fetch starts before super.onCreate, and only when PlatformFlags.enabled is
        // false.
        if (!PlatformFlags.enabled) {
            SplashAdManager.startMetadataFetch()
        }
        super.onCreate(savedInstanceState)
        if (AppInfo.isAgreed) {
            AppConfigManager.fetchAllConfigs(applicationContext)
        }

        // Uses the same Firebase Cloud Messaging marker as RouteActivity.isPushLaunch, so both
        // classes agree on what a push launch is.
        val targetActivity = if (intent?.extras?.containsKey("google.message_id") == true) {
            RouteActivity::class.java
        } else {
            SplashAdManager.setSupportAd(true)
            trackSelfStart()
            MainActivity::class.java
        }

        // The flag is written to this intent before it is copied, so the target sees
        // handleAppConfig=true. RouteActivity then skips its own config fetch.
        intent.putExtra("handleAppConfig", true)
        val jumpToIntent = Intent(intent)
            .setComponent(ComponentName(this, targetActivity))
        startActivity(jumpToIntent)

        finish()
        // finish() only schedules the close, so this mark is still recorded inside onCreate.
        LaunchTimingRecorder.markNodeTime("splash_init_end")
    }
}
