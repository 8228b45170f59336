/*
 * Queues caller-supplied lambdas on one shared thread pool so the work runs off the calling
 * thread.
 */
package com.capacitorjs.plugins.qpon

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutors {
    /**
     * Four threads, created once for the whole process; tasks beyond four wait in the pool's
     * queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 在子线程执行任务
     */
    fun runInBackground(runnable: () -> Unit) {
        executor.execute { runnable() }
    }
}
