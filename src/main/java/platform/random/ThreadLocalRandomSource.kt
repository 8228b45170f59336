/*
 * Kotlin Random that forwards every call to the calling thread's ThreadLocalRandom, so instances
 * hold no generator state of their own. The file-level suppression lets it extend the
 * library-internal AbstractPlatformRandom.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package platform.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * ThreadLocalRandom-backed [kotlin.random.Random] implementation for per-thread random values.
 */
internal class ThreadLocalRandomSource : kotlin.random.AbstractPlatformRandom() {
    
    override fun nextLong(until: Long): Long = ThreadLocalRandom.current().nextLong(until)
    override fun nextLong(from: Long, until: Long): Long = ThreadLocalRandom.current().nextLong(from, until)
    /**
     * Read again on each access, so inherited methods also use the current thread's generator.
     */
    override val impl: Random get() = ThreadLocalRandom.current()
    override fun nextDouble(until: Double): Double = ThreadLocalRandom.current().nextDouble(until)
    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
    
}
