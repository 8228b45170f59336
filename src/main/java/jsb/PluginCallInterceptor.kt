package jsb

import com.getcapacitor.Bridge
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginHandle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs before a plugin method that the page calls; false means the call was rejected and the
 * method must not run. Registered interceptors are consulted by [InterceptingMessageHandler].
 */
fun interface PluginCallInterceptor {
    fun intercept(bridge: Bridge, plugin: PluginHandle, methodName: String, call: PluginCall, url: String?): Boolean

    companion object {
        private val registered = CopyOnWriteArrayList<PluginCallInterceptor>()

        fun register(interceptor: PluginCallInterceptor) {
            registered += interceptor
        }

        fun allows(bridge: Bridge, plugin: PluginHandle, methodName: String, call: PluginCall, url: String?): Boolean =
            registered.all { it.intercept(bridge, plugin, methodName, call, url) }
    }
}
