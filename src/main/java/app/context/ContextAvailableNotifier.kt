/*
 * Holds the latest Context and passes it to registered listeners, both on setContext and at
 * registration if a context is already present.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Stores the [Context] for [ContextAvailableListener]s.
 */
class ContextAvailableNotifier {
    @Volatile
    private var context: Context? = null

    private val listeners = CopyOnWriteArraySet<ContextAvailableListener>()

    fun clearContext() {
        // Clearing the context notifies no listener; later registrations wait for the next
        // setContext.
        context = null
    }

    fun addOnContextAvailableListener(listener: ContextAvailableListener) {
        context?.let {
            listener.onContextAvailable(it)
        }
        listeners.add(listener)
    }

    fun setContext(context: Context) {
        this.context = context
        // Iterates over a snapshot, so listeners added during this loop are not called here.
        listeners.forEach { it.onContextAvailable(context) }
    }

    fun getContext(): Context? {
        return context
    }

    fun removeOnContextAvailableListener(listener: ContextAvailableListener) {
        listeners.remove(listener)
    }
}
