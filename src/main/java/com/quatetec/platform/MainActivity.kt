/*
 * Runs the app's launch sequence. The system splash screen stays up while a flag is set, until the
 * page reports it has rendered and privacy is settled; then the splash closes, an optional splash
 * ad is shown, and the page is told through SplashCloseRequest. A 5-second timeout closes the
 * splash on its own if the page never reports, and on first run a user-agreement dialog replaces
 * the splash. It also routes startup intents, checks for updates, switches the bridge's server
 * path after an update and forwards tracked events to the page.
 */
package com.quatetec.platform

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.OnBackPressedCallback
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.capacitorjs.plugins.qpon.InitStateLiveData
import com.quatetec.common.log.AppLog
import com.quatetec.common.network.NetUtils
import com.quatetec.common.track.EventTracker
import com.quatetec.platform.ad.SplashAdManager
import com.quatetec.platform.config.AppConfigManager
import app.appsflyer.AppsFlyerManager
import org.json.JSONObject
import app.device.SdkInitializer
import tracking.TrackEventFactory
import app.update.AppUpdateChecker
import app.update.UpdateSettings
import app.host.AppInfo
import app.host.LaunchTimingRecorder
import app.host.RouteManager

class MainActivity : BaseBridgeActivity() {
    private var splashScreen: SplashScreen? = null
    private var showUserAgreement = false
    private val startTimeKey = "qpon_start_time"
    private val splashTimeoutMs = 5000L
    private val updateChecker = AppUpdateChecker()
    /**
     * Read by the splash keep-on-screen condition. Once false it stays false, and every later
     * closeSplashScreen call only reports false.
     */
    private var splashOpen = true
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Passes no callback, so a timeout close shows the ad but sends no SplashCloseRequest. That
     * request comes later, when the init-state observer calls closeSplashScreen and gets false.
     */
    private val timeoutRunnable =
        Runnable { closeSplashScreen(null) } // 启动屏超时关闭任务，可显式注销

    // ==========================================
    // 初始化与生命周期
    // ==========================================

    override fun onCreate(savedInstanceState: Bundle?) {
        LaunchTimingRecorder.markNodeTime("rn_page_init_start")
        AppConfigManager.checkSelfUpgrade(this)
        // installSplashScreen has to run before super.onCreate. The back callback registered next
        // swallows every back press in this activity.
        setupSplashScreen()
        registerBackPressCallback()
        super.onCreate(savedInstanceState)
        AppLog.info("MainActivity", "onCreate")
        InitStateLiveData.reset()
        AppsFlyerManager.handleDeepLink(intent, this)
        val isAgreed = AppInfo.isAgreed
        observeInitState(isAgreed)
        // On first run splashOpen is already false, so no timeout is scheduled and the agreement
        // dialog is visible at once.
        if (!isAgreed) {
            showUserAgreement = true
            registerUserAgreementListener()
            UserNoticeDialog.show(this)
        } else {
            // 延迟5秒后关闭启动屏
            mainHandler.postDelayed(timeoutRunnable, splashTimeoutMs)
        }
        // 设置 Web 相关组件
        bridge?.apply {
            setWebViewClient(AppWebViewClient(this))
            webView?.apply {
                setWebChromeClient(AppWebChromeClient(bridge))
            }
        }
    }

    override fun onDestroy() {
        // Unschedules the timeout so it cannot fire against a destroyed activity.
        mainHandler.removeCallbacks(timeoutRunnable)
        splashScreen = null
        SplashAdManager.onDestroy(this)
        EventTracker.track(
            TrackEventFactory.create(eventName = "app_kill", timestamp = System.currentTimeMillis()),
            true
        )
        InitStateLiveData.reset()
        RouteManager.clearBridge(bridge)
        // 禁用事件跟踪器
        EventTracker.disable()
        super.onDestroy()

    }

    override fun onNewIntent(intent: Intent) {
        // The base handler sends the new extras to the page as onIntentParams before routing uses
        // the new intent.
        super.onNewIntent(intent)
        setIntent(intent)
        RouteManager.flushStartupNavigation(intent)
        if (AppInfo.isAgreed) {
            updateChecker.checkForUpdate(this)
        }
    }

    override fun onStart() {
        super.onStart()
        updateChecker.registerUpdateLauncher(this)
    }

    // ==========================================
    // 启动屏与广告核心逻辑
    // ==========================================

    private fun setupSplashScreen() {
        // Example: with the user not yet agreed, true && false gives false, so the keep condition
        // releases the splash on its first check.
        splashOpen = splashOpen && AppInfo.isAgreed
        splashScreen = installSplashScreen().apply {
            setKeepOnScreenCondition { splashOpen }
        }
    }

    /**
     * 关闭启动屏并展示开屏广告。
     * 若启动屏已关闭则直接回调 false 并返回。
     */
    private fun closeSplashScreen(onNewUrl: ((showed: Boolean) -> Unit)?) {
        AppLog.debug("MainActivity", "closeSplashScreen")
        if (!splashOpen) {
            AppLog.debug("MainActivity", "closeSplashScreen already closed, skip")
            onNewUrl?.invoke(false)
            return
        }
        // A non-null ad URL is sent through dispatchEvent as a url object with no eventType, so
        // the page receives it as onDataReceived. A null URL invokes no callback from this branch.
        SplashAdManager.showAd(
            activity = this,
            adCallback = { url ->
                if (url != null) {
                    dispatchEvent(JSONObject().apply {
                        put("url", url)
                    }.toString())
                    onNewUrl?.invoke(true)
                }
            },
            skipAdCallback = {
                updateChecker.checkForUpdate(this)
                onNewUrl?.invoke(false)
            }
        )
        // Cleared right after requesting the ad, so a second call, from the timeout or the
        // observer, takes the early return.
        splashOpen = false
    }

    private fun sendSplashCloseRequest(adLinkOpened: Boolean) {
        try {
            bridge?.triggerWindowJSEvent(
                "SplashCloseRequest",
                JSONObject().apply {
                    put("isShowUserAgreement", showUserAgreement)
                    put("isApplication", PlatformFlags.enabled)
                }.toString()
            )
            AppLog.debug("MainActivity", "SplashCloseRequest")
        } catch (_: Throwable) {
        }
        // Reset after its value is sent, so only the first close request can report it as true.
        PlatformFlags.enabled = false

        // 回调为 false 时，按当前启动 Intent 处理路由
        if (!adLinkOpened) {
            // When a splash ad link was opened, startup routing is skipped so it does not override
            // the ad's URL.
            RouteManager.flushStartupNavigation(intent)
        }

        // 写入启动时间
        bridge?.webView?.evaluateJavascript(
            "sessionStorage.setItem('$startTimeKey', '${LaunchTimingRecorder.getNodeTime("app_launcher_time")}');",
            null
        )
        LaunchTimingRecorder.saveTimings()
    }

    // ==========================================
    // 初始化监听与事件分发
    // ==========================================

    private fun observeInitState(isAgreed: Boolean) {
        LaunchTimingRecorder.markNodeTime("container_launcher_time")
        // 监听初始化状态
        InitStateLiveData.observe(this) { state ->
            AppLog.debug("MainActivity", "${state.render},${state.userPrivacy},${state.closeSplash}")
            // The page must have rendered, and privacy must be accepted either in this launch or
            // from an earlier agreement. An emission with render true but neither privacy flag
            // does nothing.
            if (state.render == true && (state.userPrivacy == true || isAgreed)) {
                AppLog.info("MainActivity", "js init")
                RouteManager.setBridge(bridge)
                if (splashOpen) {
                    mainHandler.removeCallbacks(timeoutRunnable) // 停止并清除延迟定时器
                }
                closeSplashScreen { adLinkOpened ->
                    sendSplashCloseRequest(adLinkOpened)
                }
                EventTracker.enable { data ->
                    AppLog.debug("MainActivity", "report event:$data")
                    bridge?.triggerWindowJSEvent("data_report", JSONObject().apply {
                        put("trackEvents", data)
                    }.toString())
                }
            }
        }
        // 更新提醒
        UpdateSettings.updateEvent().observe(this) { updated ->
            AppLog.debug("MainActivity", "update:$updated")
            if (updated == true) {
                val path = NetUtils.getBasePath(this@MainActivity)
                // Public bases go to setServerAssetPath, others to setServerBasePath. The reset
                // afterwards clears the flag so the switch is applied once per update.
                if (NetUtils.isPublicBase(this)) {
                    bridge.setServerAssetPath(path)
                } else {
                    bridge.setServerBasePath(path)
                }
                UpdateSettings.reset()
            }
        }
    }

    /**
     * 注册返回处理，拦截系统返回键且不做处理
     */
    private fun registerBackPressCallback() {
        onBackPressedDispatcher.addCallback(this, BackPressCallback())
    }

    // ==========================================
    // 内部回调与处理类
    // ==========================================

    class BackPressCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // 拦截返回键，不做任何处理
        }
    }

    /** 注册用户协议同意结果监听 */
    private fun registerUserAgreementListener() {
        supportFragmentManager.setFragmentResultListener(
            "USER_AGREEMENT_AGREE",
            this
        ) { requestKey: String, result: Bundle ->
            SdkInitializer.init()
            updateChecker.checkForUpdate(this)
            InitStateLiveData.setUserAgreed(true)
            AppConfigManager.fetchAllConfigs(applicationContext)
            AppLog.info("MainActivity", "initUserAgreementListener")
        }
    }

}
