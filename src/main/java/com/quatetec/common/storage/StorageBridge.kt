/*
 * Forwards storage calls to MmkvManager and ignores every namespace argument, so all namespaces
 * share one key space and one listener per key.
 */
package com.quatetec.common.storage

import android.app.Application

/**
 * 轻量存储入口，委托给 MmkvManager。
 */
object StorageBridge {

    fun init(application: Application) {
        MmkvManager.init(application)
    }

    /**
     * The event name serves as the stored key the listener watches, matched by prefix in
     * MmkvManager.
     */
    fun addListener(namespace: String, eventName: String, listener: (String?) -> Unit) {
        MmkvManager.addListener(eventName, listener)
    }

    fun removeListener(namespace: String, eventName: String) {
        MmkvManager.removeListener(eventName)
    }

    fun clearAll(namespace: String) {
        MmkvManager.clearAll()
    }

    fun remove(namespace: String, key: String) {
        MmkvManager.remove(key)
    }

    /**
     * The callback runs synchronously before this returns and receives "" for a missing key.
     */
    fun getString(namespace: String, key: String, callback: (String?) -> Unit) {
        callback(MmkvManager.getString(key))
    }

    fun putString(namespace: String, key: String, value: String) {
        MmkvManager.putString(key, value)
    }

    fun getBoolean(namespace: String, key: String, callback: (Boolean) -> Unit) {
        callback(MmkvManager.getBoolean(key))
    }

    fun putBoolean(namespace: String, key: String, value: Boolean) {
        MmkvManager.putBoolean(key, value)
    }
}
