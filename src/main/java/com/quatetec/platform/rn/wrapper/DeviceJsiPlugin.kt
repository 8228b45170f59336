/*
 * Forwards device requests from the bridge to NativePluginCollector.dispatchDeviceMethod with the
 * held activity, either directly or from a coroutine.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Device bridge plugin.
 */
class DeviceJsiPlugin(
    private val activity: AppCompatActivity,
) : RnBridge.Plugin {
    /**
     * Runs on the caller's thread, since no switch to the main thread happens here.
     */
    override fun call(method: String, params: String, callback: (String) -> Unit) {
        NativePluginCollector.dispatchDeviceMethod(activity, method, params, callback)
    }

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.Main) { NativePluginCollector.dispatchDeviceMethod(activity, method, params, callback) }
}
