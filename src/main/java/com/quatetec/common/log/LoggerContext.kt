/*
 * Holds device, app and h5 metadata attached to log events; device fields default to values read
 * at construction, and only networkStatus and deviceId can change afterwards.
 */
package com.quatetec.common.log

import android.os.Build
import androidx.annotation.Keep
import java.util.UUID

@Keep
data class LoggerContext(
    /* ===== 系统 ===== */
    val uniqueId: String = UUID.randomUUID().toString(),
    val deviceModel: String? = Build.MODEL,
    val deviceBrand: String? = Build.BRAND,
    val kernelVersion: String? = System.getProperty("os.version"),
    val osVersion: String? = Build.VERSION.SDK_INT.toString(),
    var networkStatus: String? = null,
    var deviceId: String? = null,

    /* ===== App ===== */
    val appPlatform: String = "Android",
    val appName: String? = null,
    val businessId: String = "qpon",
    val appVersionName: String? = null,
    val appVersionCode: String? = null,

    /* ===== h5 ===== */
    val h5VersionName: String? = null,
    val h5VersionCode: String? = null
) {
    /**
     * Prints only some fields, so kernel, OS version, platform, business id, version code and h5
     * fields are left out.
     */
    override fun toString(): String {
        return "LoggerContext(" +
                "uniqueId=$uniqueId, " +
                "deviceModel=$deviceModel, " +
                "deviceBrand=$deviceBrand, " +
                "deviceId=$deviceId, " +
                "network=$networkStatus, " +
                "app=$appName/$appVersionName" +
                ")"
    }
}
