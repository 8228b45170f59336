/*
 * Supplies the bridge's chrome client and replaces the WebView's default video poster with a tiny
 * empty bitmap.
 */
package com.quatetec.platform

import android.graphics.Bitmap
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

// Returns a blank 10x10 bitmap as the default video poster
class AppWebChromeClient(bridge: Bridge) : BridgeWebChromeClient(bridge) {
    override fun getDefaultVideoPoster(): Bitmap {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }
}
