/*
 * Load states for the splash ad, where only Success carries ad data.
 */
package com.quatetec.platform.ad

/**
 * 广告加载状态
 */
sealed class AdLoadState {
    object Loading : AdLoadState()
    object Failure : AdLoadState()
    data class Success(val data: SplashAdData) : AdLoadState()
}
