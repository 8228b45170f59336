/*
 * Holds one splash ad entry; @Keep stops code shrinkers from renaming or removing it.
 */
package com.quatetec.platform.ad

import androidx.annotation.Keep

@Keep
data class SplashAdData(
    val material: String,
    val jumpType: String,
    val jumpLink: String,
    val isAdvertise: Int,
    val merchantId: String,
    val channelId: String,
    val planId: String,
    val adTrace: String? = null,
    val planStartTime: Long = 0L,
    val planEndTime: Long = 0L
) {

    fun isAd(): Boolean = isAdvertise == 1

    val isGifMaterial: Boolean
        get() = material.substringBefore("?").trim().endsWith(".gif", ignoreCase = true)

    val isValid:Boolean
    get() {
        val now = System.currentTimeMillis()
        // A bound of zero makes the entry invalid; otherwise the time window includes both ends.
        return planStartTime != 0L && planEndTime != 0L && now <= planEndTime && planStartTime <= now
    }
}
