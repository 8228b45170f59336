/*
 * Adds guards and fallbacks shared by the app's WebView clients on top of Capacitor's bridge
 * client. Navigation to Capacitor-reserved URLs is blocked before Capacitor sees it. Image
 * requests are served from Glide's download cache with a permissive CORS header, and otherwise
 * fall back to Capacitor. File and scheme load errors are logged. A crashed renderer is detached
 * and destroyed instead of taking the app down.
 */
package com.quatetec.platform

import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.host.UrlUtils
import app.host.UrlValidator
import com.bumptech.glide.Glide
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import com.quatetec.common.log.AppLog
import java.io.FileInputStream
import java.net.URLConnection
import java.util.concurrent.TimeUnit

abstract class BaseWebViewClient(private val bridge: Bridge) : BridgeWebViewClient(bridge) {
    private val logTag = "BaseWebViewClient"

    /**
     * Attached to every image response served from the Glide cache, so pages on any origin can
     * read those images.
     */
    private val corsHeaders = mapOf(
        "Access-Control-Allow-Origin" to "*"
    )

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // 仅主框架导航才拦截内部资源请求
        if (request.isForMainFrame) {
            val url = request.url
            val urlStr = url?.toString()
            // Only top-level navigations reach this check, so a reserved URL requested by a
            // subframe is left to Capacitor.
            if (UrlValidator.isCapacitorReservedUrl(urlStr)) {
                AppLog.instance.error(logTag, "blocked_capacitor_reserved_top_level_navigation")
                return true // 拦截跳转
            }
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * This older String overload carries no frame information, so it blocks a reserved URL
     * whatever frame asked for it.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (UrlValidator.isCapacitorReservedUrl(url)) {
            AppLog.instance.error(logTag, "blocked_capacitor_reserved_top_level_navigation")
            return true // 拦截跳转
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    /**
     * Blocks for at most 3 seconds while Glide downloads the image or finds it in its cache. A
     * timeout, interruption or load failure returns null, and the caller then lets Capacitor serve
     * the request.
     */
    private fun loadImageResponse(url: String): WebResourceResponse? {
        try {
            val file = Glide.with(bridge.context)
                .downloadOnly()
                .load(url)
                .submit()
                .get(3, TimeUnit.SECONDS)

            val mimeType = URLConnection.guessContentTypeFromName(url) ?: "image/*"

            return WebResourceResponse(
                mimeType,
                "UTF-8",
                200,
                "OK",
                corsHeaders,
                FileInputStream(file)
            )
        } catch (e: Exception) {
            return null
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Capacitor's handling runs first. Only the three file and scheme error codes below are
        // logged; every other error code passes silently.
        super.onReceivedError(view, request, error)
        when (error.errorCode) {
            WebViewClient.ERROR_FILE_NOT_FOUND -> {
                AppLog.instance.error(logTag,"ERROR_FILE_NOT_FOUND: File not found for ${request.url}, desc: ${error.description}")
            }
            WebViewClient.ERROR_FILE -> {
                AppLog.instance.error(logTag,"ERROR_FILE: Failed to load file for ${request.url}, desc: ${error.description}")
            }
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> {
                AppLog.instance.error(logTag,"ERROR_UNSUPPORTED_SCHEME: Unsupported URL scheme ${request.url}, desc: ${error.description}")
            }
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // 防止 WebView 崩溃导致应用闪退; a WebView whose renderer is gone cannot be used again, so it
        // is taken off the screen and destroyed.
        view?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        // Returning true tells the system the app handled the renderer loss. Returning false would
        // let the system kill the app process.
        return true;
    }


    /**
     * WebView calls this off the main thread, which is why loadImageResponse may block waiting for
     * Glide.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url.toString()

        return when {
            UrlUtils.isImageUrl(url) -> {
                // UrlUtils decides what counts as an image URL. When the cache download fails,
                // Capacitor serves the request as it normally would.
                loadImageResponse(url) ?: super.shouldInterceptRequest(view, request)
            }
            else -> super.shouldInterceptRequest(view, request)
        }
    }

}
