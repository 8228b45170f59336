package com.capacitorjs.plugins.qpon

/**
 * @param render 预加载
 * @param userPrivacy 用户隐私
 * @param closeSplash 开屏广告关闭
 */
data class RenderAndUpgrade(val render: Boolean? = null, val userPrivacy: Boolean? = null, val closeSplash: Boolean? = null)
