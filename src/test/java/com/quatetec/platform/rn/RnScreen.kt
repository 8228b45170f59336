/*
 * Wraps an RNActivity controller and reaches NativePluginModule through the app's React context,
 * so tests call plugins exactly as JS does. Each call's outcome is collected in the Answer promise
 * stub. start only issues the call, and call also runs the main looper until Answer is settled.
 * answerStarted plays back the result of a screen the plugin launched for a result. close must be
 * called to tear the activity down.
 */
package com.quatetec.platform.rn

import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.quatetec.TestEnv
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.RNActivity
import com.quatetec.platform.rn.wrapper.NativePluginModule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The RN screen as the app opens it (agreed, unless one is given), and plugin calls as JS makes them through NativePluginModule. */
class RnScreen(
    private val controller: ActivityController<RNActivity> = run {
        /**
         * The default argument runs at construction and agrees first, so the screen starts without
         * the consent dialog.
         */
        UserAgreement.instance.setAgreed(true)
        Robolectric.buildActivity(RNActivity::class.java, Intent(TestEnv.app(), RNActivity::class.java)).setup()
    }
) {
    val activity: RNActivity get() = controller.get()
    // The module is looked up again on every access through the activity's React context; the !!
    // fails the call if it is not registered.
    val module get() = (activity.application as ReactApplication).reactNativeHost.reactContext.getNativeModule(NativePluginModule::class.java)!!

    /** The promise's answer: the resolved map, or "CODE: message" when rejected. */
    class Answer : Promise {
        /**
         * Volatile so that a promise settled off the main thread is seen by the polling in call.
         */
        @Volatile var value: Map<String, Any?>? = null
        @Volatile var error: String? = null
        /**
         * Resolution assumes a ReadableMap payload and copies it into a plain HashMap.
         */
        override fun resolve(value: Any?) { this.value = (value as ReadableMap).toHashMap() }
        override fun reject(code: String, message: String?) { error = "$code: $message" }
        /**
         * The throwable is dropped; only the code and message are kept.
         */
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        /**
         * Settled once either field is set, whether by resolve with a map or by either reject.
         */
        val done get() = value != null || error != null
    }

    // Every Number is stored as a double, as JS numbers are, and a List becomes a ReadableArray
    // over a copy. Values of any other type are skipped without error.
    fun map(vararg params: Pair<String, Any>): ReadableMap = Arguments.createMap().apply {
        for ((k, v) in params) when (v) {
            is String -> putString(k, v)
            is Boolean -> putBoolean(k, v)
            is Number -> putDouble(k, v.toDouble())
            is ReadableMap -> putMap(k, v)
            is List<*> -> putArray(k, ReadableArray { ArrayList<Any?>(v) })
        }
    }

    /** callPlugin; the promise is settled later. */
    fun start(pluginId: String, method: String, vararg params: Pair<String, Any>) =
        Answer().also { module.callPlugin(pluginId, method, map(*params), it) }

    /** callPlugin, waiting (main looper running) until the promise is settled. */
    fun call(pluginId: String, method: String, vararg params: Pair<String, Any>) =
        start(pluginId, method, *params).also { answer -> TestEnv.idleUntil { answer.done } }

    /** Answers the screen this one started for a result, once it has been started. */
    fun answerStarted(resultCode: Int, data: android.content.Intent? = null): android.content.Intent {
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        // Waits until the plugin has started a screen for a result. It then delivers resultCode
        // and data for that intent to this activity and returns the intent, so the caller can
        // check its action or target.
        TestEnv.idleUntil { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, resultCode, data)
        return started
    }

    fun close() {
        controller.pause().stop().destroy()
    }
}
