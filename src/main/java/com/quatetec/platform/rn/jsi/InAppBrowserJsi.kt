/*
 * openInWebView shows a full-screen Dialog kept in a shared companion field so close can find it
 * from any instance. The two external openers differ only in the browser selector, and both go
 * through start, which turns a missing handler into a rejection.
 */
package com.quatetec.platform.rn.jsi

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Opens a URL in a WebView over the screen (closed by close), or in a browser app. */
class InAppBrowserJsi(private val activity: AppCompatActivity) {
    companion object {
        /** The open WebView dialog; one at a time, whichever Jsi opened it. */
        private var webViewDialog: Dialog? = null
    }

    /**
     * Empty or missing url gives null.
     */
    private fun url(request: JsiRequest): Uri? = request.params.optString("url").takeIf { it.isNotEmpty() }?.let(Uri::parse)

    private fun start(request: JsiRequest, intent: Intent) = try {
        activity.startActivity(intent)
        request.resolve()
    } catch (e: ActivityNotFoundException) {
        request.reject("No app can open this url")
    }

    fun openInWebView(request: JsiRequest) {
        val uri = url(request) ?: return request.reject("Must provide a url")
        // Opening replaces any open dialog; its dismiss listener destroys the old WebView.
        webViewDialog?.dismiss()
        val webView = WebView(activity).apply {
            // A plain WebViewClient keeps link navigation inside this WebView rather than handing
            // it to another app.
            webViewClient = WebViewClient()
            loadUrl(uri.toString())
        }
        webViewDialog = Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen).apply {
            setContentView(webView)
            // Runs on every dismiss, close or the back key alike.
            setOnDismissListener { webView.destroy() }
            show()
        }
        request.resolve()
    }

    fun openInExternalBrowser(request: JsiRequest) {
        val uri = url(request) ?: return request.reject("Must provide a url")
        start(request, Intent(Intent.ACTION_VIEW, uri))
    }

    /** The device's default browser app, whatever other app claims the link. */
    fun openInSystemBrowser(request: JsiRequest) {
        val uri = url(request) ?: return request.reject("Must provide a url")
        start(request, Intent(Intent.ACTION_VIEW, uri).apply {
            selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
        })
    }

    fun close(request: JsiRequest) {
        val dialog = webViewDialog ?: return request.reject("No browser is open")
        // Cleared before dismissing; a second close then finds nothing and rejects.
        webViewDialog = null
        dialog.dismiss()
        request.resolve()
    }
}
