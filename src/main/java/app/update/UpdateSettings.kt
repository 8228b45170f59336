/*
 * One Boolean in LiveData, written by posting, read through a read-only view.
 */
package app.update

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Tells the page's container that an H5 package was installed to be used now: H5UpdateManager sets
 * it, MainActivity observes it, switches the base path and resets it.
 */
object UpdateSettings {
    private val updated = MutableLiveData(false)

    /**
     * Works from any thread; several posts before dispatch deliver only the last.
     */
    fun setMultiDelay(value: Boolean) = updated.postValue(value)

    fun updateEvent(): LiveData<Boolean> = updated

    fun reset() = updated.postValue(false)
}
