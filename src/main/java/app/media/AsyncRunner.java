/*
 * Static helpers over one shared cached thread pool and the main looper.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work off the main thread, and hands work back to it. */
public final class AsyncRunner {

    /**
     * Creates a thread per concurrent task, reuses idle ones and is never shut down.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private AsyncRunner() {
    }

    public static void runInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
