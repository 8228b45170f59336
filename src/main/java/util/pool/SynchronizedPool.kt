/*
 * SimplePool whose acquire and release each run under one private lock, so two threads never
 * change the array and size at once.
 */
package util.pool

class SynchronizedPool(maxPoolSize: Int) : SimplePool(maxPoolSize) {
    private val lock = Any()

    override fun release(instance: Any): Boolean {
        synchronized(lock) { return super.release(instance) }
    }

    override fun acquire(): Any? {
        synchronized(lock) { return super.acquire() }
    }
}
