package com.quatetec.platform.rn.jsi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject
import pushnotifications.PushNotificationsManager

/**
 * The push token and the notification permission ({"receive": "granted" | "denied"}), through the
 * push manager as the PushNotifications plugin does.
 */
class PushNotificationsJsi(private val activity: AppCompatActivity) {
    private var launcher: ActivityResultLauncher<String>? = null
    private val pending = ArrayList<JsiRequest>()

    fun attach(activity: AppCompatActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            val answered = ArrayList(pending)
            pending.clear()
            answered.forEach(::checkPermissions)
        }
    }

    /** Before API 33 there is no permission to ask: notifications enabled or not. */
    fun checkPermissions(request: JsiRequest) {
        val granted = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) PushNotificationsManager.areNotificationsEnabled(activity)
        else ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        request.resolve(JSONObject().put("receive", if (granted) "granted" else "denied"))
    }

    /** Asks for POST_NOTIFICATIONS where the system has it (API 33+). */
    fun requestPermissions(request: JsiRequest) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return checkPermissions(request)
        activity.runOnUiThread {
            pending.add(request)
            launcher!!.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun getToken(request: JsiRequest) {
        PushNotificationsManager.getToken(activity, { request.resolve(it) }, { request.reject("Error getting token: $it") })
    }
}
