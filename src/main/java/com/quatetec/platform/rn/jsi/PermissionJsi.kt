package com.quatetec.platform.rn.jsi

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Checks and requests runtime permissions: {permission} answers {"granted"}; {permissions} answers
 * {"granted": all granted, "result": {permission: "granted" | "denied"}}.
 */
class PermissionJsi(private val activity: AppCompatActivity) {
    companion object {
        private val requestCount = AtomicInteger()
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun list(request: JsiRequest): List<String>? =
        request.params.optJSONArray("permissions")?.let { a -> (0 until a.length()).map(a::getString) }?.takeIf { it.isNotEmpty() }

    private fun answer(request: JsiRequest, states: Map<String, Boolean>) {
        val result = JSONObject()
        states.forEach { (permission, granted) -> result.put(permission, if (granted) "granted" else "denied") }
        request.resolve(JSONObject().put("granted", states.values.all { it }).put("result", result))
    }

    /** The system dialog for these permissions; the launcher is registered for this one request. */
    private fun requestAll(request: JsiRequest, permissions: List<String>) = activity.runOnUiThread {
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "rn_permission_${requestCount.incrementAndGet()}", ActivityResultContracts.RequestMultiplePermissions()
        ) { states ->
            launcher?.unregister()
            answer(request, permissions.associateWith { states[it] ?: isGranted(it) })
        }
        launcher.launch(permissions.toTypedArray())
    }

    fun checkPermissionGranted(request: JsiRequest) {
        val permission = request.params.optString("permission").ifEmpty { return request.reject("permission is empty") }
        request.resolve(JSONObject().put("granted", isGranted(permission)))
    }

    fun checkAllPermissionsGranted(request: JsiRequest) {
        val permissions = list(request) ?: return request.reject("permissions is empty")
        answer(request, permissions.associateWith(::isGranted))
    }

    fun requestPermissionWithCallback(request: JsiRequest) {
        val permission = request.params.optString("permission").ifEmpty { return request.reject("permission is empty") }
        requestAll(request, listOf(permission))
    }

    fun requestAllPermissionsWithCallback(request: JsiRequest) {
        requestAll(request, list(request) ?: return request.reject("permissions is empty"))
    }
}
