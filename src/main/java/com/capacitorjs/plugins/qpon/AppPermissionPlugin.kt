/*
 * Exposes Android runtime permission checks, permission requests and the app's settings screens to
 * the web layer through Capacitor. checkPermissionForList reads the current grant state right
 * away. requestPermissionForList saves the call and then starts the launcher that load registered;
 * that launcher's callback answers the saved call with each permission mapped to GRANTED or
 * DENIED. Both settings methods open a system screen with startActivityForResult, and both finish
 * in openSettingsCallback. load must run before a request, since a null launcher leaves the saved
 * call unanswered.
 */
package com.capacitorjs.plugins.qpon

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.quatetec.common.log.AppLog
import androidx.core.content.PermissionChecker
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import org.json.JSONObject

@CapacitorPlugin(name = "AppPermission")
class AppPermissionPlugin : Plugin() {
    companion object {
        private const val TAG = "AppPermissionPlugin"
    }

    // Launches the permission request and answers the saved call with each permission's state
    private var launcher: ActivityResultLauncher<Array<String>>? = null

    override fun load() {
        // Registered once here; the callback depends on savedCall having been set by
        // requestPermissionForList before launch.
        launcher =
            bridge.registerForActivityResult(RequestMultiplePermissions()) { result ->
                val map = HashMap<String, String>()
                // Each entry maps a requested permission to whether it was granted, e.g.
                // {CAMERA=true, RECORD_AUDIO=false} becomes CAMERA to GRANTED and RECORD_AUDIO to
                // DENIED.
                for (entry in result) {
                    if (entry.value) {
                        map[entry.key] = PermissionState.GRANTED.toString()
                    } else {
                        map[entry.key] = PermissionState.DENIED.toString()
                    }
                }
                // With no saved call, the result is dropped without any error.
                if (savedCall != null) {
                    val ret = JSObject()
                    ret.put("result", JSONObject(map))
                    savedCall.resolve(ret)
                }
            }
    }

    @ActivityCallback
    private fun openSettingsCallback(
        call: PluginCall,
        result : ActivityResult,
    ) {
        AppLog.instance.info(TAG, "openSettingsCallback")
        val ret = JSObject()
        // Resolves true whatever the activity result holds, so changes made in settings are not
        // reported; the web side can call checkPermissionForList again to see them.
        ret.put("result", true)
        call.resolve(ret)
    }

    @PluginMethod
    fun checkPermissionForList(call: PluginCall) {
        try {
            // A missing "permissions" array throws here, and the catch turns that into a reject
            // with an empty message.
            val permissions = call.getArray("permissions").toList<String>()!!
            val map = HashMap<String, String>()
            for (permission in permissions) {
                val status = PermissionChecker.checkSelfPermission(context, permission)
                if (status == PermissionChecker.PERMISSION_GRANTED) {
                    map[permission] = PermissionState.GRANTED.toString()
                } else {
                    // Anything not granted is reported as PROMPT, never DENIED, because
                    // checkSelfPermission does not tell an unasked permission from a refused one.
                    map[permission] = PermissionState.PROMPT.toString()
                }
            }
            val ret = JSObject()
            AppLog.instance.info(TAG, "checkPermissionForList,$map")
            ret.put("result", JSONObject(map))
            call.resolve(ret)
        } catch (t: Throwable) {
            call.reject("")
        }
    }

    @PluginMethod
    fun openApplicationSettings(call: PluginCall) {
        try {
            AppLog.instance.info(TAG,"openApplicationSettings")
            val intent =
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The "package" URI points the details screen at this app rather than at the settings
            // list.
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            // The name string must match the @ActivityCallback method name exactly.
            startActivityForResult(call, intent, "openSettingsCallback")
        } catch (ex: ActivityNotFoundException) {
            call.reject(ex.toString())
        }
    }

    @PluginMethod
    fun openNotificationSettingPage(call: PluginCall) {
        try {
            AppLog.instance.info(TAG,"openNotificationSettingPage")
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(
                android.provider.Settings.EXTRA_APP_PACKAGE,
                context.getPackageName(),
            )
            startActivityForResult(call, intent, "openSettingsCallback")

        } catch (e: Exception) {
            // Any failure falls back to the app details screen and hands it the same call.
            openApplicationSettings(call)
        }
    }

    @PluginMethod
    fun requestPermissionForList(call: PluginCall) {
        try {
            // Saved before launching so that the launcher callback registered in load can resolve
            // this call later.
            saveCall(call)
            val permissions = call.getArray("permissions").toList<String>()
            AppLog.instance.info(TAG, "requestPermissionForList,$permissions")
            // A null launcher skips the launch, and the call stays pending.
            launcher?.launch(permissions!!.toTypedArray())
        } catch (t: Throwable) {
            call.reject("")
        }
    }
}
