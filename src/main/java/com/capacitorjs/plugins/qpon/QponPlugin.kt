package com.capacitorjs.plugins.qpon

/**
 * What RouteManager asks before it hands events to the page: the page has said it is ready
 * (notifyAppReady) since the launch state was last reset.
 */
class QponPlugin private constructor() {
    fun isReady() = InitStateLiveData.value.render == true

    companion object {
        @JvmStatic
        val instance = QponPlugin()
    }
}
