/*
 * Capacitor plugin "AppSplash" whose closePage resolves at once without touching any native view.
 */
package com.capacitorjs.plugins.qpon

import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

@CapacitorPlugin(name = "AppSplash")
class AppSplashPlugin : Plugin() {

    @PluginMethod
    fun closePage(call: PluginCall) {
        call.resolve()
    }
}
