package com.quatetec.platform.rn.jsi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.device.DeviceIdentityStore
import app.device.DeviceManager
import app.device.NtesCsDeviceManager
import app.device.SdkInitializer
import com.quatetec.common.utils.NetworkUtils
import com.quatetec.common.utils.UserAgreement
import com.quatetec.platform.rn.RNEventEmitter
import org.json.JSONObject
import stdidsupport.StdIdSupport
import java.util.Calendar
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

    private fun insets() = ViewCompat.getRootWindowInsets(activity.window.decorView)
        ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())

    fun getSafeArea(request: JsiRequest) {
        val insets = insets()
        request.resolve(JSONObject().put("top", insets?.top ?: 0).put("bottom", insets?.bottom ?: 0)
            .put("left", insets?.left ?: 0).put("right", insets?.right ?: 0))
    }

    fun getStatusBarHeight(request: JsiRequest) = request.resolve(JSONObject().put("statusBarHeight", insets()?.top ?: 0))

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
        val agreed = UserAgreement.instance.isAgreed()
        val stdId = if (agreed) runCatching { JSONObject(DeviceManager.getStdId(activity)) }.getOrElse { JSONObject() } else JSONObject()
        request.resolve(JSONObject().apply {
            put("androidVersion", Build.VERSION.RELEASE)
            put("androidVersionCode", Build.VERSION.SDK_INT)
            put("osType", 0)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            put("deviceId", if (agreed) DeviceManager.getStdId(activity) else "")
            put("adId", if (agreed) DeviceManager.getAdvertisingId(activity) else "")
            put("isDarkMode", DeviceManager.isDarkMode(activity))
            put("screenHeight", DeviceManager.getScreenHeight(activity))
            put("screenWidth", DeviceManager.getScreenWidth(activity))
            put("dfp", if (agreed) NtesCsDeviceManager.getDfp() else "")
            for (key in listOf("guid", "ouid", "apid", "duid")) put(key, stdId.optString(key, ""))
            put("timeZone", Calendar.getInstance().timeZone.id)
        })
    }
}
