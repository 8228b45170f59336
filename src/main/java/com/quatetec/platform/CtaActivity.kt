/*
 * Shows a given URL in its own bridge activity: when launched with a url extra and isFromApp set,
 * it points the Capacitor config at that URL before the base onCreate builds the bridge. Its back
 * handler walks the WebView history before closing.
 */
package com.quatetec.platform

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import com.getcapacitor.CapConfig

class CtaActivity : BaseBridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        var url = intent.getStringExtra("url")
        if (url != null) {
            if (intent.getBooleanExtra("isFromApp", false)) {
                // HTML5 mode is turned off and the server URL replaced only on this path; without
                // a url extra the default config is used.
                config = CapConfig.Builder(applicationContext).setServerUrl(url).setHTML5mode(false).create()
            } else {
                finish()
            }
        }
        super.onCreate(savedInstanceState)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val isHandled = bridge
                    ?.webView
                    ?.takeIf { it.canGoBack() }
                    ?.let {
                        it.goBack()
                        true
                    } ?: false
                // With no history left, the back press closes the activity.
                if (!isHandled) {
                    finish()
                }
            }
        })
    }
}
