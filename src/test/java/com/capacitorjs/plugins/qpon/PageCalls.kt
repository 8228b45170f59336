package com.capacitorjs.plugins.qpon

import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The page's calls that are answered later or never (keep-alive listeners, calls the code leaves open). */
object PageCalls {
    private var ids = 0

    fun mainActivity(agreed: Boolean = true): MainActivity {
        TestEnv.webViewPackage()
        TestEnv.app()
        UserAgreement.instance.setAgreed(agreed)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts the call as the page does and returns its callbackId without waiting. */
    fun post(bridge: Bridge, pluginId: String, methodName: String, options: JSObject = JSObject()): String {
        val callbackId = "page-${++ids}"
        val handler = shadowOf(bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString())
        return callbackId
    }

    /** Every answer the page received for [callbackId] so far, after letting the main looper run. */
    fun answers(callbackId: String): List<JSObject> {
        TestEnv.idleUntil { true }
        return TestEnv.answers().filter { it.getString("callbackId") == callbackId }
    }

    fun awaitAnswer(callbackId: String): JSObject {
        var found: JSObject? = null
        TestEnv.idleUntil { found = TestEnv.answers().firstOrNull { it.getString("callbackId") == callbackId }; found != null }
        return found ?: throw AssertionError("no answer for $callbackId")
    }
}
