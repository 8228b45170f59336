/*
 * Permission state is read fresh each time. requestPermissions queues the request and shows one
 * prompt for fine and coarse location, and the launcher callback answers every queued request with
 * the new state, so attach must run first. getCurrentPosition checks coarse permission, then hands
 * off to LocationService.
 */
package com.quatetec.platform.rn.jsi

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.geolocation.LocationCallbackListener
import app.geolocation.LocationService
import org.json.JSONObject

/** The device position through LocationService (GMS, or HMS on Harmony devices) and the location permissions. */
class GeolocationJsi(private val activity: AppCompatActivity) {
    private var launcher: ActivityResultLauncher<Array<String>>? = null
    /**
     * A list, so requests made while the prompt is open all get answered when it returns.
     */
    private val pending = ArrayList<JsiRequest>()

    fun attach(activity: AppCompatActivity) {
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Copied and cleared before answering, so a request added meanwhile waits for the next
            // result.
            val answered = ArrayList(pending)
            pending.clear()
            answered.forEach(::checkPermissions)
        }
    }

    private fun state(permission: String) =
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) "granted" else "denied"

    fun checkPermissions(request: JsiRequest) {
        request.resolve(JSONObject()
            .put("location", state(Manifest.permission.ACCESS_FINE_LOCATION))
            .put("coarseLocation", state(Manifest.permission.ACCESS_COARSE_LOCATION)))
    }

    fun requestPermissions(request: JsiRequest) {
        pending.add(request)
        launcher!!.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    fun getCurrentPosition(request: JsiRequest) {
        // Only coarse is checked, so a coarse-only grant still proceeds; enableHighAccuracy
        // defaults to false when absent.
        if (state(Manifest.permission.ACCESS_COARSE_LOCATION) != "granted") return request.reject("Location permission was denied")
        LocationService(activity).getCurrentLocation(request.params.optBoolean("enableHighAccuracy"), object : LocationCallbackListener {
            // Float fields are widened to Double; heading is the bearing in degrees and timestamp
            // the fix time in epoch milliseconds.
            override fun onLocation(location: Location) = request.resolve(JSONObject()
                .put("timestamp", location.time)
                .put("coords", JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracy", location.accuracy.toDouble())
                    .put("altitude", location.altitude)
                    .put("speed", location.speed.toDouble())
                    .put("heading", location.bearing.toDouble())))

            override fun onError(message: String) = request.reject(message)
        })
    }
}
