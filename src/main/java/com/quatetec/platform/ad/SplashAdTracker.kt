/*
 * Builds and sends splash-ad analytics events through EventTracker. Click and view events each
 * start from a fresh copy of the shared parameters taken from SplashAdData and add their own type
 * fields. The preload-failure event is a fixed result event and carries no ad data.
 */
package com.quatetec.platform.ad

import com.quatetec.common.track.EventTracker
import tracking.EventBuilder
import org.json.JSONObject

/**
 * 开屏广告埋点。
 */
object SplashAdTracker {

    // ── 内部公共字段构建 ──────────────────────────────────────────────────────

    private fun buildTrackParams(data: SplashAdData): JSONObject = JSONObject().apply {
        put("event_page",  "app_splash_page")
        put("plan_id",     data.planId)
        put("is_ad",       data.isAd())
        // ad_seq and ad_place are constants, written both at the top level and again inside
        // adTrace.
        put("ad_seq",      "1")
        put("ad_place",    "splash_ad")
        put("merchant_id", data.merchantId)
        put("landing_url", data.jumpLink)
        // adTrace is stored as a serialized JSON string, not a nested object, and repeats plan_id,
        // merchant_id, ad_seq and ad_place.
        put("adTrace", JSONObject().apply {
            put("plan_id",     data.planId)
            put("merchant_id", data.merchantId)
            put("ad_seq",      "1")
            put("ad_place",    "splash_ad")
        }.toString())
    }

    // ── 公开接口 ─────────────────────────────────────────────────────────────

    fun trackClick(adData: SplashAdData, clickArea: String) {
        // buildTrackParams returns a new JSONObject on each call, so type and click_area added
        // here never carry over into another event.
        val params = buildTrackParams(adData).apply {
            put("type",       "click")
            put("click_area", clickArea)
        }
        EventTracker.track(EventBuilder.buildEvent("app_splash_click", "customer_public_component", params))
    }

    fun trackView(adData: SplashAdData) {
        val params = buildTrackParams(adData).apply {
            put("type", "view")
        }
        EventTracker.track(EventBuilder.buildEvent("app_splash_view", "customer_public_component", params))
    }

    fun trackPreloadFailure() {
        EventTracker.track(EventBuilder.buildResultEvent("splash_ad", "splash_ad_preload_bitmap", "FAILURE", "preload_fail"))
    }
}
