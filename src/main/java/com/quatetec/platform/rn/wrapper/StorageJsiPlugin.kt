/*
 * Hands storage calls from the RN bridge to NativePluginCollector.dispatchStorageMethod along with
 * the activity, either on the caller's thread through call or on the IO dispatcher through
 * callSuspend.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import com.quatetec.platform.rn.jsi.RnBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Storage JSI methods for RN.
 */
class StorageJsiPlugin(private val activity: AppCompatActivity) : RnBridge.Plugin {

    override fun call(method: String, params: String, callback: (String) -> Unit) {
        // Runs on whichever thread invoked call, with no dispatcher switch.
        NativePluginCollector.dispatchStorageMethod(activity, method, params, callback)
    }

    override suspend fun callSuspend(method: String, params: String, callback: (String) -> Unit) =
        withContext(Dispatchers.IO) { NativePluginCollector.dispatchStorageMethod(activity, method, params, callback) }
}
