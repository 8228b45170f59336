/*
 * Catches WebView navigations whose URL carries a non-empty linkType query parameter and posts
 * them as a JSON global event instead of loading them. Every other navigation falls through to
 * BaseWebViewClient.
 */
package com.quatetec.platform

import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.quatetec.common.livedata.EventLiveData
import com.quatetec.common.log.AppLog
import org.json.JSONObject

open class AppWebViewClient(bridge: Bridge) : BaseWebViewClient(bridge) {
    private var logTag = "AppWebViewClient"

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        try {
            val url = request.url
            if (url != null) {
                AppLog.instance.debug(logTag, "shouldOverrideUrlLoading url == $url")
                if (url.isHierarchical && !TextUtils.isEmpty(url.getQueryParameter("linkType"))) {
                    EventLiveData.instance.postGlobalEvent(
                        true, JSONObject().apply {
                            put("url", url.toString())
                            put("isAdjustLink", false)
                        }.toString()
                    )
                    return true
                }
            }
        } catch (e: Throwable) {
            AppLog.instance.error(
                logTag,
                " shouldOverrideUrlLoading e == $e, request url == ${request.url}"
            )
            // Any failure while building or posting the event still consumes the navigation, so
            // the WebView never loads that URL.
            return true
        }
        // Both checks failed, so the base client's reserved-URL check and Capacitor's handling
        // decide what happens.
        return super.shouldOverrideUrlLoading(view, request)
    }
}
