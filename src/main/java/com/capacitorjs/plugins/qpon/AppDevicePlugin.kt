/*
 * Exposes device facts to the web layer as a Capacitor plugin named "Device". These include safe
 * area, identifiers, device info, a HarmonyOS check and a dfp token. Identifier methods first
 * check the user agreement and return blank values without it. The dfp token is resolved from
 * three sources in order: the plugin's in-memory field, the NtesCsDeviceManager cache, then a
 * fresh fetch. Only a fresh fetch also writes the token into the page's sessionStorage. load()
 * must run before the safe-area methods, because it creates the SafeAreaManager they read.
 */
package com.capacitorjs.plugins.qpon

import android.content.Context
import android.os.Build
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.UserAgreement
import app.device.DeviceIdentityStore
import app.device.DeviceManager
import app.device.NtesCsDeviceManager
import app.device.SdkInitializer
import app.geolocation.HmsAvailability
import app.compat.RegionUtils
import com.getcapacitor.annotation.CapacitorPlugin
import stdidsupport.StdIdSupport
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(name = "Device")
class AppDevicePlugin : Plugin() {
    /**
     * Holds the flag most recently sent by interceptBackKey, defaulting to true.
     */
    private var isBackPressed = true

    /**
     * Assigned in load(). Calling getSafeArea or getStatusBarHeight before load() would throw an
     * uninitialized-property error.
     */
    private lateinit var safeAreaManager: SafeAreaManager

    /**
     * An empty string means no token has been cached yet in this plugin instance.
     */
    private var dfp = ""

    /**
     * Uses the same four keys that getStdID fills, so callers get the same shape whether or not
     * the user has agreed.
     */
    private fun emptyStdIdData(): JSObject {
        return JSObject().apply {
            put("guid", "")
            put("ouid", "")
            put("apid", "")
            put("duid", "")
        }
    }

    override fun load() {
        SdkInitializer.init()

        safeAreaManager = SafeAreaManager(activity)
    }

    @PluginMethod
    fun interceptBackKey(call: PluginCall) {
        // If the argument is missing, the default true applies. The == true comparison turns the
        // nullable result into a plain Boolean.
        this.isBackPressed = call.getBoolean("isBackPressed", true) == true

        AppLog.debug("AppDevicePlugin", "interceptBackKey")

        call.resolve()
    }

    @PluginMethod
    fun getSafeArea(call: PluginCall) {
        call.resolve(safeAreaManager.safeArea)

        AppLog.debug("AppDevicePlugin", "getSafeArea,${safeAreaManager.safeArea}")
    }

    @PluginMethod
    fun getStatusBarHeight(call: PluginCall) {
        call.resolve(safeAreaManager.statusBarHeight)

        AppLog.debug("AppDevicePlugin", "getStatusBarHeight${safeAreaManager.statusBarHeight}")
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun getCacheStdID(call: PluginCall) {
        // The agreement check comes before the support check, so a user who has not agreed gets
        // blank IDs rather than a rejection.
        if (!UserAgreement.instance.isAgreed()) {
            call.resolve(emptyStdIdData())
            return
        }
        if (!StdIdSupport.isSupported()) {
            call.reject("StdID SDK unSupported")
            return
        }

        val cacheStdId = DeviceIdentityStore.getStdId()
        // JSObject's String constructor parses the stored JSON. Malformed content throws
        // JSONException out of this method.
        val result = JSObject(cacheStdId)

        call.resolve(result)

        AppLog.debug("AppDevicePlugin", result.toString())
    }

    @PluginMethod
    fun getStdID(call: PluginCall) {
        if (!UserAgreement.instance.isAgreed()) {
            call.resolve(emptyStdIdData())
            return
        }
        if (!StdIdSupport.isSupported()) {
            call.reject("StdID SDK unSupported")
            return
        }

        // The identifiers are read off the caller's thread, and the call is resolved from the
        // background thread once they are ready.
        AppExecutors.runInBackground {
            val stdIdData = DeviceIdentityStore.ids
            val result = JSObject().apply {
                put("guid", stdIdData.guid)
                put("ouid", stdIdData.ouid)
                put("apid", stdIdData.apid)
                put("duid", stdIdData.duid)
            }
            call.resolve(result)

            AppLog.debug("AppDevicePlugin", "$result")
        }
    }

    @PluginMethod
    fun getDeviceInfo(call: PluginCall) {
        AppLog.debug("AppDevicePlugin", "getDeviceInfo")
        call.resolve(getData(context))
    }

    @PluginMethod
    fun getDeviceInfoAsync(call: PluginCall) {
        // Nothing runs on IO: the coroutine switches to Main at once, so getData runs on the main
        // thread after this method has already returned.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main){
                AppLog.debug("AppDevicePlugin", "getDeviceInfoAsync")
                call.resolve(getData(context))
            }

        }

    }

    @PluginMethod
    fun isHarmonyOs(call: PluginCall) {
        call.resolve(JSObject().apply {
            // Uses the app-wide AppContext rather than the plugin's own context.
            put("isHarmonyOs", HmsAvailability.isHarmonyOs(AppContext.context))
        })
    }


    @PluginMethod
    fun getNTESCSToken(call: PluginCall) {
        if (!UserAgreement.instance.isAgreed()) {
            this.resolveDfpToken(call, "")
            return
        }
        SdkInitializer.init()

        // The return inside this lambda exits getNTESCSToken, because runCatching is inline. Only
        // failures thrown synchronously reach onFailure; errors raised later inside the fetch
        // callbacks are not caught here.
        runCatching {
            if (this.dfp.isNotEmpty()) {
                return this.resolveDfpToken(call, this.dfp)
            }

            val cacheDfp = NtesCsDeviceManager.getDfp()
            if (!cacheDfp.isNullOrEmpty()) {
                this.dfp = cacheDfp
                this.resolveDfpToken(call, cacheDfp)
            } else {
                // On success, the token is cached in the field, copied to sessionStorage and then
                // resolved. On failure, the error code is reported as an event before the call is
                // rejected.
                NtesCsDeviceManager.fetchToken({ dfp ->
                    this.dfp = dfp
                    setTokenToSessionStorage(this.bridge, dfp)
                    this.resolveDfpToken(call, dfp)
                }, { errorCode ->
                    this.reportErrorCodeEvent(errorCode)
                    call.reject("getNTESCSToken fail, code: $errorCode")
                })
            }

        }.onFailure { e ->
            AppLog.error("AppDevicePlugin", "getNTESCSToken fail: $e")
            call.reject("getNTESCSToken fail")
        }
    }

    /**
     * JSONObject.quote wraps the token in escaped double quotes. A token abc therefore becomes
     * sessionStorage.setItem('dfp', "abc"); which stays a valid literal even if the token contains
     * quotes.
     */
    private fun setTokenToSessionStorage(bridge: Bridge?, dfp: String) {
        // The token is inserted as a quoted JS string literal.
        val jsCode = """sessionStorage.setItem('dfp', ${JSONObject.quote(dfp)});"""
        // This does nothing when there is no bridge or WebView.
        bridge?.webView?.evaluateJavascript(jsCode, null)
    }

    /**
     * Sends a data_report window event whose payload is {"trackEvents":{eventId, eventGroup,
     * properties:{bizType, bizNode, errMsg}}}. Any exception is swallowed, so the reject that
     * follows still runs.
     */
    private fun reportErrorCodeEvent(errorCode: Int) {
        try {
            val globalEvent = JSONObject().apply {
                put("eventId", "technical_report")
                put("eventGroup", "food_technical_buried_points")
            }
            val propertiesObject = JSONObject().apply {
                put("bizType", "qpon")
                put("bizNode", "AppDevicePlugin")
                put("errMsg", "initNTESCSDevice error,result.code is $errorCode")
            }
            globalEvent.put("properties", propertiesObject)

            bridge?.triggerWindowJSEvent(
                "data_report",
                JSONObject().apply {
                    put("trackEvents", globalEvent)
                }.toString()
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Every dfp outcome resolves as {"dfp": token}, with an empty token when the user has not
     * agreed.
     */
    private fun resolveDfpToken(call: PluginCall, token: String) {
        val result = JSObject().apply {
            put("dfp", token)
        }
        call.resolve(result)
    }

    companion object {
        /** The device facts both the page (getDeviceInfo) and the React Native screen read. */
        internal fun getData(context: Context): JSObject {
            // Read once, so all identity fields in one result agree. deviceId, adId, dfp and the
            // four standard-ID keys are blank when this is false.
            val isAgreed = UserAgreement.instance.isAgreed()

            return JSObject().apply {
                put("androidVersion", Build.VERSION.RELEASE)
                put("androidVersionCode", Build.VERSION.SDK_INT)
                // osType is always 0 in this payload.
                put("osType", 0)
                put("brand", Build.BRAND)
                put("model", Build.MODEL)
                put("deviceId", if (isAgreed) DeviceManager.getStandardId(context) else "")
                put("adId", if (isAgreed) DeviceManager.getAdvertisingId(context) else "")
                put("isDarkMode", DeviceManager.isDarkMode(context))
                put("screenHeight", DeviceManager.getScreenHeight(context))
                put("screenWidth", DeviceManager.getScreenWidth(context))

                // Read here only: the plugin's cached dfp field is not updated.
                val dfp = if (isAgreed) NtesCsDeviceManager.getDfp() else ""
                put("dfp", dfp)

                // The value stored as deviceId is parsed again here as JSON to pull out the four
                // IDs. If parsing fails, each ID falls back to an empty string.
                val cacheStdId =
                    if (isAgreed) runCatching { JSObject(DeviceManager.getStandardId(context)) }.getOrElse { JSObject() }
                    else JSObject()
                put("guid", cacheStdId.optString("guid", ""))
                put("ouid", cacheStdId.optString("ouid", ""))
                put("apid", cacheStdId.optString("apid", ""))
                put("duid", cacheStdId.optString("duid", ""))

                put("country", RegionUtils.getRegion(context.applicationContext))
                // This is the ID of the default time zone.
                put("timeZone", Calendar.getInstance().timeZone.id)
                put("markRegion", RegionUtils.getRegionMark())
                put("oplusOSversionName", RegionUtils.getRomVersion())
                put("oplusOSversionCode", RegionUtils.getOsVersion())
                put("hardwareType", RegionUtils.getDeviceType(context.applicationContext))

                // The logged object includes the device identifiers whenever the user has agreed.
                AppLog.debug("AppDevicePlugin", this.toString())
            }
        }
    }
}
