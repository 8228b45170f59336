/*
 * Decides at launch whether to show a splash ad overlay, and keeps ad metadata and its image
 * cached for later launches. startMetadataFetch runs two IO coroutines at once: one restores the
 * cached ad into memory and the other fetches fresh metadata. showAd then combines a one-shot
 * support flag, network state, the in-memory ad and its preload mark, and either shows an overlay
 * or calls the skip callback. Skip, click and image failure all go through closeAd. It clears the
 * preload mark, removes the overlay, schedules a delayed refetch-and-cache, and then runs the
 * caller's callback.
 */
package com.quatetec.platform.ad

import androidx.fragment.app.FragmentActivity
import app.host.AppInfo
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.CoroutineUtils
import com.quatetec.common.utils.NetworkUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object SplashAdManager {

    /**
     * Held weakly so this process-wide object does not keep the overlay, and through it the
     * activity, alive. onDestroy clears it.
     */
    private var overlayRef: WeakReference<SplashAdOverlayView>? = null
    /**
     * Written by the IO coroutines in restoreFromCache and fetchMetadataAsync, and read by showAd
     * on the caller's thread, so writes must be visible across threads.
     */
    @Volatile
    private var cachedAd: SplashAdData? = null
    /**
     * One-shot flag: showAd reads it and resets it, so each showAd needs its own
     * setSupportAd(true) first.
     */
    private var isSupportAd: Boolean = false

    /**
     * Starts true and is set false by the first showAd. No shown code sets it back to true, so it
     * marks whether the splash decision has already been made.
     */
    @Volatile
    private var isPreShowAd: Boolean = true

    // ── 公开 API ─────────────────────────────────────────────────────────────

    /**
     * 配置下一次 showAd 是否支持展示广告（使用后即重置）。
     */
    fun setSupportAd(support: Boolean) {
        isSupportAd = support
    }

    /**
     * 异步从缓存恢复并从网络获取广告元数据。
     */
    fun startMetadataFetch() {
        if (!AppInfo.isAgreed) {
            AppLog.debug("SplashAdManager", "fetchMetadataAsync: CTA not agreed, skip")
            return
        }
        AppLog.debug("SplashAdManager", "fetchMetadataAsync: start")
        // The two child launches run concurrently with no set order. If the fetch finishes before
        // the restore, it compares against a null cachedAd, so materialChanged is true.
        CoroutineUtils.launchIo {
            launch { restoreFromCache() }
            launch { fetchMetadataAsync() }
        }
    }

    /**
     * 检查缓存并显示广告覆盖层。
     * 若未支持广告、无网络或图片未预加载，则回调 [skipAdCallback]，不显示广告。
     */
    fun showAd(activity: FragmentActivity, adCallback: (jumpLink: String?) -> Unit, skipAdCallback: () -> Unit) {
        // Cleared before any early return, so a fetch that finishes later no longer drops the
        // in-memory ad, even when the ad was skipped.
        isPreShowAd = false

        if (!AppInfo.isAgreed) {
            AppLog.debug("SplashAdManager", "showAd: CTA not agreed, skip")
            skipAdCallback()
            return
        }

        val supportAd = isSupportAd
        // Reset at once so a later showAd without a new setSupportAd call skips the ad.
        isSupportAd = false

        val network = NetworkUtils.hasInternet(AppContext.context)
        val cached = cachedAd
        // An ad counts only if it is marked valid and has a non-empty material. For example, a
        // null cache, or isValid with material "", both give false.
        val hasCachedAd = cached?.isValid == true && cached.material.isNotEmpty()
        val needDisplayAd = supportAd && network && hasCachedAd

        AppLog.debug(
            "SplashAdManager",
            "showAd: isSupportAd=$supportAd, isNetwork=$network, isValidAd=$hasCachedAd → canShow=$needDisplayAd"
        )
        val adData: SplashAdData? = cached.takeIf { needDisplayAd }
        // Null exactly when any of the three conditions failed. Skipping clears the preload mark,
        // and the delayed preload refreshes the cache for the next launch.
        if (adData == null) {
            AppLog.debug("SplashAdManager", "showAd: no adData → clearPreloadDone, skip, preload")
            SplashAdCache.clearPreloadDone()
            skipAdCallback()
            schedulePreload()
            return
        }

        // 预加载+预读：必须已预加载图片，否则禁止展示、清除标记并触发预加载
        val isPreloadDone = SplashAdCache.getPreloadDone(adData.material)
        AppLog.debug(
            "SplashAdManager",
            "showAd: preloadDone=$isPreloadDone, material=${adData.material.take(60)}${if (adData.material.length > 60) "..." else ""}"
        )
        // A valid ad is still refused unless its image was marked as preloaded. The miss is
        // tracked as a preload failure before the skip and the rescheduled preload.
        if (!isPreloadDone) {
            AppLog.debug("SplashAdManager", "showAd: preload not done → skip splash ad, trigger preload")
            SplashAdTracker.trackPreloadFailure()
            SplashAdCache.clearPreloadDone()
            skipAdCallback()
            schedulePreload()
            return
        }

        AppLog.debug("SplashAdManager", "showAd: preload done → display ad")
        displayAd(activity, adData, adCallback, skipAdCallback)
    }

    fun onDestroy(activity: FragmentActivity) {
        AppLog.debug(
            "SplashAdManager",
            "onDestroy: overlayView=${if (getOverlayView() != null) "exists" else "null"}"
        )
        getOverlayView()?.closeAd(activity)
        overlayRef = null
    }

    // ── 显示内部 ───────────────────────────────────────────────────────────

    private fun displayAd(activity: FragmentActivity, adData: SplashAdData, adCallback: (jumpLink: String?) -> Unit, skipAdCallback: () -> Unit) {
        AppLog.debug("SplashAdManager", "showAd: display ad, material=${adData.material}, jumpType=${adData.jumpType}")
        // Closes any overlay left from an earlier display before a new one is created.
        onDestroy(activity)

        val overlay = SplashAdOverlayView(
            activity,
            adData,
            onSkip = {
                AppLog.debug("SplashAdManager", "showAd: user skipped ad")
                skipAd(it, skipAdCallback, adData, activity)
            },
            onAdClick = {
                handleAdClick(adData, activity, adCallback, it)
            },
            onLoadSuccess = {
                onAdShow(adData)
            },
            onLoadFailed = {
                handleImageLoadFailed(activity, skipAdCallback)
            },
        )
        // Keeps a weak handle to the view returned by showAd so onDestroy can close it later.
        overlayRef = WeakReference(overlay.showAd())
    }

    private fun skipAd(
        clickArea: String?,
        onFinish: () -> Unit,
        adData: SplashAdData,
        activity: FragmentActivity
    ) {
        // With a null area no click is tracked, but the ad is still closed and onFinish still
        // runs.
        clickArea?.let { area -> SplashAdTracker.trackClick(adData, area) }
        closeAd(activity, onFinish)
    }

    /** 用户点击广告：记录点击、关闭广告后回调跳转。 */
    private fun handleAdClick(adData: SplashAdData, activity: FragmentActivity, adCallback: (jumpLink: String?) -> Unit, clickArea: String) {
        AppLog.debug("SplashAdManager", "showAd: user clicked ad, jumpLink=${adData.jumpLink}")
        SplashAdTracker.trackClick(adData, clickArea)
        // The jump link reaches the caller only after the overlay is gone and the preload is
        // scheduled.
        closeAd(activity) {
            adCallback(adData.jumpLink)
        }
    }

    /** 广告展示上报：曝光埋点并后台上报 exposure。 */
    private fun onAdShow(adData: SplashAdData) {
        // Exposure is reported only after the image loads successfully, not when the overlay is
        // created.
        reportMetaExposure(adData)
        SplashAdTracker.trackView(adData)
    }

    /** 广告图片加载失败：关闭广告并跳过闪屏。 */
    private fun handleImageLoadFailed(activity: FragmentActivity, onFinish: () -> Unit) {
        AppLog.warn("SplashAdManager", "showAd: image load failed, skip ad")
        closeAd(activity, onFinish)
    }

    /**
     * Order matters: the preload mark is cleared before the preload is scheduled, so the next
     * showAd skips the ad unless the image is marked preloaded again.
     */
    private fun closeAd(activity: FragmentActivity, onFinish: () -> Unit) {
        AppLog.debug("SplashAdManager", "closeAd: clearPreloadDone, onDestroy, preload")
        SplashAdCache.clearPreloadDone()
        onDestroy(activity)
        schedulePreload()
        onFinish()
    }

    // ── 缓存恢复 ─────────────────────────────────────────────────────────────

    private suspend fun restoreFromCache() {
        // If nothing is cached, memory stays as it is. The bitmap is preloaded only when the image
        // file already exists, and this blocks only this IO coroutine.
        val cached = SplashAdCache.loadCachedMetadata() ?: return
        cachedAd = cached
        val imageOk = SplashAdCache.isImageCached(cached.material)
        AppLog.debug("SplashAdManager", "fetchMetadataAsync: restored from cache, isImageCached=$imageOk, material=${cached.material}")
        if (imageOk) {
            SplashAdCache.preloadBitmapBlocking(cached)
        }
    }

    // ── 元数据抓取 ─────────────────────────────────────────────────────────

    private suspend fun fetchMetadataAsync() {
        // Loading is handled as a network error and keeps both caches. Failure clears memory and
        // disk, so no ad can show until a later fetch succeeds.
        when (val result = SplashAdRepository.fetchAdMetadata()) {
            is AdLoadState.Success -> {
                val data = result.data
                val oldAd = cachedAd
                // Any difference in material, planId or channelId counts as a change. With no old
                // ad every comparison differs, so the result is true.
                val materialChanged = oldAd?.material != data.material
                    || oldAd?.planId != data.planId
                    || oldAd?.channelId != data.channelId
                AppLog.debug("SplashAdManager", "fetchMetadataAsync: fresh data, preShowAd=$isPreShowAd, materialChanged=$materialChanged")
                // 定时 A：预展示 + 素材变化 → 清内存缓存，不预取图片
                if (isPreShowAd && materialChanged) {
                    cachedAd = null
                    AppLog.debug("SplashAdManager", "fetchMetadataAsync: timing A, material changed, clear memory, no image cache")
                }
                SplashAdCache.saveCachedMetadata(data)
            }
            is AdLoadState.Loading -> {
                AppLog.warn("SplashAdManager", "fetchMetadataAsync: network error, keep cached if available")
            }
            is AdLoadState.Failure -> {
                cachedAd = null
                SplashAdCache.clearCachedMetadata()
                AppLog.warn("SplashAdManager", "fetchMetadataAsync: no data returned, cleared cache")
            }
        }
    }

    /** 上报广告曝光，首次失败时重试一次。 */
    private fun reportMetaExposure(adData: SplashAdData) {
        AppLog.debug("SplashAdManager", "fetchMetaExposure: reporting exposure, planId=${adData.planId}")
        // Retries exactly once. A second failure is only logged.
        CoroutineUtils.launchIo {
            val success = SplashAdRepository.reportAdOpen(adData)
            if (success) {
                AppLog.debug("SplashAdManager", "fetchMetaExposure: success")
            } else {
                AppLog.warn("SplashAdManager", "fetchMetaExposure: first attempt failed, retrying")
                val retry = SplashAdRepository.reportAdOpen(adData)
                AppLog.debug("SplashAdManager", "fetchMetaExposure: retry result=$retry")
            }
        }
    }

    // ── 预加载 ───────────────────────────────────────────────────────────────

    /**
     * 延迟 10 秒再拉取最新广告元数据，随后预加载到缓存。
     */
    private const val PRELOAD_DELAY_MS = 10_000L

    /**
     * Each call launches its own delayed job, so several calls in one session lead to several
     * preloads. PRELOAD_DELAY_MS / 1000 logs as 10.
     */
    private fun schedulePreload() {
        if (!AppInfo.isAgreed) {
            AppLog.debug("SplashAdManager", "preload: CTA not agreed, skip")
            return
        }
        AppLog.debug("SplashAdManager", "preload: scheduled after ${PRELOAD_DELAY_MS / 1000}s delay")
        CoroutineUtils.launchIo {
            delay(PRELOAD_DELAY_MS)
            AppLog.debug("SplashAdManager", "preload: start, fetching fresh metadata")
            try {
                preloadAsync()
            } catch (t: Throwable) {
                AppLog.error("SplashAdManager", "preload: unexpected error: ${t.message}")
            }
        }
    }

    private suspend fun preloadAsync() {
        // Refreshes disk metadata and the image cache but not cachedAd. The in-memory ad changes
        // only through restoreFromCache or fetchMetadataAsync.
        when (val result = SplashAdRepository.fetchAdMetadata()) {
            is AdLoadState.Success -> {
                val data = result.data
                SplashAdCache.saveCachedMetadata(data)
                AppLog.debug("SplashAdManager", "preload: caching image, material=${data.material}")
                // The metadata is already saved even if caching the image fails, so a later launch
                // may restore an ad whose image is missing and then skip it.
                if (SplashAdCache.cacheImage(data.material)) {
                    AppLog.debug("SplashAdManager", "preload: done, image cache updated")
                } else {
                    AppLog.warn("SplashAdManager", "preload: image cache failed, material=${data.material}")
                }
            }
            is AdLoadState.Loading -> AppLog.warn("SplashAdManager", "preload: network error, skip")
            is AdLoadState.Failure -> {
                SplashAdCache.clearCachedMetadata()
                AppLog.warn("SplashAdManager", "preload: no data returned, cleared cache")
            }
        }
    }

    // ── 工具 ────────────────────────────────────────────────────────────────

    private fun getOverlayView(): SplashAdOverlayView? = overlayRef?.get()

}
