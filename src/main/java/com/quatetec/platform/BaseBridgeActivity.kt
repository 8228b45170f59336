/*
 * Hosts a Capacitor web bridge and feeds native events into its page. onCreate styles the toolbar,
 * status bar and WebView, then subscribes to two event channels whose string payloads all go
 * through dispatchEvent to window events. New intents have their extras serialized off the main
 * thread and raised as onIntentParams. Subclasses reuse dispatchEvent to push their own JSON to
 * the page through the same routing rules.
 */
package com.quatetec.platform

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.BridgeActivity
import com.quatetec.common.livedata.EventLiveData
import com.quatetec.common.log.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.host.AppInfo
import app.host.StatusBarStyler
import jsb.InterceptingMessageHandler

/**
 * Capacitor [BridgeActivity] 基类：
 * - 统一处理：事件分发到 WebView、状态栏样式、图片长按菜单关闭等
 */
open class BaseBridgeActivity : BridgeActivity() {

    /**
     * 统一日志 tag
     */
    private val logTag = "BaseBridgeActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置 ActionBar
        findViewById<Toolbar>(R.id.toolbar)?.also { setSupportActionBar(it) }
        // A null title keeps the toolbar from showing the activity label.
        supportActionBar?.setTitle(null)

        // 设置沉浸式状态栏
        StatusBarStyler.setImmersiveMode(this)

        // 禁用垂直滚动条
        disableVerticalScrollBar()

        //设置文字比例
        bridge?.webView?.settings?.textZoom = 100

        // 设置 WebView 白色背景
        setWebViewWhiteBackground()

        // Content that is not a String is ignored. For single-consume wrappers the first observer
        // to see one marks it consumed, so a LiveData redelivery, for example to an observer
        // registered after a recreate, does not dispatch the same event twice.
        EventLiveData.getGlobalEvent()
            .observe(this) { wrapper ->
                if (wrapper == null) return@observe
                val resultJson: String = wrapper.content as? String ?: return@observe
                if (wrapper.isSingleConsume && wrapper.isConsumed) return@observe
                if (wrapper.isSingleConsume) {
                    wrapper.isConsumed = true
                }
                dispatchEvent(resultJson)
            }
        // Notification channel events follow exactly the same consume rules and dispatch path as
        // the global channel.
        EventLiveData.getChannel("EVENT_TYPE_NOTIFICATION")
            .observe(this) { wrapper ->
                if (wrapper == null) return@observe
                val resultJson: String = wrapper.content as? String ?: return@observe
                if (wrapper.isSingleConsume && wrapper.isConsumed) return@observe
                if (wrapper.isSingleConsume) {
                    wrapper.isConsumed = true
                }
                dispatchEvent(resultJson)
            }
        // 检查 Bridge 是否初始化
        if (bridge == null) {
            AppLog.error(logTag, "onCreate bridge is null")
        }
        // 插件调用前的 JSB 域名校验
        bridge?.let { InterceptingMessageHandler.install(it) }
        // 图片长按：拦截 WebView 原生长按对话框
        installImageLongPressGuard()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Extras are converted on the IO dispatcher, then the window event is raised back on the
        // main thread that lifecycleScope uses; any failure is only logged.
        lifecycleScope.launch {
            try {
                val extrasJson = withContext(Dispatchers.IO) {
                    AppInfo.extrasToJson(intent)
                }
                bridge?.triggerWindowJSEvent("onIntentParams", extrasJson)
            } catch (e: Exception) {
                AppLog.errorWithException(logTag, "onNewIntent error: ${e.message}", e)
            }
        }
    }

    private fun disableVerticalScrollBar() {
        bridge?.webView?.isVerticalScrollBarEnabled = false
    }

    private fun setWebViewWhiteBackground() {
        bridge?.webView?.setBackgroundColor(Color.WHITE)
    }

    /**
     * 事件分发：解析事件 JSON，按事件类型下发到 webview。
     */
    fun dispatchEvent(result: String) {
        try {
            // An eventType of EVENT_TYPE_LISTENER raises a window event named by eventName;
            // anything else, including JSON with no eventType such as a bare url object, goes out
            // as onDataReceived. Malformed JSON throws here and the event is dropped without a
            // log.
            val eventJson = JSONObject(result)
            val eventType = eventJson.optString("eventType")
            val eventName = eventJson.optString("eventName")
            AppLog.debug(logTag, "cap-eventName: , cap-result: $result")
            if (eventType == "EVENT_TYPE_LISTENER") {
                // 监听
                bridge?.triggerWindowJSEvent(
                    eventName,
                    result
                )
            } else {
                bridge?.triggerWindowJSEvent(
                    "onDataReceived",
                    result
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * 阻止长按图片时弹出原生长按对话框。
     */
    private fun installImageLongPressGuard() {
        // Returning true consumes the long click, so the WebView's default long-press handling for
        // images never runs; other hit types, and any exception, return false and keep normal
        // behavior.
        val blockIfImage: (View) -> Boolean = { view ->
            try {
                val hit = (view as? WebView)?.hitTestResult
                val isImage = hit != null &&
                        (hit.type == WebView.HitTestResult.IMAGE_TYPE ||
                                hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                isImage
            } catch (e: Exception) {
                AppLog.warn(logTag, "disableImageLongPress error: ${e.message}")
                false
            }
        }
        bridge?.webView?.setOnLongClickListener(blockIfImage)
    }
}
