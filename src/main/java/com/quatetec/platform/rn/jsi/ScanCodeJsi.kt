package com.quatetec.platform.rn.jsi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.quatetec.common.scanner.MyScanActivity
import org.json.JSONObject

/**
 * Opens the app's QR scanner (MyScanActivity) once the camera is allowed and answers with the text
 * it read ({"text"}, or {"text": "", "cancelled": true}); the camera permission on its own.
 */
class ScanCodeJsi(private val activity: AppCompatActivity) {
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    private var scanLauncher: ActivityResultLauncher<Intent>? = null
    private var pendingPermission: ((Boolean) -> Unit)? = null
    private var pendingScan: JsiRequest? = null

    fun attach(activity: AppCompatActivity) {
        permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingPermission?.also { pendingPermission = null }?.invoke(granted)
        }
        scanLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val request = pendingScan ?: return@registerForActivityResult
            pendingScan = null
            val text = result.data?.getStringExtra("text")
            if (result.resultCode == Activity.RESULT_OK && text != null) {
                request.resolve(JSONObject().put("text", text).put("cancelled", false))
            } else {
                request.resolve(JSONObject().put("text", "").put("cancelled", true))
            }
        }
    }

    private fun hasCamera() = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun withCamera(then: (Boolean) -> Unit) {
        if (hasCamera()) return then(true)
        pendingPermission = then
        activity.runOnUiThread { permissionLauncher!!.launch(Manifest.permission.CAMERA) }
    }

    fun checkPermissions(request: JsiRequest) = request.resolve(JSONObject().put("granted", hasCamera()))

    fun requestPermissions(request: JsiRequest) = withCamera { request.resolve(JSONObject().put("granted", it)) }

    fun openScan(request: JsiRequest) = withCamera { granted ->
        if (!granted) return@withCamera request.resolve(JSONObject().put("granted", false))
        pendingScan = request
        activity.runOnUiThread { scanLauncher!!.launch(Intent(activity, MyScanActivity::class.java)) }
    }
}
