/*
 * Routes calls by plugin id to registered Plugin handlers, checking the top scope first and then
 * the global map. Scopes form a stack: addPlugin writes only into the top scope, so
 * pushPluginScope must run first, and popPluginScope drops the top scope with its plugins.
 * invokePlugin uses the blocking call, callPlugin the suspending one on the default dispatcher.
 */
package com.quatetec.platform.rn.jsi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.quatetec.common.log.AppLog
import org.json.JSONException
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

object RnBridge {
    val instance get() = this
    private val TAG: String = "RnBridge"

    /**
     * Only the head is searched, so plugins in lower scopes stay hidden until the scopes above
     * them are popped.
     */
    private val pluginStacks: LinkedList<ConcurrentHashMap<String, Plugin>> = LinkedList()
    private val globalPlugins = ConcurrentHashMap<String, Plugin>()

    @Throws(JSONException::class)
    fun invokePlugin(
        pluginId: String,
        method: String,
        params: String,
        callback: (result: String) -> Unit
    ) {
        // A scope entry shadows a global plugin with the same id; an unknown id makes the call a
        // no-op and the callback never runs.
        val plugin = pluginStacks.firstOrNull()?.get(pluginId) ?: globalPlugins[pluginId]
        plugin?.call(method, params, callback)
    }

    suspend fun callPlugin(
        pluginId: String,
        method: String,
        params: String,
        callback: (result: String) -> Unit
    ) {
        val plugin = pluginStacks.firstOrNull()?.get(pluginId) ?: globalPlugins[pluginId]
        withContext(Dispatchers.Default) {

            plugin?.callSuspend(method, params, callback)

        }
    }

    fun addPlugin(pluginId: String, handler: Plugin) {
        AppLog.debug(TAG, "registerPlugin-start:${pluginStacks.size}")
        // With an empty stack the handler is dropped, since nothing is re-added.
        val currentPlugins = pluginStacks.removeFirstOrNull()
        if (currentPlugins != null) {
            currentPlugins[pluginId] = handler
            // 每次register都做一次更新
            pluginStacks.addFirst(currentPlugins)
        }

        AppLog.debug(TAG, "registerPlugin-end:${pluginStacks.size}")
    }

    fun addGlobalPlugin(pluginId: String, handler: Plugin) {
        globalPlugins[pluginId] = handler
    }

    fun hasPlugin(pluginId: String): Boolean {
        return pluginStacks.firstOrNull()?.containsKey(pluginId) == true || globalPlugins.containsKey(
            pluginId
        )
    }

    fun pushPluginScope() {
        pluginStacks.addFirst(ConcurrentHashMap<String, Plugin>())
        AppLog.debug(TAG, "addFirst：${pluginStacks.size}")
    }

    fun popPluginScope() {
        // Throws NoSuchElementException if no scope is on the stack.
        pluginStacks.removeFirst()
        AppLog.debug(TAG, "removeFirst:${pluginStacks.size}")
    }

    fun clearGlobalPlugins() {
        globalPlugins.clear()
    }

    interface Plugin {
        suspend fun callSuspend(method: String, params: String, callback: (result: String) -> Unit)

        /**
         * The empty default body means a plugin that only implements callSuspend ignores
         * invokePlugin.
         */
        @Throws(JSONException::class)
        fun call(method: String, params: String, callback: (result: String) -> Unit) {
        }
    }
}
