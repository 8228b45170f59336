package com.quatetec.platform.image

import imageloader.BaseImageModule

/**
 * web picture 使用
 */
class WebViewGlideModule : BaseImageModule()
