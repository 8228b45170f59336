package com.capacitorjs.plugins.qpon

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The page's own plugin: the page calls Qpon.rendered() once it has rendered. From then on the
 * container is ready for events (RouteManager) and the splash may close (InitStateLiveData).
 */
@CapacitorPlugin(name = "Qpon")
class QponPlugin : Plugin() {
    @Volatile
    private var ready = false

    override fun load() {
        instance = this
    }

    @PluginMethod
    fun rendered(call: PluginCall) {
        ready = true
        InitStateLiveData.setRender(true)
        call.resolve()
    }

    fun isReady() = ready

    companion object {
        /** The plugin of the current bridge; before any bridge loads, one that is not ready. */
        @JvmStatic
        var instance = QponPlugin()
            private set
    }
}
