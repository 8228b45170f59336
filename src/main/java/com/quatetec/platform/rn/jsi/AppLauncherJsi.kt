/*
 * Both calls build the same ACTION_VIEW intent from "url"; canOpenUrl only asks whether any
 * activity resolves it, while openUrl starts it.
 */
package com.quatetec.platform.rn.jsi

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/** Opens a URL (a web page or another app's link) in the app that handles it. */
class AppLauncherJsi(private val activity: AppCompatActivity) {
    /**
     * Empty or missing url gives null, which both callers reject.
     */
    private fun viewIntent(request: JsiRequest): Intent? =
        request.params.optString("url").takeIf { it.isNotEmpty() }?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }

    fun canOpenUrl(request: JsiRequest) {
        val intent = viewIntent(request) ?: return request.reject("Must provide a url")
        request.resolve(JSONObject().put("value", intent.resolveActivity(activity.packageManager) != null))
    }

    fun openUrl(request: JsiRequest) {
        val intent = viewIntent(request) ?: return request.reject("Must provide a url")
        // No handling app counts as an answer, completed false, not a rejection; any other
        // exception is not caught here.
        val completed = try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
        request.resolve(JSONObject().put("completed", completed))
    }
}
