package com.quatetec.platform.rn.jsi

import androidx.appcompat.app.AppCompatActivity
import com.capacitorjs.plugins.qpon.UpdaterSettings

/** The updater's notifyAppReady, as CapacitorUpdater does: sets the app-ready flag. */
class UpgradeJsi(private val activity: AppCompatActivity) {
    fun notifyAppReady(request: JsiRequest) {
        UpdaterSettings.instance.setAppReady(true)
        request.resolve()
    }
}
