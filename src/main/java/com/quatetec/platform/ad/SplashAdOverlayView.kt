/*
 * Shows a full-screen splash ad, image or GIF, above an activity's content, loads the material
 * with Glide and runs a countdown on a skip button. The constructor builds the view stack, shows
 * the skip text with the cached countdown and starts the load at once. The Glide target reports
 * the result through the callbacks, starts the timer and registers a back handler. showAd attaches
 * the view to the decor view, and closeAd detaches it, cancels the timer and clears the target.
 * The adShowing flag, set by showAd, closeAd and setSplashAdShowing, decides whether the back key
 * is swallowed.
 */
package com.quatetec.platform.ad

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.quatetec.common.log.AppLog
import com.quatetec.common.storage.MmkvManager
import com.quatetec.common.utils.LocaleUtils
import com.quatetec.platform.R
import java.util.Locale

/**
 * 开屏广告全屏覆盖视图（图片广告），添加到 activity 的 decorView 上
 */
@SuppressLint("ViewConstructor")
class SplashAdOverlayView(
    private val activity: FragmentActivity,
    private val adData: SplashAdData,
    private val onSkip: (String?) -> Unit,
    private val onAdClick: (String) -> Unit,
    private val onLoadSuccess: () -> Unit,
    private val onLoadFailed: () -> Unit
) : FrameLayout(activity) {

    private val imageView: ImageView
    private val skipButton: TextView
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays false until showAd or setSplashAdShowing sets it, and the back callback reads it.
     */
    private var adShowing: Boolean = false
    /**
     * Kept so closeAd can clear the Glide request; it is null before loadImage runs and after
     * closeAd.
     */
    private var imageTarget: ImageLoadTarget? = null

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // 先设置背景：R.drawable.splash / R.color.colorPrimary
        applyBackground(context)

        // 图片广告 ImageView（铺满，白色填充）
        imageView = ImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        // Children are added in this order: image, then the transparent click area, then the skip
        // button.
        addView(imageView)

        // 广告点击区域
        val clickArea = View(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // With elevation 1 here and 8 on the skip button, the button stays above the click
            // area, so a tap on it reaches onSkipClicked and not onAdClicked.
            elevation = 1f
            setOnClickListener { onAdClicked() }
        }
        addView(clickArea)

        // 跳过按钮
        skipButton = createSkipButton(context)
        addView(skipButton)

        // 预展示：从用户语言配置读取跳过按钮文本，用缓存的倒计时秒数
        val preCountdownSeconds = getOpenScreenCountdownSeconds()
        // This only sets the text before the image is ready; no timer runs until the image shows.
        showCountdown(preCountdownSeconds)
        // If the activity is already destroyed, onLoadFailed fires here, during construction.
        loadImage()
    }

    private fun applyBackground(context: Context) {
        // API 31 and above get a plain colour, and older versions get the splash drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else {
            setBackgroundResource(R.drawable.splash)
        }
    }

    /**
     * 跳过按钮，显示在右上角
     */
    private fun createSkipButton(context: Context): TextView {
        val dp4 = dpToPx(context, 4)
        val dp6 = dpToPx(context, 6)
        val dp8 = dpToPx(context, 8)
        val dp16 = dpToPx(context, 16)

        return TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                // For example, a 24dp status bar at density 2 gives 48px, plus 12dp = 24px, for a
                // 72px top margin.
                topMargin = getStatusBarHeight(context) + dpToPx(context, 12)
                marginEnd = dp16
            }
            gravity = Gravity.CENTER
            setPadding(dp8, dp4, dp8, dp6)
            setTextColor(android.graphics.Color.WHITE)
            textSize = 14f
            setBackgroundResource(R.drawable.bg_splash_ad_skip_btn)
            elevation = 8f
            setOnClickListener { onSkipClicked() }
        }
    }

    /**
     * 从缓存的用户语言设置生成 Context，供跳过按钮文本等展示使用
     */
    private fun getLocalizedContext(): Context {
        val langTag = LocaleUtils.getLanguage(context)
        AppLog.instance.debug(
            TAG,
            buildString {
                append("getLocalizedContext: langTag=")
                append(langTag)
            }
        )
        // An empty tag falls back to the current configuration's locale.
        val locale = if (langTag.isEmpty()) {
            context.resources.configuration.locale
        } else {
            Locale.forLanguageTag(langTag)
        }
        // Only a copy is changed, so the view's own resources keep their locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    private fun onSkipClicked() {
        // "skip" marks a user skip; the timer's onFinish passes null instead.
        onSkip.invoke("skip")
    }

    /**
     * 倒计时秒数，优先从 MMKV 缓存读取，无有效缓存时使用默认值
     */
    private fun getOpenScreenCountdownSeconds(): Int {
        // The value is stored as a string. A missing, non-numeric, zero or negative value gives
        // the default, so "5" gives 5, and "abc" becomes 0 and gives 3.
        val cached = MmkvManager.getString(KEY_OPEN_SCREEN_COUNTDOWN, "0")?.toIntOrNull() ?: 0
        val result = if (cached > 0) cached else DEFAULT_OPEN_SCREEN_COUNTDOWN
        AppLog.instance.debug(
            TAG,
            buildString {
                append("getOpenScreenCountdownSeconds: cached=")
                append(cached)
                append(", result=")
                append(result)
            }
        )
        return result
    }

    /**
     * 更新跳过按钮显示的倒计时秒数
     */
    private fun showCountdown(seconds: Int) {
        val skipText = getLocalizedContext().getString(R.string.splash_ad_skip_countdown, seconds)
        skipButton.text = skipText
    }

    private fun onAdClicked() {
        // Every tap on the click area reports the type "other".
        onAdClick.invoke("other")
    }

    private fun dpToPx(context: Context, dp: Int) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    private fun getStatusBarHeight(context: Context): Int {
        // The system dimension is looked up by name, and the result is 0 when it isn't found.
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }

    private fun loadImage() {
        // A Glide request on a destroyed activity is not started; the load counts as failed
        // instead.
        if (activity.isDestroyed) {
            AppLog.instance.info(TAG, "loadImage: activity already destroyed, skip glide")
            onLoadFailed()
            return
        }

        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        val isGif = adData.isGifMaterial
        AppLog.instance.debug(
            TAG,
            buildString {
                append("loadImage: start, url=")
                append(adData.material)
                append(", target=")
                append(screenWidth)
                append("x")
                append(screenHeight)
                append(", isGif=")
                append(isGif)
            }
        )

        // The target is sized to the screen in pixels, so Glide decodes at that size.
        imageTarget = ImageLoadTarget(screenWidth, screenHeight)

        // This only catches exceptions thrown while building or starting the request; failures of
        // the async load arrive in ImageLoadTarget.onLoadFailed.
        runCatching {
            val builder = Glide.with(context).load(adData.material)
            // A GIF caches only the source data, while a static image caches source and decoded
            // result, and dontAnimate skips Glide's transition.
            if (isGif) {
                builder.diskCacheStrategy(DiskCacheStrategy.DATA).into(imageTarget!!)
            } else {
                builder.diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().into(imageTarget!!)
            }
        }.onFailure { error ->
            AppLog.instance.error(
                TAG,
                buildString {
                    append("loadImage: glide request failed, url=")
                    append(adData.material)
                    append(", error=")
                    append(error.message)
                }
            )
            onLoadFailed()
        }
    }

    /**
     * 图片加载目标：Drawable 就绪后显示并启动倒计时
     * @param width 目标宽度（像素）
     * @param height 目标高度（像素）
     */
    private inner class ImageLoadTarget(width: Int, height: Int) :
        CustomTarget<Drawable>(width, height) {

        /**
         * Runs on the main thread with the decoded drawable. It picks the GIF or static path, then
         * reports success and adds the back handler.
         */
        override fun onResourceReady(
            resource: Drawable,
            transition: Transition<in Drawable>?
        ) {
            AppLog.instance.debug(
                TAG,
                buildString {
                    append("loadImage: success, isGif=")
                    append(resource is Animatable)
                }
            )
            runCatching {
                if (resource is Animatable) {
                    // GIF 需要至少渲染一帧才能显示，保持 INVISIBLE（占位但不显示）等下一帧绘制后再显示
                    imageView.visibility = View.INVISIBLE
                    imageView.setImageDrawable(resource)
                    resource.start()
                    // The GIF stays INVISIBLE through two posted messages (here and in
                    // checkAndShowIfReady), so at least one frame is drawn first.
                    imageView.post { checkAndShowIfReady() }
                } else {
                    imageView.setImageDrawable(resource)
                    startCountdown()
                }
                // For a static image the timer is already running here; for a GIF it starts later,
                // after the posts.
                onLoadSuccess()
                // The back callback is added only after a successful display, one per
                // onResourceReady call.
                registerBackCallback()
            }.onFailure { error ->
                AppLog.instance.error(
                    TAG,
                    buildString {
                        append("loadImage: onResourceReady failed, url=")
                        append(adData.material)
                        append(", error=")
                        append(error.message)
                    }
                )
                onLoadFailed.invoke()
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            AppLog.instance.error(
                TAG,
                buildString {
                    append("loadImage: failed, url=")
                    append(adData.material)
                }
            )
            // An async load error from Glide reaches the owner through the same failure callback.
            onLoadFailed.invoke()
        }

        /**
         * Glide may reuse the drawable after clearing, so the GIF is stopped and the view lets go
         * of it.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            (imageView.drawable as? Animatable)?.stop()
            imageView.setImageDrawable(null)
        }
    }

    /**
     * 下一帧绘制完成后延迟显示（INVISIBLE -> VISIBLE）并启动倒计时，避免 GIF 空白时浮现
     */
    private fun checkAndShowIfReady() {
        // The view may have been closed before the post ran; then nothing is shown and no timer
        // starts.
        if (!isAttachedToWindow) return
        imageView.post { showSkipAndCountdown() }
    }

    private fun showSkipAndCountdown() {
        if (!isAttachedToWindow) return
        imageView.visibility = View.VISIBLE
        startCountdown()
    }

    /**
     * 启动倒计时，显示并更新跳过按钮文本
     */
    private fun startCountdown() {
        val seconds = getOpenScreenCountdownSeconds()
        AppLog.instance.debug(
            TAG,
            buildString {
                append("startCountdown: seconds=")
                append(seconds)
            }
        )
        showCountdown(seconds)

        // For example, with 3 seconds the timer runs 4000 ms. Ticks near 3999, 2999, 1999 and 999
        // ms truncate to 3, 2, 1 and 0. The 0 tick is skipped, so the button counts 3, 2, 1 before
        // onFinish.
        countDownTimer = object : CountDownTimer((seconds + 1) * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val remainSeconds = (millisUntilFinished / 1000).toInt()
                if (remainSeconds > 0) {
                    showCountdown(remainSeconds)
                }
            }

            override fun onFinish() {
                AppLog.instance.debug(TAG, "startCountdown: countdown finished, auto skip")
                // A null reason marks the automatic end, as opposed to the "skip" from a tap.
                onSkip.invoke(null)
            }
        }.start()
    }

    private fun registerBackCallback() {
        activity.onBackPressedDispatcher.addCallback(
            activity,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // While the ad is showing, back is swallowed. Otherwise the callback disables
                    // itself and dispatches back again, so the next handler or the activity's
                    // default runs, and then it removes itself.
                    if (!isAdShowing()) {
                        isEnabled = false
                        activity.onBackPressedDispatcher.onBackPressed()
                        // Without the disable in between, the new dispatch would reach this same
                        // callback again.
                        isEnabled = true
                        remove()
                    }
                }
            }
        )
    }

    /** 设置广告是否正在展示，供返回键等逻辑判断是否允许动作 */
    fun setSplashAdShowing(showing: Boolean) {
        adShowing = showing
    }

    /** 广告是否正在展示 */
    fun isAdShowing(): Boolean = adShowing

    /** 显示广告视图（添加到构造时传入的 activity 的 window.decorView） */
    fun showAd(): SplashAdOverlayView {
        // If the view is already attached, only the flag is set, so repeated calls never add it
        // twice.
        if (parent != null) {
            adShowing = true
            return this
        }
        AppLog.instance.debug(TAG, "showAd: attach to decorView")
        adShowing = true
        // If the decor view is not a ViewGroup, nothing is attached, but the flag stays true.
        val decorView = activity.window.decorView as? ViewGroup
        decorView?.addView(this)
        return this
    }

    /**
     * 关闭广告：从 decorView 移除 view，停止倒计时，清理 Glide 资源。
     * @param activity 可选，传入时用于获取 window.decorView；Glide 清理使用 this.context。
     */
    fun closeAd(activity: FragmentActivity?) {
        AppLog.instance.debug(TAG, "closeAd: detach from decorView, hasActivity=${activity != null}")
        adShowing = false

        // 1. 从父容器及传入 activity 的 decorView 移除
        (parent as? ViewGroup)?.removeView(this)
        // The second removal does nothing if the first one already detached the view.
        activity?.window?.decorView?.let { (it as? ViewGroup)?.removeView(this) }

        // 2. 停止倒计时
        countDownTimer?.cancel()
        // Cancelling before closing is done stops onFinish from calling onSkip after the ad is
        // gone.
        countDownTimer = null

        // 3. Glide 资源清理
        imageTarget?.let { target ->
            runCatching {
                val contextActivity = context as? FragmentActivity
                if (contextActivity != null && contextActivity.isDestroyed) {
                    // Glide rejects requests made with a destroyed activity, so the application
                    // context is used for the clear.
                    Glide.with(context.applicationContext).clear(target)
                } else {
                    Glide.with(context).clear(target)
                }
            }.onFailure { error ->
                AppLog.instance.error(TAG, "closeAd: glide clear failed, ${error.message}")
            }
        }
        // Clearing the field means a second closeAd skips the Glide step.
        imageTarget = null
    }

    companion object {
        private const val TAG = "SplashAdOverlayView"
        /**
         * MMKV key whose value is read as a string, then parsed to seconds.
         */
        private const val KEY_OPEN_SCREEN_COUNTDOWN = "open_screen_countdown"
        /**
         * Used when the cached value is missing or not positive.
         */
        private const val DEFAULT_OPEN_SCREEN_COUNTDOWN = 3
    }
}
