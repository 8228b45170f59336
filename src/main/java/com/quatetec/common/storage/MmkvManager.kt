/*
 * Key-value settings store that uses MMKV when init succeeds, otherwise the SharedPreferences that
 * init opens on failure, and otherwise WebViewSettings; every read and write walks that same
 * chain. init must run first, both to pick the backend and to start copying both legacy
 * SharedPreferences files into MMKV. Put and remove calls notify registered listeners, matched by
 * key prefix, with the new value as a string or null.
 */
package com.quatetec.common.storage

import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.WebViewSettings
import com.tencent.mmkv.MMKV
import org.json.JSONObject

object MmkvManager {
    private var mmkv: MMKV? = null
    private var sharedPrefs: SharedPreferences? = null
    /**
     * One listener per key; addListener keeps the first one registered for a key and ignores later
     * ones.
     */
    private val listeners = mutableMapOf<String, (String?) -> Unit>()

    private val legacyPrefsNames = listOf("CapacitorStorage", "CapWebViewSettings")

    /**
     * 添加监听
     */
    fun addListener(key: String, listener: (String?) -> Unit) {
        if (listeners.containsKey(key)) {
            return
        }
        listeners[key] = listener
    }

    /**
     * 清空所有设置
     */
    fun clearAll() {
        // Each branch yields a non-null value when its receiver exists, so only the first
        // available backend is cleared.
        mmkv?.clearAll() ?: sharedPrefs?.edit {
            clear()
        } ?: WebViewSettings.clear()
        // Each listener key is notified with null; because matching is by prefix, a listener whose
        // key extends another registered key, such as "ab" beside "a", is called more than once.
        listeners.forEach {
            notifyListeners(it.key, null)
        }
    }

    /**
     * 获取Boolean数据
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return mmkv?.decodeBool(key, defaultValue)
            ?: sharedPrefs?.getBoolean(key, defaultValue)
            ?: WebViewSettings.getBoolean(key, defaultValue)
    }

    /**
     * 获取String数据
     */
    fun getString(key: String, defaultValue: String = ""): String {
        val value = mmkv?.decodeString(key, defaultValue)
            ?: sharedPrefs?.getString(key, defaultValue)
            ?: WebViewSettings.getString(key, defaultValue)

        // 带引号的值按 JSON 字符串解析
        if (value.endsWith("\"") && value.startsWith("\"")) {
            return kotlin.runCatching {
                JSONObject("{\"v\":$value}").optString("v", value)
            }.getOrElse { value }
        }
        return value
    }

    /**
     * 初始化
     */
    fun init(application: Application) {
        kotlin.runCatching {
            MMKV.initialize(application)
            mmkv = MMKV.defaultMMKV()
            legacyPrefsNames.forEach { name ->
                SpMigrationHelper.migrateFromSharedPrefs(
                    context = application,
                    mmkv = mmkv,
                    spName = name,
                    clearAfterMigration = false
                )
            }
        }.onFailure {
            AppLog.error("MmkvManager", "not support mmkv")
            // Without MMKV, values live in the CapWebViewSettings preferences file.
            sharedPrefs = WebViewSettings.openPrefs(legacyPrefsNames[1])
        }
    }

    /**
     * 保存Boolean数据
     */
    fun putBoolean(key: String, value: Boolean) {
        // Notifies before writing and only on change, comparing against the default false, so
        // storing false under a missing key notifies nobody.
        if (getBoolean(key) != value) {
            notifyListeners(key, value.toString())
        }
        mmkv?.encode(key, value) ?: sharedPrefs?.edit {
            putBoolean(key, value)
        } ?: WebViewSettings.putBoolean(key, value)
    }

    /**
     * 保存String数据
     */
    fun putString(key: String, value: String) {
        if (getString(key) != value) {
            notifyListeners(key, value)
        }
        mmkv?.encode(key, value) ?: sharedPrefs?.edit {
            putString(key, value)
        } ?: WebViewSettings.putString(key, value)
    }

    /**
     * 移除设置
     */
    fun remove(key: String) {
        mmkv?.removeValueForKey(key) ?: sharedPrefs?.edit {
            remove(key)
        } ?: WebViewSettings.remove(key)
        // Notifies with null even when the key was absent.
        notifyListeners(key, null)
    }

    /**
     * 移除监听
     */
    fun removeListener(key: String) {
        if (listeners.containsKey(key)) {
            listeners.remove(key)
        }
    }

    /**
     * 通知监听
     */
    private fun notifyListeners(key: String, value: String?) {
        // A listener fires when its registered key starts with the changed key, so changing
        // "theme" also reaches a listener registered on "themeColor".
        listeners.forEach { entry ->
            if (entry.key.startsWith(key)) {
                entry.value(value)
            }
        }
    }
}
