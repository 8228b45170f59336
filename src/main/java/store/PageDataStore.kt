/*
 * Keeps page strings by key in one process-wide concurrent map; an absent key reads as null, and
 * clear empties everything.
 */
package store

import java.util.concurrent.ConcurrentHashMap

/** Data kept for the web pages by key, read and cleared through the AppWebView plugin. */
object PageDataStore {
    private val data = ConcurrentHashMap<String, String>()

    fun get(key: String): String? = data[key]

    fun put(key: String, value: String) {
        data[key] = value
    }

    fun clear() = data.clear()
}
