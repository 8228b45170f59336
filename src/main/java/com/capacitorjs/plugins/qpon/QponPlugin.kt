/*
 * Stateless: each call reads the render flag from InitStateLiveData's synchronous value, not from
 * the LiveData.
 */
package com.capacitorjs.plugins.qpon

/**
 * What RouteManager asks before it hands events to the page: the page has said it is ready
 * (notifyAppReady) since the launch state was last reset.
 */
object QponPlugin {
    val instance get() = this

    fun isReady() = InitStateLiveData.value.render == true
}
