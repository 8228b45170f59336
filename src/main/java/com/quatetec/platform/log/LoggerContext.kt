/*
 * Describes the device and app a log comes from; the constructor defaults read Build and a random
 * UUID each time an instance is made, so two default instances differ in uniqueId.
 */
package com.quatetec.platform.log

import android.os.Build
import androidx.annotation.Keep
import java.util.UUID

/**
 * 业务构建logger context
 */
@Keep
data class LoggerContext(
    val uniqueId: String = UUID.randomUUID().toString(),
    val deviceModel: String? = Build.MODEL,
    val deviceBrand: String? = Build.BRAND,
    val kernelVersion: String? = Build.MODEL,
    val osVersion: String? = Build.VERSION.SDK_INT.toString(),
    var networkStatus: String? = null,
    var deviceId: String? = null,
    val appPlatform: String = "Android",
    val appName: String? = null,
    val businessId: String = "qpon",
    val appVersionName: String? = null,
    val appVersionCode: String? = null,
    val h5VersionName: String? = null,
    val h5VersionCode: String? = null
) {
    override fun toString(): String {
        // Only some fields are printed, and null ones appear as the text null, e.g. app=null/null
        // when no app name or version was given.
        return "LoggerContext(uniqueId=$uniqueId, deviceModel=$deviceModel, deviceBrand=$deviceBrand, deviceId=$deviceId, network=$networkStatus, app=$appName/${appVersionName})"
    }
}
