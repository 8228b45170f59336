/*
 * Hosts a Capacitor bridge in a separate screen that opens a URL passed in the launch intent.
 * Before super.onCreate, initBridge chooses the server path and config; a start URL on the
 * qponx.com host becomes the bridge's own server URL. After the bridge exists, toolbar and
 * status-bar styles are read from the intent, the start URL is loaded, and a
 * ThirdPartyWebViewClient is installed. That client is kept so the back handler and onNewIntent
 * can restyle it. Back presses walk the WebView history and then finish with RESULT_OK.
 */
package com.quatetec.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import app.host.UrlUtils
import app.host.UrlValidator
import com.capacitorjs.plugins.qpon.StatusBarParam
import com.getcapacitor.CapConfig
import com.getcapacitor.ServerPath
import com.google.gson.Gson
import com.quatetec.common.log.AppLog
import jsb.JsbPolicyProvider

/**
 * Set only in setupWebView, so it stays null when onCreate returns early. onNewIntent then ignores
 * new intents.
 */
class MultiWebViewActivity : BaseBridgeActivity() {
    private var pageController: ThirdPartyWebViewClient? = null
    private var toolbarParams: com.capacitorjs.plugins.qpon.ToolbarParam? = null
    private var statusBarParams: StatusBarParam? = null
    private var logTag = "MultiWebViewActivity"

    private fun parseToolbarParam(intent: Intent?): com.capacitorjs.plugins.qpon.ToolbarParam? {
        // A Serializable extra takes priority. Otherwise a non-empty JSON string under the same
        // key is parsed, and bad JSON is logged and yields null.
        return (intent?.getSerializableExtra("toolbarParam") as? com.capacitorjs.plugins.qpon.ToolbarParam)
            ?: intent?.getStringExtra("toolbarParam")?.takeIf { it.isNotEmpty() }?.let { json ->
                try {
                    Gson().fromJson(json, com.capacitorjs.plugins.qpon.ToolbarParam::class.java)
                } catch (e: Exception) {
                    AppLog.instance.error("MainActivity", "Failed to parse toolbarParam: ${e.message}")
                    null
                }
            }
    }

    private fun parseStatusBarParam(intent: Intent?): StatusBarParam? {
        return (intent?.getSerializableExtra("statusBarParam") as? StatusBarParam)
            ?: intent?.getStringExtra("statusBarParam")?.takeIf { it.isNotEmpty() }?.let { json ->
                try {
                    Gson().fromJson(json, StatusBarParam::class.java)
                } catch (e: Exception) {
                    AppLog.instance.error("MainActivity", "Failed to parse statusBarParam: ${e.message}")
                    null
                }
            }
    }

    private fun parseIntentParams() {
        toolbarParams = parseToolbarParam(intent)
        statusBarParams = parseStatusBarParam(intent)
    }

    /**
     * A missing intent counts as launched from the app. Otherwise the isFromApp extra must be
     * true.
     */
    private fun isLaunchedFromApp(): Boolean {
        return intent == null || intent.getBooleanExtra("isFromApp", false)
    }

    private fun isQponxOrigin(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            val host = Uri.parse(url).host
            host != null && host.equals("qponx.com", ignoreCase = true)
        } catch (e: Exception) {
            AppLog.instance.error(logTag, "isQponxOrigin: failed to parse url=$url, ${e.message}")
            false
        }
    }

    private fun loadStartUrl(url: String?, basePathDefault: Boolean, isQponxOrigin: Boolean) {
        // When the stored base path is the default, this method loads nothing.
        if (basePathDefault) return
        val startUrl = url ?: return
        val webView = bridge?.webView ?: return
        // A qponx.com URL loads at once. Any other URL is posted to the WebView's queue, so it
        // runs after onCreate has finished and setupWebView has installed the client.
        if (isQponxOrigin) {
            webView.loadUrl(startUrl)
        } else {
            webView.post {
                webView.loadUrl(startUrl)
            }
        }
    }

    /**
     * Must run before super.onCreate, which builds the bridge from bridgeBuilder and config. It
     * returns whether the base path is the default, the intent URL, and whether that URL is on
     * qponx.com.
     */
    private fun initBridge(): Triple<Boolean, String?, Boolean> {
        val sharedPreferences = getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
        val basePath = sharedPreferences?.getString("serverBasePath", "public") ?: "public"
        // For example, a stored "public" or "" keeps the default. Any other stored value becomes
        // the bridge's base path.
        val basePathDefault = basePath.isNullOrEmpty() || basePath == "public"
        if (!basePathDefault) {
            bridgeBuilder.setServerPath(ServerPath(ServerPath.PathType.BASE_PATH, basePath))
        }
        val defaults = CapConfig.loadDefault(this)
        val origins = JsbPolicyProvider.instance.getAllowedOrigins(applicationContext).toTypedArray()
        // Allowed navigation is the policy origins plus the default config's origins. Plugin
        // settings are copied from the default config.
        config = CapConfig.Builder(applicationContext).setAllowNavigation(origins + defaults.allowNavigation.orEmpty())
            .setPluginsConfiguration(defaults.getObject("plugins")).create()
        val url = intent.getStringExtra("url")
        val isQponxOrigin = isQponxOrigin(url)
        if (isQponxOrigin && url != null) {
            // This replaces the config built above entirely. The intent URL becomes the server
            // URL, HTML5 mode is off, only policy origins are allowed, and plugin settings are not
            // carried over.
            config = CapConfig.Builder(applicationContext)
                .setServerUrl(url)
                .setHTML5mode(false)
                .setAllowNavigation(origins)
                .create()
        }
        return Triple(basePathDefault, url, isQponxOrigin)
    }

    private fun registerBackHandler() {
        // The callback is registered before the bridge exists and stays enabled. It is looked up
        // lazily through bridge when the button is pressed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentUrl = bridge?.webView?.url
                // On a localhost page the press is consumed and nothing happens, because the
                // callback is enabled but does no work here.
                if (UrlUtils.isNotLocalhost(currentUrl)) {
                    val canGoBack = bridge?.webView?.canGoBack() == true
                    if (canGoBack) {
                        // The launch-time styles are handed back to the client before navigating
                        // back in history.
                        pageController?.setStyleParams(toolbarParams, statusBarParams)
                        bridge?.webView?.goBack()
                    } else {
                        // There is no history left, so the screen returns its launch intent as the
                        // result and closes.
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
        })
    }

    private fun setupWebView() {
        val bridgeInstance = bridge ?: return
        val controller = ThirdPartyWebViewClient(
            bridgeInstance,
            source = "activity",
            toolbarParam = toolbarParams,
            statusBarParam = statusBarParams
        )
        pageController = controller
        // Replaces the client Capacitor installed when it created the bridge, so the client must
        // be set after super.onCreate.
        bridgeInstance.setWebViewClient(controller)
        bridgeInstance.webView?.setWebChromeClient(AppWebChromeClient(bridgeInstance))
    }

    /**
     * Capacitor's BridgeActivity sets AppTheme.NoActionBar; this screen keeps its manifest theme
     * (AppTheme), whose action bar the toolbar option shows.
     */
    override fun setTheme(resid: Int) {
        if (resid != R.style.AppTheme_NoActionBar) super.setTheme(resid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        registerBackHandler()
        val (basePathDefault, startUrl, isQponxOrigin) = initBridge()
        // The bridge and its WebView exist only after this call, so the code from here on may use
        // bridge.
        super.onCreate(savedInstanceState)
        parseIntentParams()

        // For intents not marked isFromApp, the bridge keeps its own start page and the
        // third-party client is never installed.
        if (!isLaunchedFromApp()) return

        // Check intent URL for restricted Capacitor internal routes
        if (UrlValidator.isCapacitorReservedUrl(startUrl)) {
            AppLog.instance.error(logTag, "blocked_capacitor_reserved_top_level_navigation")
            // A reserved start URL cancels the screen before anything is loaded or installed.
            setResult(RESULT_CANCELED, intent)
            finish()
            return
        }
        loadStartUrl(startUrl, basePathDefault, isQponxOrigin)
        setupWebView()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without a client, as after an early return in onCreate, the new intent is ignored.
        val client = pageController ?: return

        client.setLaunchExternal(true)
        // Styles are refreshed from every new intent, even one that carries no URL or is not
        // marked isFromApp.
        client.setStyleParams(parseToolbarParam(intent), parseStatusBarParam(intent))

        if (!intent.getBooleanExtra("isFromApp", false)) return
        val url = intent.getStringExtra("url") ?: return

        // Check intent URL for restricted Capacitor internal routes
        if (UrlValidator.isCapacitorReservedUrl(url)) {
            AppLog.instance.error(logTag, "blocked_capacitor_reserved_top_level_navigation")
            return
        }
        // Loads in the existing WebView, so the new page is added to the back history.
        bridge?.webView?.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up button goes through the same back callback, so it follows the
            // history-then-finish rule.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun getToolbarParams() = toolbarParams

    fun getStatusBarParams() = statusBarParams

    companion object
}
