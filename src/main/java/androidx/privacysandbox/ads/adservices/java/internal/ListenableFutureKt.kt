package androidx.privacysandbox.ads.adservices.java.internal

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.privacysandbox.ads.adservices.java.internal.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

/**
 * Converts this [Deferred] instance to a [ListenableFuture].
 *
 * This function returns a [ListenableFuture] that is tied to the completion of the original
 * [Deferred] and its result. If the [Deferred] completes exceptionally, the [ListenableFuture] will
 * fail with the originating exception. Canceling the [ListenableFuture] has no effect on
 * completion of the [Deferred], but canceling the [Deferred] will cause the [ListenableFuture] to
 * be canceled as well.
 *
 * @param tag Optional tag for debugging.
 * @return A [ListenableFuture] that completes or fails when this [Deferred] completes or fails, and
 *   is canceled when this [Deferred] is canceled.
 */
fun <T : Any> Deferred<T>.asListenableFuture(tag: Any? = "Deferred.asListenableFuture"):
    ListenableFuture<T> {
    // Captured under a name so the completion callback below reads the Deferred's result
    // explicitly.
    val originDeferred = this
    return CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<T> ->
        originDeferred.invokeOnCompletion { cause ->
            if (cause != null) {
                if (cause is CancellationException) {
                    // Coroutine cancellation throws this same exception type, so a cancelled
                    // Deferred cancels the future instead of failing it.
                    completer.setCancelled()
                } else {
                    completer.setException(cause)
                }
            } else {
                // A null cause means normal completion, so getCompleted returns the value here
                // rather than throwing.
                completer.set(originDeferred.getCompleted())
            }
        }
        // CallbackToFutureAdapter uses this return value only as a debug label in the future's
        // toString.
        tag
    }
}
