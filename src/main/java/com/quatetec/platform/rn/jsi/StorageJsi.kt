package com.quatetec.platform.rn.jsi

import androidx.appcompat.app.AppCompatActivity
import com.capacitorjs.plugins.qpon.StoragePlugin
import com.quatetec.common.livedata.EventLiveData
import com.quatetec.common.storage.StorageBridge
import org.json.JSONObject

/**
 * Key-value storage through StorageBridge, as the Storage plugin does: {namespace, key, value}.
 * A registered key's change and postNotifyListener reach the screen as EVENT_TYPE_LISTENER events.
 */
class StorageJsi(private val activity: AppCompatActivity) {
    /** The namespace and key, or null once the call is rejected for a missing one. */
    private fun target(request: JsiRequest): Pair<String, String>? {
        val namespace = request.params.optString("namespace")
        val key = request.params.optString("key")
        if (namespace.isEmpty() || key.isEmpty()) {
            request.reject("Invalid arguments: namespace, key cannot be null")
            return null
        }
        return namespace to key
    }

    fun get(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        StorageBridge.getString(namespace, key) { request.resolve(JSONObject().put("data", it)) }
    }

    fun set(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        val value = request.params.optString("value").ifEmpty { return request.reject("Invalid arguments: namespace, key, value cannot be null") }
        StorageBridge.putString(namespace, key, value)
        request.resolve()
    }

    fun getBoolean(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        StorageBridge.getBoolean(namespace, key) { request.resolve(JSONObject().put("data", it)) }
    }

    fun setBoolean(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        StorageBridge.putBoolean(namespace, key, request.params.optBoolean("value"))
        request.resolve()
    }

    fun remove(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        StorageBridge.remove(namespace, key)
        request.resolve()
    }

    fun clear(request: JsiRequest) {
        val namespace = request.params.optString("namespace").ifEmpty { return request.reject("Invalid arguments: namespace cannot be null") }
        StorageBridge.clearAll(namespace)
        request.resolve()
    }

    fun register(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        StorageBridge.addListener(namespace, key) { EventLiveData.instance.postGlobalEvent(false, StoragePlugin.listenerEvent(key, it)) }
        request.resolve()
    }

    fun unRegister(request: JsiRequest) {
        val (namespace, key) = target(request) ?: return
        StorageBridge.removeListener(namespace, key)
        request.resolve()
    }

    fun postNotifyListener(request: JsiRequest) {
        val key = request.params.optString("key").ifEmpty { return request.reject("Invalid arguments: key cannot be null") }
        EventLiveData.instance.postEvent("EVENT_TYPE_NOTIFICATION", false, StoragePlugin.listenerEvent(key, request.params.optString("data")))
        request.resolve()
    }
}
