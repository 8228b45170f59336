package com.quatetec.platform.rn.jsi

import androidx.appcompat.app.AppCompatActivity

/** The updater's notifyAppReady: the running page package works. */
class UpgradeJsi(private val activity: AppCompatActivity) {
    fun notifyAppReady(request: JsiRequest) {
        request.reject("pending UpdaterSettings (issue 7)")
    }
}
