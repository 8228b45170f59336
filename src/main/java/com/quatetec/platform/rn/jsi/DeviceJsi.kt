package com.quatetec.platform.rn.jsi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.appcompat.app.AppCompatActivity
import app.device.DeviceIdentityStore
import app.device.NtesCsDeviceManager
import app.device.SdkInitializer
import com.capacitorjs.plugins.qpon.AppDevicePlugin
import com.capacitorjs.plugins.qpon.SafeAreaManager
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.rn.RNEventEmitter
import org.json.JSONObject
import stdidsupport.StdIdSupport
import kotlin.concurrent.thread

/**
 * The Device calls, as the Device plugin answers them: device facts and ids (empty until the user
 * has agreed), the safe area, the network state and its changes (event "networkStatusChange").
 */
class DeviceJsi(private val activity: AppCompatActivity) {
    companion object {
        /** One network callback for the process, whichever call set it. */
        private var networkCallback: ConnectivityManager.NetworkCallback? = null
    }

    private fun emptyStdId() = JSONObject().put("guid", "").put("ouid", "").put("apid", "").put("duid", "")

    fun getNetworkStatus(request: JsiRequest) = request.resolve(NetworkUtils.getNetworkInfo(activity))

    /** Emits "networkStatusChange" with the network state on every change; answers the state now. */
    fun setNetworkListener(request: JsiRequest) {
        val context = activity.applicationContext
        if (networkCallback == null) {
            val callback = object : ConnectivityManager.NetworkCallback() {
                private fun report() = RNEventEmitter.emit("networkStatusChange", NetworkUtils.getNetworkInfo(context).toString())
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

    fun getCacheStdID(request: JsiRequest) {
        if (!UserAgreement.instance.isAgreed()) return request.resolve(emptyStdId())
        if (!StdIdSupport.isSupported()) return request.reject("StdID SDK unSupported")
        request.resolve(runCatching { JSONObject(DeviceIdentityStore.getStdId()) }.getOrElse { JSONObject() })
    }

    fun getStdID(request: JsiRequest) {
        if (!UserAgreement.instance.isAgreed()) return request.resolve(emptyStdId())
        if (!StdIdSupport.isSupported()) return request.reject("StdID SDK unSupported")
        // The ids are read off the calling thread, as the Device plugin does.
        thread {
            val ids = DeviceIdentityStore.ids
            request.resolve(JSONObject().put("guid", ids.guid).put("ouid", ids.ouid).put("apid", ids.apid).put("duid", ids.duid))
        }
    }

    fun getNTESCSToken(request: JsiRequest) {
        if (!UserAgreement.instance.isAgreed()) return request.resolve(JSONObject().put("dfp", ""))
        SdkInitializer.init()
        val cached = NtesCsDeviceManager.getDfp()
        if (cached.isNotEmpty()) return request.resolve(JSONObject().put("dfp", cached))
        NtesCsDeviceManager.fetchToken({ request.resolve(JSONObject().put("dfp", it)) }, { request.reject("getNTESCSToken fail, code: $it") })
    }

    fun getDeviceInfo(request: JsiRequest) {
        request.resolve(AppDevicePlugin.getData(activity))
    }
}
