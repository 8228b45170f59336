/*
 * Lets the web layer read and clear entries in PageDataStore, query and end the current WebView,
 * and open a MultiWebViewActivity. openWebView turns the optional toolbar and status bar objects
 * into ToolbarParam and StatusBarParam extras, starts the activity by class name, and then wipes
 * PageDataStore. Calls that touch the WebView or finish the activity move to the UI thread and
 * resolve from there.
 */
package com.capacitorjs.plugins.qpon

import android.content.Intent
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import androidx.core.content.ContextCompat
import org.json.JSONObject
import store.PageDataStore

@CapacitorPlugin(name = "AppWebView")
class AppWebViewPlugin : Plugin() {
    /**
     * Missing flags default to false through optBoolean; input that is not a JSON object,
     * including the blank string openWebView passes when the option is absent, returns null.
     */
    private fun parseToolbarParam(json: String): ToolbarParam? {
        return try {
            val obj = JSONObject(json)
            ToolbarParam(
                displayToolbar = obj.optBoolean("displayToolbar"),
                displayShare = obj.optBoolean("displayShare"),
                displayCollection = obj.optBoolean("displayCollection"),
                displayMore = obj.optBoolean("displayMore")
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun parseStatusBarParam(json: String): StatusBarParam? {
        return try {
            val obj = JSONObject(json)
            StatusBarParam(
                immersive = obj.optBoolean("immersive"),
                backgroundColor = obj.optString("backgroundColor", null)
            )
        } catch (e: Exception) {
            null
        }
    }

    @PluginMethod
    fun getPageData(call: PluginCall) {
        val key = call.getString("pageData")
        if(key != null) {
            val value = PageDataStore.get(key)
            if(value == null) {
                // Only an absent key is rejected; a key cleared by clearPageDataByKey still
                // resolves with its empty value.
                call.reject("key is not exit")
                return
            }
            val result = JSObject()
            // The requested key becomes the field name, e.g. pageData "order" resolves as {order:
            // value}.
            result.put(key, value)
            call.resolve(result)
            return
        }
        call.reject("key is null")
    }

    @PluginMethod
    fun clearPageDataByKey(call: PluginCall) {
        val key = call.getString("pageData")
        if(key != null) {
            // Writes an empty value instead of removing the key, so a later getPageData resolves
            // rather than rejects.
            PageDataStore.put(key, "")
            call.resolve()
            return
        }
        call.reject("key is null")
    }

    @PluginMethod
    fun clearPageData(call: PluginCall) {
        PageDataStore.clear()
        call.resolve()
    }

    @PluginMethod
    fun canGoBack(call: PluginCall) {
        val webView = bridge.webView
        if (webView != null) {
            // WebView methods must run on the UI thread, so both the check and the resolve happen
            // there.
            activity.runOnUiThread {
                val canGoBack = webView.canGoBack()
                val result = JSObject()
                result.put("canGoBack", canGoBack)
                call.resolve(result)
            }
        } else {
            call.reject("WebView is not initialized")
        }
    }

    @PluginMethod
    fun exitWebView(call: PluginCall) {
        bridge.activity.runOnUiThread(java.lang.Runnable {
            // The resolve is sent after finish is requested on the hosting activity.
            bridge.activity.finish()
            call.resolve()
        })
    }

    @PluginMethod
    fun openWebView(call: PluginCall) {
        // 获取url参数和param参数（JSObject类型）
        val url = call.getString("url")
        if (url == null) {
            call.reject("URL is required")
            return
        }

        val toolbarParamJson = call.getObject("toolbarParam")
        val statusBarParamJson = call.getObject("statusBarParam")

        // A missing object becomes a blank string, which the parsers turn into null, so a null
        // extra is put.
        val toolbarParam = toolbarParamJson?.toString() ?: ""
        val statusBarParam = statusBarParamJson?.toString() ?: ""

        var toolbarParamObj: ToolbarParam? = parseToolbarParam(toolbarParam)
        var statusBarParamObj : StatusBarParam? = parseStatusBarParam(statusBarParam)

        // 启动 MultiWebViewActivity
        val intent = Intent()
        // The activity is named by a string, so moving or renaming it breaks only at runtime.
        intent.setClassName(activity.packageName, "com.quatetec.platform.MultiWebViewActivity")
        intent.putExtra("isFromApp", true)
        intent.putExtra("url", url)
        intent.putExtra("toolbarParam", toolbarParamObj)
        intent.putExtra("statusBarParam", statusBarParamObj)
        ContextCompat.startActivity(activity, intent, null)
        // Every stored entry is cleared once the launch is requested; the call resolves without
        // waiting for the new page.
        PageDataStore.clear()
        call.resolve()
    }
}
