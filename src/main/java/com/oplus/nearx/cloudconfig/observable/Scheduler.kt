/*
 * Chooses the thread on which Observable callbacks run. Two shared Scheduler instances hand out an
 * Executor that either submits the Callable to ThreadTaskManager or runs it on the Android main
 * looper. Observable fetches the worker for each value through getWorker, and every background
 * submission reports its outcome to ResultLogger.
 */
package com.oplus.nearx.cloudconfig.observable

import android.os.Handler
import android.os.Looper
import com.oplus.nearx.cloudconfig.util.LogUtil
import com.oplus.threadtask.ResultState
import com.oplus.threadtask.TaskResultCallback
import com.oplus.threadtask.ThreadTaskManager
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * 调度器, 目前提供2类场景, 1:主线程执行; 2:子线程执行, 由任务管理类分配线程;
 */
class Scheduler private constructor(private val mainThread: Boolean = false) {

    companion object Factory{
        private const val TAG = "Scheduler"

        /**
         * Both instances are created once with the companion object and are always the ones
         * returned by io() and main().
         */
        private val ioScheduler = Scheduler()
        private val mainScheduler = Scheduler(true)

        @JvmStatic
        fun io(): Scheduler {
            return ioScheduler
        }

        @JvmStatic
        fun main(): Scheduler {
            return mainScheduler
        }

        private fun scheduleOnIo(callable: Callable<Unit>) {
            // Each task is submitted with ResultLogger as its result callback, passing 30 with
            // TimeUnit.SECONDS.
            ThreadTaskManager.getInstance().execute(callable, ResultLogger, false, 30, TimeUnit.SECONDS)
        }

        fun schedule(task: Callable<Unit>) {
            scheduleOnIo(task)
        }

        @Suppress("ObjectPropertyName")
        private object ResultLogger : TaskResultCallback<Unit> {
            /**
             * Logs every outcome at error level, success included; a null state falls into the
             * else branch.
             */
            override fun onResult(state: ResultState?, result: Unit?, thread: Thread?, e: Throwable?) {
                when (state) {
                    ResultState.SUCCESS -> {
                        LogUtil.e(TAG, "executeIO执行任务成功,线程 : ${thread?.name} ", e)
                    }
                    ResultState.FAIL -> {
                        LogUtil.e(TAG, "executeIO执行任务失败,线程 : ${thread?.name} ", e)
                    }
                    else -> {
                        LogUtil.e(TAG, "executeIO执行任务异常,线程  :  ${thread?.name} ", e)
                    }
                }

            }
        }
    }

    interface Executor {
        fun execute(action: Callable<Unit>)
    }

    class IoExecutor : Executor {
        override fun execute(action: Callable<Unit>) {
            Scheduler.Factory.scheduleOnIo(action)
        }
    }

    class MainExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(action: Callable<Unit>) {
            // On the main thread the action runs inline before execute returns, keeping its order
            // with surrounding main-thread code; from any other thread it is posted to run later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.call()
                return
            }
            handler.post(MainRunnable(action))
        }

        class MainRunnable(private val action: Callable<Unit>) : Runnable {
            override fun run() {
                action.call()
            }
        }
    }

    /**
     * Built on first use per Scheduler; only main() ever reaches it, so the io instance never
     * creates a Handler.
     */
    private val mainWorker: MainExecutor by lazy {
        MainExecutor()
    }

    fun getWorker(): Executor {
        if (mainThread) {
            return mainWorker
        }
        // A fresh IoExecutor per call holds no state; all of its work goes through
        // ThreadTaskManager.getInstance().
        return IoExecutor()
    }
}
