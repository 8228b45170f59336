package com.capacitorjs.plugins.qpon

import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.quatetec.common.livedata.EventLiveData
import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.StorageBridge
import org.json.JSONObject

/**
 * 读写本地存储插件
 *
 */
@CapacitorPlugin(name = "Storage")
class StoragePlugin : Plugin() {

    private val TAG = "StoragePlugin"
    private val ERROR_MSG_INVALID_ARGS = "Invalid arguments: namespace ,key cannot be null"

    /**
     * H5启动监听事件到app
     *
     * @param key event name
     * @param data event 数据
     */
    private fun notifyListener(key: String?, data: String? = null) {
        AppLog.instance.debug(TAG, "notifyListener: key = $key, data = $data")
        // Posted as a global event; eventData is left out when data is null or empty.
        EventLiveData.instance.postGlobalEvent(
            false, listenerEvent(key, data)
        )
    }

    companion object {
        /** A key's listener event, as notifyListener posts it (the React Native screen posts it too). */
        internal fun listenerEvent(key: String?, data: String?) = JSONObject().apply {
            put("eventType", "EVENT_TYPE_LISTENER")
            put("eventName", key)
            if (!data.isNullOrEmpty())
                put("eventData", data)
        }.toString()
    }

    /**
     * Clears the key-value storage pointed to by the namespace
     *
     * @param namespace
     */
    @PluginMethod
    fun clear(call: PluginCall) {
        // Covers both a null call.data and a missing namespace, since optString returns an empty
        // string for an absent key.
        val namespace = call.data?.optString("namespace")
        if (namespace.isNullOrEmpty()) {
            call.reject("Invalid arguments: namespace cannot be null"); return
        }
        StorageBridge.clearAll(namespace)
        call.resolve()
    }

    /**
     * gets the string data corresponding to the key
     *
     * @param namespace
     * @param key
     */
    @PluginMethod
    fun get(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty()) {
            call.reject("Invalid arguments: namespace, key cannot be null"); return
        }
        // The call stays pending until StorageBridge delivers the value to this callback.
        StorageBridge.getString(namespace, key) {
            call.resolve(JSObject().put("data", it))
        }
    }

    /**
     * gets the Boolean data corresponding to the key
     *
     * @param namespace
     * @param key
     */
    @PluginMethod
    fun getBoolean(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty()) {
            call.reject("Invalid arguments: namespace, key cannot be null"); return
        }

        // Resolution happens in the callback, as in get.
        StorageBridge.getBoolean(namespace, key) {
            call.resolve(JSObject().put("data", it))
        }
    }

    /**
     * post Notify Listener
     *
     */
    @PluginMethod
    fun postNotifyListener(call: PluginCall) {
        // Only key is required; data is optional and omitted from the payload when empty.
        val data = call.data?.optString("data")
        val key = call.data?.optString("key")
        if (key.isNullOrEmpty()) {
            call.reject("Invalid arguments: key cannot be null"); return
        }
        EventLiveData.instance.postEvent(
            "EVENT_TYPE_NOTIFICATION", false, JSONObject().apply {
                put("eventType", "EVENT_TYPE_LISTENER")
                put("eventName", key)
                if (!data.isNullOrEmpty())
                    put("eventData", data)
            }.toString()
        )
        call.resolve()
    }

    /**
     * Registers a listener for a key
     *
     * @param namespace
     * @param key
     */
    @PluginMethod
    fun register(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty()) {
            call.reject(ERROR_MSG_INVALID_ARGS);return
        }
        // Every change to this namespace and key is forwarded to the web side, using the key as
        // eventName.
        StorageBridge.addListener(namespace, key) { data ->
            notifyListener(key, data)
        }
        call.resolve()
    }

    /**
     * remove (key, key--> value) corresponding to the key-value pair
     *
     * @param namespace
     * @param key
     */
    @PluginMethod
    fun remove(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty()) {
            call.reject(ERROR_MSG_INVALID_ARGS); return
        }
        StorageBridge.remove(namespace, key)
        call.resolve()
    }

    /**
     * 设置 String 字符串数据
     *
     * @param namespace
     * @param key
     * @param value
     */
    @PluginMethod
    fun set(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        val value = call.data?.optString("value")
        // An empty value is rejected just like a missing one, so an empty string can never be
        // stored this way.
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty() || value.isNullOrEmpty()) {
            call.reject("Invalid arguments: namespace, key, value cannot be null"); return
        }
        StorageBridge.putString(namespace, key, value)
        call.resolve()
    }

    /**
     * 设置 Boolean 值
     *
     * @param namespace 域
     * @param key 键
     * @param boolean 布尔值
     */
    @PluginMethod
    fun setBoolean(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        // Falls back to false when call.data or its value is missing; this is read before the
        // namespace and key checks.
        val boolean = call.data?.optBoolean("value") ?: false
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty()) {
            call.reject("Invalid arguments: namespace, key cannot be null"); return
        }
        StorageBridge.putBoolean(namespace, key, boolean)
        call.resolve()
    }


    /**
     * 注销监听事件
     *
     * @param namespace
     * @param key
     */
    @PluginMethod
    fun unRegister(call: PluginCall) {
        val namespace = call.data?.optString("namespace")
        val key = call.data?.optString("key")
        if (namespace.isNullOrEmpty() || key.isNullOrEmpty()) {
            call.reject(ERROR_MSG_INVALID_ARGS); return
        }
        // Removes the listener registered by register for the same namespace and key.
        StorageBridge.removeListener(namespace, key)
        call.resolve()
    }
}
