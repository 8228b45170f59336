package com.capacitorjs.plugins.qpon

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import android.os.Build
import app.badge.*

@CapacitorPlugin(name = "AppBadge")
class AppBadgePlugin: Plugin() {

    private var strategyList: List<BadgeStrategy>? = null

    private fun getManufacturer(): String {
        return try {
            // Lowercased before the substring match in updateBadge; a null, empty or failing read
            // gives an empty string.
            Build.MANUFACTURER?.takeIf { it.isNotEmpty() }?.lowercase() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    override fun load() {
        // List order sets match priority, because updateBadge stops at the first strategy that
        // matches.
        strategyList = listOf(
            HuaweiBadgeStrategy,
            VivoBadgeStrategy,
            OppoBadgeStrategy,
            XiaomiBadgeStrategy,
            SamsungBadgeStrategy
        )
    }

    // Uses the first strategy whose manufacturer name occurs in the device manufacturer.
    @PluginMethod
    fun updateBadge(call: PluginCall) {
        val strategyList = this.strategyList ?: return
        for (strategy in strategyList) {
            if (strategy.matchesManufacturer(getManufacturer())) {
                // Only one strategy ever sets the badge per call.
                strategy.setBadge(context, BadgeRequest(call.getInt("number") ?: 0, call.getString("title"), call.getString("message")))
                call.resolve()
                return
            }
        }
        // No vendor badge on this device: answered as a set badge is, so the page doesn't wait.
        call.resolve()
    }
}
