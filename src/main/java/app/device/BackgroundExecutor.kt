/*
 * Runs submitted tasks on a shared pool of four threads. Tasks submitted while all four are busy
 * wait in the pool's queue.
 */
package app.device

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundExecutor {
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun execute(task: () -> Unit) {
        executor.execute {
            task()
        }
    }
}
