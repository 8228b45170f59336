/*
 * The state lives twice: current, changed under a lock and read directly, and the LiveData that
 * carries each change to observers. Every setter copies one field into a fresh value.
 */
package com.capacitorjs.plugins.qpon

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

/**
 * The launch state MainActivity and RNActivity wait on before closing the splash: the page has
 * said it is ready (render, set through UpdaterSettings) and the user has agreed (see [RenderAndUpgrade]).
 */
object InitStateLiveData {
    private val state = MutableLiveData(RenderAndUpgrade())
    /**
     * The synchronous copy behind value, so a read right after an off-thread update already sees
     * it before the post reaches observers.
     */
    private var current = RenderAndUpgrade()

    fun observe(owner: LifecycleOwner, observer: (RenderAndUpgrade) -> Unit) = state.observe(owner, observer)

    val value: RenderAndUpgrade
        get() = current

    fun setRender(render: Boolean) = update { it.copy(render = render) }

    fun setUserAgreed(agreed: Boolean) = update { it.copy(userPrivacy = agreed) }

    fun reset() = update { RenderAndUpgrade() }

    @Synchronized
    private fun update(change: (RenderAndUpgrade) -> RenderAndUpgrade) {
        current = change(current)
        // on the main thread at once, so an observer that registers next sees this state
        if (Looper.myLooper() == Looper.getMainLooper()) state.setValue(current) else state.postValue(current)
    }
}
