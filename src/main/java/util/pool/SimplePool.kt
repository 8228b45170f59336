/*
 * Fixed-capacity object pool kept as a stack: release pushes onto the end of an array, and acquire
 * pops the most recently released instance or returns null when empty. It has no locking of its
 * own.
 */
package util.pool

open class SimplePool(maxPoolSize: Int) : Pool {
    private val pool: Array<Any?>
    private var size = 0

    init {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = kotlin.arrayOfNulls(maxPoolSize)
    }

    override fun acquire(): Any? {
        if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = pool[lastPooledIndex]
            // Clearing the slot drops the pool's reference, so the object handed out is held only
            // by the caller.
            pool[lastPooledIndex] = null
            size--
            return instance
        }
        return null
    }

    override fun release(instance: Any): Boolean {
        // Scans the filled slots by identity, in time linear in size; a second release of the same
        // object throws instead of letting two callers acquire it.
        if (isInPool(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < pool.size) {
            pool[size++] = instance
            return true
        }
        // A full pool returns false and keeps nothing, so the caller still owns the instance.
        return false
    }

    private fun isInPool(instance: Any): Boolean {
        for (i in 0 until size) {
            if (pool[i] === instance) {
                return true
            }
        }
        return false
    }
}
