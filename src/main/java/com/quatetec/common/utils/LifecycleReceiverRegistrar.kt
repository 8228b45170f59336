/*
 * Ties a connectivity broadcast receiver to a FragmentActivity's lifecycle. Each resume registers
 * it for connectivity-change broadcasts, and each pause unregisters it, so it receives them only
 * while the activity is resumed. Destroy makes a final unregister attempt.
 */
package com.quatetec.common.utils

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleReceiverRegistrar(
    private val receiver: BroadcastReceiver?,
    private val activity: FragmentActivity
) :
    LifecycleEventObserver {
    /**
     * Each event matches at most one of the three branches. Other events are ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_PAUSE && receiver != null) {
            activity.unregisterReceiver(receiver)
        }

        if (event == Lifecycle.Event.ON_RESUME) {
            // A fresh filter matching only the connectivity action is built on every resume.
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            activity.registerReceiver(receiver, intentFilter)
        }

        // Destroy normally follows a pause, so this call usually throws.
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (receiver != null) {
                // The receiver may already have been unregistered on pause
                try {
                    activity.unregisterReceiver(receiver)
                } catch (ignored: IllegalArgumentException) {
                }
            }
        }
    }
}
