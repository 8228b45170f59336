/*
 * Most calls resolve straight from NetworkUtils, SafeAreaManager or AppDevicePlugin; the std-id
 * and token calls reuse AppDevicePlugin's plugin methods by wrapping the request as a PluginCall.
 * Network changes go to JS through one process-wide callback and RNEventEmitter.
 */
package com.quatetec.platform.rn.jsi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.appcompat.app.AppCompatActivity
import com.capacitorjs.plugins.qpon.AppDevicePlugin
import com.capacitorjs.plugins.qpon.SafeAreaManager
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.platform.rn.RNEventEmitter

/**
 * The Device calls, as the Device plugin answers them: device facts and ids (empty until the user
 * has agreed), the safe area, the network state and its changes (event "networkStatusChange").
 */
class DeviceJsi(private val activity: AppCompatActivity) {
    companion object {
        /** One network callback for the process, whichever call set it. */
        private var networkCallback: ConnectivityManager.NetworkCallback? = null
    }

    /** The request as a call of the Device plugin, whose methods below answer it without a bridge. */
    private fun JsiRequest.asCall() = object : PluginCall(null, "Device", PluginCall.CALLBACK_ID_DANGLING, "", JSObject()) {
        override fun resolve(data: JSObject) = this@asCall.resolve(data)
        override fun reject(msg: String) = this@asCall.reject(msg)
    }

    fun getNetworkStatus(request: JsiRequest) = request.resolve(NetworkUtils.getNetworkInfo(activity))

    /** Emits "networkStatusChange" with the network state on every change; answers the state now. */
    fun setNetworkListener(request: JsiRequest) {
        // The application context, so the process-wide callback keeps no activity alive.
        val context = activity.applicationContext
        // Registered once per process; later calls from any instance only answer the current
        // state.
        if (networkCallback == null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Reads the whole state afresh on each event instead of using the network passed
                // in, and sends it as JSON text.
                private fun report() = RNEventEmitter.emit("networkStatusChange", NetworkUtils.getNetworkInfo(context).toString())
                // Only gain and loss of the default network are reported; capability changes emit
                // nothing.
                override fun onAvailable(network: Network) = report()
                override fun onLost(network: Network) = report()
            }
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }
        request.resolve(NetworkUtils.getNetworkInfo(context))
    }

    fun getSafeArea(request: JsiRequest) = request.resolve(SafeAreaManager(activity).safeArea)

    fun getStatusBarHeight(request: JsiRequest) = request.resolve(SafeAreaManager(activity).statusBarHeight)

    fun getCacheStdID(request: JsiRequest) = AppDevicePlugin().getCacheStdID(request.asCall())

    fun getStdID(request: JsiRequest) = AppDevicePlugin().getStdID(request.asCall())

    fun getNTESCSToken(request: JsiRequest) = AppDevicePlugin().getNTESCSToken(request.asCall())

    fun getDeviceInfo(request: JsiRequest) {
        request.resolve(AppDevicePlugin.getData(activity))
    }
}
