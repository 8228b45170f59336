/*
 * Keeps one lazily created, process-wide single-thread executor whose max-priority "ScanRpcThread"
 * runs tasks one at a time in submission order. Creation queues a task that records the worker's
 * Linux thread id, and getThreadId returns 0 until that task has run. close shuts the executor
 * down, letting queued tasks still run, and drops the instance, so the next getInstance builds a
 * new executor and thread.
 */
package com.alipay.mobile.scansdk.executor;

import android.os.Process;
import android.util.Log;

import com.alipay.mobile.bqcscanservice.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RpcExecutor {
    public static final String TAG = "ScanRpcExecutor";
    private ExecutorService executor;

    private static volatile RpcExecutor instance;
    private static volatile long threadId;

    private RpcExecutor() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t =  new Thread(null, r, "ScanRpcThread");
                t.setPriority(Thread.MAX_PRIORITY);
                return t;
            }
        });
        // Queued first, so the id is recorded before any task passed to execute runs.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (RpcExecutor.class) {
                    setThreadId(Process.myTid());
                }
            }

        });
    }

    public static RpcExecutor getInstance() {
        Log.d(TAG, "getInstance(): " + instance);
        // Double-checked locking; the volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (RpcExecutor.class) {
                if (instance == null) {
                    instance = new RpcExecutor();
                }
            }
        }
        return instance;
    }


    public void execute(Runnable runnable) {
        if (executor != null){
            try {
                executor.execute(runnable);
            } catch (Exception e) {
                // the executor may already be shut down and reject the task
                Logger.d(TAG, e.getMessage());
            }
        } else {
            Logger.e(TAG, "Executor is dead");
        }
    }

    public static void close() {
        Logger.d(TAG, "close(): mInstance=null? ", instance == null);
        synchronized (RpcExecutor.class) {
            if (instance != null) {
                if (instance.executor != null) {
                    if (!instance.executor.isShutdown() && !instance.executor.isTerminated()){
                        instance.executor.shutdown();
                    }
                }
                // Callers still holding the old instance reach a shut-down executor, whose execute
                // call then fails in the catch above.
                instance = null;
            }
        }
    }

    static long setThreadId(long threadId) {
        RpcExecutor.threadId = threadId;
        return threadId;
    }

    /**
     * Static synchronized uses the class lock, the same one taken around setThreadId on the
     * worker.
     */
    public static synchronized long getThreadId() {
        return threadId;
    }
}
