/*
 * Wraps one private SharedPreferences file named CapWebViewSettings with typed get and put calls.
 * The file is opened lazily on first use through AppContext, so it uses whatever Application
 * AppContext holds at that moment. Writes go through the androidx edit extension, which applies
 * changes asynchronously by default.
 */
package com.quatetec.common.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object WebViewSettings {

    private val prefs: SharedPreferences by lazy { createPrefs() }

    private fun createPrefs(): SharedPreferences {
        return openPrefs("CapWebViewSettings")
    }

    /**
     * Opens any named file in private mode, apart from the prefs used by the other methods.
     */
    fun openPrefs(prefsName: String): SharedPreferences {
        return AppContext.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit { putBoolean(key, value) }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        prefs.edit { putLong(key, value) }
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    fun putString(key: String, value: String) {
        prefs.edit { putString(key, value) }
    }

    fun getString(key: String, defaultValue: String): String {
        return prefs.getString(key, defaultValue) ?: defaultValue
    }

    fun remove(key: String) {
        prefs.edit { remove(key) }
    }

    fun clear() {
        prefs.edit { clear() }
    }
}
