/*
 * Connects a fixed set of named native plugins to RnBridge for one AppCompatActivity and ties
 * their lifetime to that activity's lifecycle. observeLifecycle adds an observer: its onCreate
 * opens a plugin scope and registers every plugin, and its onDestroy closes that scope. The inline
 * plugins switch to the main dispatcher, parse the JSON params string into a JsiRequest with the
 * caller's callback, and route by method name; they reject names they do not know. Some plugins
 * are added through addGlobalPlugin, and others through addPlugin after a Jsi object is attached
 * to the activity.
 */
package com.quatetec.platform.rn.wrapper

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quatetec.platform.rn.jsi.AppGalleryJsi
import com.quatetec.platform.rn.jsi.AppInfoJsi
import com.quatetec.platform.rn.jsi.AppLauncherJsi
import com.quatetec.platform.rn.jsi.DeviceJsi
import com.quatetec.platform.rn.jsi.GeolocationJsi
import com.quatetec.platform.rn.jsi.JsiRequest
import com.quatetec.platform.rn.jsi.PushNotificationsJsi
import com.quatetec.platform.rn.jsi.RnBridge
import com.quatetec.platform.rn.jsi.ScanCodeJsi
import com.quatetec.platform.rn.jsi.SettingsJsi
import com.quatetec.platform.rn.jsi.StorageJsi
import com.quatetec.common.log.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds no state of its own. Each registration stores its plugin, and any Jsi instance it builds,
 * in RnBridge, captured together with the activity passed in.
 */
object NativePluginCollector {

    // Registers the native plugins when the activity is created and releases them when it is destroyed.
    fun observeLifecycle(activity: AppCompatActivity) {
        // AndroidX replays lifecycle events to a newly added observer up to the owner's current
        // state. If this runs after the activity is already created, onCreate still fires once for
        // this observer.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
                // The scope is pushed before any plugin is registered, and popped once in
                // onDestroy. This gives one push and one pop per activity lifecycle.
                RnBridge.pushPluginScope()
                registerNativePlugins(activity)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
                RnBridge.popPluginScope()
            }
        })
    }

    /**
     * Sixteen plugins are registered in a fixed order. Each one is stored under the string name
     * given to addGlobalPlugin or addPlugin.
     */
    private fun registerNativePlugins(activity: AppCompatActivity) {
        AppLog.info("NativePluginCollector", "registerNativePlugins")
        registerDevice(activity)
        registerAppLauncher(activity)
        registerPushNotifications(activity)
        registerAppInfo(activity)
        registerAppGallery(activity)
        registerGeolocation(activity)
        registerStorage(activity)
        registerPermission(activity)
        registerNavigationBar(activity)
        registerInAppBrowser(activity)
        registerKeyboard(activity)
        registerNetWork(activity)
        registerSysSetting(activity)
        registerLogger(activity)
        registerScanCode(activity)
        registerUpgrade(activity)
    }

    private fun registerDevice(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("Device", object : RnBridge.Plugin {
            override suspend fun callSuspend(
                method: String,
                params: String,
                callback: (String) -> Unit
            ) {
                // The bridge may call callSuspend from any coroutine context. This hops to the
                // main thread before DeviceJsi touches the activity, and it suspends until the
                // dispatch returns. The callback itself may be invoked later by the Jsi method.
                withContext(Dispatchers.Main) {
                    dispatchDeviceMethod(activity, method, params, callback)
                }
            }
        })
    }

    private fun registerUpgrade(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("Upgrade", UpgradePlugin(activity))
    }

    private fun registerAppLauncher(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("AppLauncher", object : RnBridge.Plugin {
            override suspend fun callSuspend(
                method: String,
                params: String,
                callback: (String) -> Unit
            ) {
                withContext(Dispatchers.Main) {
                    // A new AppLauncherJsi is built on every call, so nothing carries over from
                    // one call to the next.
                    val appLauncher = AppLauncherJsi(activity)
                    // JSONObject throws JSONException when params is not JSON object text, for
                    // example "" or "[]". The exception then leaves callSuspend before the
                    // callback is called.
                    val jsiRequest = JsiRequest(JSONObject(params), callback)
                    when (method) {
                        "openUrl" -> appLauncher.openUrl(jsiRequest)
                        "canOpenUrl" -> appLauncher.canOpenUrl(jsiRequest)
                        else -> rejectUnknownMethod(jsiRequest)
                    }
                }
            }
        })
    }

    private fun registerPushNotifications(activity: AppCompatActivity) {
        // Unlike the per-call instances, this instance is created once per activity. It is
        // attached before it is handed to the bridge, so every PushNotifications call in this
        // activity reaches the same attached object.
        val pushNotificationJsi = PushNotificationsJsi(activity)
        pushNotificationJsi.attach(activity)
        RnBridge.addPlugin(
            "PushNotifications",
            PushNotificationsJsiPlugin(pushNotificationJsi)
        )
    }

    private fun registerAppInfo(activity: AppCompatActivity) {
        // The anonymous plugin below captures this single attached instance rather than building a
        // new one per call.
        val appInfoJsi = AppInfoJsi(activity)
        appInfoJsi.attach(activity)
        RnBridge.addPlugin(
            "AppInfo",
            object : RnBridge.Plugin {
                override suspend fun callSuspend(
                    method: String,
                    params: String,
                    callback: (String) -> Unit
                ) {
                    withContext(Dispatchers.Main) {
                        val jsiRequest = JsiRequest(JSONObject(params), callback)
                        // Routing matches the method string exactly. For example, "getAppInfo"
                        // reaches appInfoJsi.getAppInfo, while "GetAppInfo" or "" falls through to
                        // rejectUnknownMethod.
                        when (method) {
                            "navigationToActivity" -> appInfoJsi.navigationToActivity(jsiRequest)
                            "shareToApp" -> appInfoJsi.shareToApp(jsiRequest)
                            "getAppInfo" -> appInfoJsi.getAppInfo(jsiRequest)
                            "setAppLanguage" -> appInfoJsi.setAppLanguage(jsiRequest)
                            "navigationResult" -> appInfoJsi.navigationResult(jsiRequest)
                            else -> rejectUnknownMethod(jsiRequest)
                        }
                    }
                }
            }
        )
    }

    private fun registerAppGallery(activity: AppCompatActivity) {
        val appGalleryJsi = AppGalleryJsi(activity)
        appGalleryJsi.attach(activity)
        RnBridge.addPlugin(
            "AppGallery",
            object : RnBridge.Plugin {
                override suspend fun callSuspend(
                    method: String,
                    params: String,
                    callback: (String) -> Unit
                ) {
                    withContext(Dispatchers.Main) {
                        val jsiRequest = JsiRequest(JSONObject(params), callback)
                        // Only "saveImage" is accepted; every other name is rejected.
                        when (method) {
                            "saveImage" -> appGalleryJsi.saveImage(jsiRequest)
                            else -> rejectUnknownMethod(jsiRequest)
                        }
                    }
                }
            }
        )
    }

    private fun registerGeolocation(activity: AppCompatActivity) {
        // The Jsi object is created and attached here, then wrapped by GeolocationJsiPlugin, which
        // takes over routing method calls.
        val geolocationJsi = GeolocationJsi(activity)
        geolocationJsi.attach(activity)
        RnBridge.addPlugin("Geolocation", GeolocationJsiPlugin(geolocationJsi))
    }

    private fun registerStorage(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("Storage", object : RnBridge.Plugin {
            override suspend fun callSuspend(
                method: String,
                params: String,
                callback: (String) -> Unit
            ) {
                withContext(Dispatchers.Main) {
                    // Routing is delegated to dispatchStorageMethod, which runs inside this
                    // main-thread context.
                    dispatchStorageMethod(activity, method, params, callback)
                }
            }
        })
    }

    private fun registerPermission(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("Permission", PermissionJsiPlugin(activity))
    }

    private fun registerNavigationBar(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("NavigationBar", NavBarJsiPlugin(activity))
    }

    private fun registerInAppBrowser(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("InAppBrowser", InAppBrowserJsiPlugin(activity))
    }

    private fun registerKeyboard(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("Keyboard", KeyboardJsiPlugin(activity))
    }

    private fun registerNetWork(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("NetWork", NetWorkJsiPlugin(activity))
    }

    private fun registerSysSetting(activity: AppCompatActivity) {
        // The registered name is "SysSetting", while the wrapped object is a SettingsJsi.
        val appSettingsJsi = SettingsJsi(activity)
        appSettingsJsi.attach(activity)
        RnBridge.addPlugin("SysSetting", SysSettingPlugin(appSettingsJsi))
    }

    private fun registerLogger(activity: AppCompatActivity) {
        RnBridge.addGlobalPlugin("Logger", LoggerJsiPlugin(activity))
    }

    private fun registerScanCode(activity: AppCompatActivity) {
        // Built and attached once per activity, like the other addPlugin registrations.
        val scanCodeJsi = ScanCodeJsi(activity)
        scanCodeJsi.attach(activity)
        RnBridge.addPlugin("ScanCode", ScanCodeJsiPlugin(scanCodeJsi))
    }


    /**
     * Every inline dispatcher's fallback rejects with the fixed reason "unknown". It never calls
     * the Jsi object.
     */
    fun rejectUnknownMethod(jsiRequest: JsiRequest) {
        jsiRequest.reject("unknown")
    }

    /**
     * This is public and does no thread switching itself. registerDevice calls it inside the main
     * dispatcher, and any other caller must supply a suitable thread. A new DeviceJsi and
     * JsiRequest are built on every call.
     */
    fun dispatchDeviceMethod(
        activity: AppCompatActivity,
        method: String,
        params: String,
        callback: (String) -> Unit,
    ) {
        val deviceJsi = DeviceJsi(activity)
        val jsiRequest = JsiRequest(JSONObject(params), callback)

        // There are eight accepted names. For example, "setNetworkListener" is handled by the
        // DeviceJsi instance created for this call only.
        when (method) {
            "getNetworkStatus" -> deviceJsi.getNetworkStatus(jsiRequest)
            "getSafeArea" -> deviceJsi.getSafeArea(jsiRequest)
            "getStatusBarHeight" -> deviceJsi.getStatusBarHeight(jsiRequest)
            "getCacheStdID" -> deviceJsi.getCacheStdID(jsiRequest)
            "getNTESCSToken" -> deviceJsi.getNTESCSToken(jsiRequest)
            "getDeviceInfo" -> deviceJsi.getDeviceInfo(jsiRequest)
            "setNetworkListener" -> deviceJsi.setNetworkListener(jsiRequest)
            "getStdID" -> deviceJsi.getStdID(jsiRequest)
            else -> rejectUnknownMethod(jsiRequest)
        }
    }

    /**
     * Mirrors dispatchDeviceMethod: it is public, does not switch threads, and builds a fresh
     * StorageJsi and JsiRequest from params on each call.
     */
    fun dispatchStorageMethod(
        activity: AppCompatActivity,
        method: String,
        params: String,
        callback: (String) -> Unit,
    ) {
        val storageJsi = StorageJsi(activity)
        val jsiRequest = JsiRequest(JSONObject(params), callback)

        // There are nine accepted names, matched exactly. "register" and "unRegister" arrive in
        // separate calls and so reach different StorageJsi instances. Anything else, such as
        // "getString", is rejected through rejectUnknownMethod.
        when (method) {
            "postNotifyListener" -> storageJsi.postNotifyListener(jsiRequest)
            "setBoolean" -> storageJsi.setBoolean(jsiRequest)
            "remove" -> storageJsi.remove(jsiRequest)
            "register" -> storageJsi.register(jsiRequest)
            "get" -> storageJsi.get(jsiRequest)
            "set" -> storageJsi.set(jsiRequest)
            "clear" -> storageJsi.clear(jsiRequest)
            "unRegister" -> storageJsi.unRegister(jsiRequest)
            "getBoolean" -> storageJsi.getBoolean(jsiRequest)
            else -> rejectUnknownMethod(jsiRequest)
        }
    }
}
