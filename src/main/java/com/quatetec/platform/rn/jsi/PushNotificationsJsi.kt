package com.quatetec.platform.rn.jsi

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/** The push token and the notification permission ({"receive": "granted" | "denied"}). */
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

    fun checkPermissions(request: JsiRequest) {
        val enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
        request.resolve(JSONObject().put("receive", if (enabled) "granted" else "denied"))
    }

    /** Asks for POST_NOTIFICATIONS where the system has it (API 33+); before that notifications need no asking. */
    fun requestPermissions(request: JsiRequest) {
        if (Build.VERSION.SDK_INT < 33) return checkPermissions(request)
        activity.runOnUiThread {
            pending.add(request)
            launcher!!.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun getToken(request: JsiRequest) {
        request.reject("push token: pending the push manager (issue 8)")
    }
}
