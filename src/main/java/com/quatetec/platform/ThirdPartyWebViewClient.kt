package com.quatetec.platform

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.capacitorjs.plugins.qpon.StatusBarParam
import com.capacitorjs.plugins.qpon.ToolbarParam
import com.getcapacitor.Bridge
import com.getcapacitor.Logger
import app.compat.WebViewPoolSettings
import app.host.StatusBarStyler
import app.host.UrlUtils
import jsb.JsbPolicyProvider

open class ThirdPartyWebViewClient(
    private val clientBridge: Bridge,
    private val source: String,
    private var toolbarParam: ToolbarParam?,
    private var statusBarParam: StatusBarParam?,
) :
    BaseWebViewClient(clientBridge) {
    private var logTag = "MultiWebViewClient"
    private var launchExternal = true

    /**
     * 加载三方页面.
     */
    fun loadThirdPartyPage(uri: Uri) {
        val uriStr = uri.toString().replace("${uri.scheme}://${uri.authority}", "")
        val url = UrlUtils.appendQueryParams(uriStr, mapOf("fromPage" to "thirdParty"))
        clientBridge.webView.loadUrl("https://localhost$url")
    }

    fun setLaunchExternal(launchExternal: Boolean) {
        this.launchExternal = launchExternal
    }

    fun setStyleParams(toolbarParam: ToolbarParam?, statusBarParam: StatusBarParam?) {
        this.toolbarParam = toolbarParam
        this.statusBarParam = statusBarParam
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.debug(logTag, "onPageFinished resource is  $source,url is $url")
        if (WebViewPoolSettings.isWebViewPoolEnabled(view?.context)) {
            // With pooled WebViews the history is cleared after every load, so going back cannot
            // reach pages from earlier loads.
            clientBridge.webView.clearHistory()
        }
        val isOnlineResources = UrlUtils.isNotLocalhost(url)
        val activity = clientBridge.activity
        StatusBarStyler.applyStyle(
            activity,
            toolbarParam,
            statusBarParam,
            isOnlineResources
        )
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Any page that starts ends the one-time allowance checked in shouldOverrideUrlLoading.
        launchExternal = false
        Logger.debug(logTag, "onPageStarted url:$url")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        request.url?.let { uri ->
            Logger.debug(logTag, "shouldOverrideUrlLoading url == $uri")
            //除了自有的 H5 页面外，自有链接跳转三方页面时需要将路径携带到 cap 容器内
            if(uri.isHierarchical && UrlUtils.isAllowedHost(uri)){
                // 再次加载三方链接页面
                loadThirdPartyPage(uri)
                // Returning true drops the original request; the rewritten localhost load takes
                // its place.
                return true
            }
            if (JsbPolicyProvider.isAllowed(uri)) return false
            if (uri.scheme == "https"
                && (uri.host == "shop.example" || uri.host == "game.shop.example")
            ) return false
        }
        Logger.debug(logTag, "shouldOverrideUrlLoading launchLoadExternalUrl:$launchExternal")
        // This runs only once: it is the first such request before any page has started, and the
        // WebView loads it itself instead of using the base handling.
        if (launchExternal && !clientBridge.appAllowNavigationMask.matches(request.url.host)) {
            launchExternal = false
            return false
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

}
