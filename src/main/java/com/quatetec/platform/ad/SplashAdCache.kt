/*
 * Keeps splash ad state across launches. The ad's data is serialized with Gson into a single MMKV
 * string entry. Its image is fetched through Glide, either download-only into the disk cache or
 * decoded at full screen size. An in-memory map records which URLs finished a screen-size preload,
 * and clearing the stored metadata also empties that map. Every Glide call here waits on get(), so
 * it blocks the calling thread until Glide finishes or fails.
 */
package com.quatetec.platform.ad

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.AppContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 开屏广告缓存管理。
 * 管理图片预下载/预解码和广告数据 JSON 缓存。
 */
object SplashAdCache {

    /**
     * Only one ad's metadata is stored at a time, and each save overwrites the previous one under
     * this key.
     */
    private const val METADATA_KEY = "splash_ad_metadata"

    /**
     * Gson is built on the first use of gson, not when the object is initialized.
     */
    private val gsonLazy = lazy { createGson() }
    private val gson get() = gsonLazy.value
    /**
     * Keyed by URL, and only true is ever stored, so a missing key means not preloaded. Lives in
     * process memory only and starts empty after a restart.
     */
    private val preloadDoneMap = ConcurrentHashMap<String, Boolean>()

    private fun createGson(): Gson = Gson()

    fun getPreloadDone(url: String): Boolean {
        // A missing key yields null, which compares as false.
        val done = preloadDoneMap[url] == true
        // For example, a 100-character URL is logged as its first 60 characters followed by "...".
        val displayUrl = if (url.length > 60) url.take(60) + "..." else url
        AppLog.debug("SplashAdCache", "getPreloadDone: url=$displayUrl, done=$done")
        return done
    }

    fun setPreloadDone(url: String) {
        preloadDoneMap[url] = true
        val displayUrl = if (url.length > 60) url.take(60) + "..." else url
        AppLog.debug("SplashAdCache", "setPreloadDone: url=$displayUrl")
    }

    fun clearPreloadDone() {
        val size = preloadDoneMap.size
        preloadDoneMap.clear()
        AppLog.debug("SplashAdCache", "clearPreloadDone: cleared $size entry(ies)")
    }

    /**
     * 缓存广告图片到磁盘，不触发 UI 解码。
     */
    fun cacheImage(url: String): Boolean {
        AppLog.debug("SplashAdCache", "cacheImage: start, url=$url")
        // get() blocks until the download ends, and any exception it throws becomes a false
        // result.
        return runCatching {
            Glide.with(AppContext.context)
                .downloadOnly()
                .load(url)
                .submit()
                .get()
            AppLog.debug("SplashAdCache", "cacheImage: disk cache done, url=$url")
            true
        }.getOrElse { e ->
            AppLog.error("SplashAdCache", "cacheImage: failed, url=$url, error=${e.message}")
            false
        }
    }

    /**
     * 按屏幕尺寸预加载广告图片，阻塞执行，最多等待 5 秒。
     * 成功后标记预加载完成，无论成败都会 clear 该请求的 target。
     */
    fun preloadBitmapBlocking(adData: SplashAdData) {
        val context = AppContext.context
        val displayMetrics = context.resources.displayMetrics
        val url = adData.material
        val isGif = adData.isGifMaterial
        val reqWidth = displayMetrics.widthPixels
        val reqHeight = displayMetrics.heightPixels

        AppLog.debug("SplashAdCache", "preloadBitmapBlocking: start, url=$url, target=${reqWidth}x${reqHeight}, isGif=$isGif")

        runCatching {
            val request = Glide.with(context).load(url)
            // GIFs keep only the source data on disk. Static images cache both the source and the
            // resized result, and dontAnimate prevents animated decoding.
            val target = if (isGif) {
                request.diskCacheStrategy(DiskCacheStrategy.DATA)
                    .submit(reqWidth, reqHeight)
            } else {
                request.diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .submit(reqWidth, reqHeight)
            }
            try {
                // Waits at most 5 seconds. A timeout throws, which skips setPreloadDone and
                // reaches onFailure, so the URL stays unmarked.
                target.get(5, TimeUnit.SECONDS)
                setPreloadDone(url)
                AppLog.debug("SplashAdCache", "preloadBitmapBlocking: preload done, url=$url")
            } finally {
                // Runs after success or failure and releases the target's resource back to Glide.
                // Disk cache entries are kept.
                Glide.with(context).clear(target)
            }
        }.onFailure { e ->
            AppLog.warn("SplashAdCache", "preloadBitmapBlocking: failed, url=$url, error=${e.message}")
        }
    }

    /**
     * 检查图片是否已在 Glide 缓存中。
     */
    fun isImageCached(url: String): Boolean {
        val result = runCatching {
            Glide.with(AppContext.context)
                .downloadOnly()
                .load(url)
                .onlyRetrieveFromCache(true)
                .submit()
                .get()
            true
        }.getOrDefault(false)
        AppLog.debug("SplashAdCache", "isImageCached: url=$url, cached=$result")
        return result
    }

    fun saveCachedMetadata(data: SplashAdData) {
        val json = gson.toJson(data)
        MmkvManager.putString(METADATA_KEY, json)
        AppLog.debug("SplashAdCache", "saveCachedMetadata: saved, material=${data.material}")
    }

    fun loadCachedMetadata(): SplashAdData? {
        // The empty default covers both the never-saved case and the cleared case, since
        // clearCachedMetadata writes "".
        val json = MmkvManager.getString(METADATA_KEY, "")
        if (json.isEmpty()) {
            return null
        }
        // Malformed JSON gives null instead of throwing.
        val parsed = runCatching { gson.fromJson(json, SplashAdData::class.java) }.getOrNull()
        AppLog.debug("SplashAdCache", "loadCachedMetadata: ${if (parsed != null) "hit, material=${parsed.material}" else "parse failed"}")
        return parsed
    }

    fun clearCachedMetadata() {
        AppLog.debug("SplashAdCache", "clearCachedMetadata: clear metadata and preloadDone")
        // Writes "" rather than removing the key, which relies on the isEmpty check in
        // loadCachedMetadata.
        MmkvManager.putString(METADATA_KEY, "")
        // Preload marks are dropped as well, so an old URL no longer reports as preloaded.
        clearPreloadDone()
    }
}
