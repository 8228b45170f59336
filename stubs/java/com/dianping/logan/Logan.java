// Stand-in for the Logan logging SDK (not served here): appends each entry as a line to one plain
// text file per day (<path>/<yyyy-MM-dd>), drops days older than the configured number, and hands
// the files of the requested days to a SendLogRunnable on a background thread.
package com.dianping.logan;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Logan {
    private static LoganConfig config;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Logan() {}

    public static synchronized void init(LoganConfig loganConfig) {
        config = loganConfig;
        File dir = new File(config.path);
        dir.mkdirs();
        File[] files = dir.listFiles();
        long oldest = System.currentTimeMillis() - config.day * 24L * 3600_000L;
        if (files != null) {
            for (File f : files) {
                if (f.lastModified() < oldest) f.delete();
            }
        }
    }

    private static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /** Appends one entry ("type\tentry") to today's file; entries past maxFile bytes are dropped. */
    public static synchronized void w(String log, int type) {
        // An entry written before init is dropped silently here, whereas Logan throws a
        // RuntimeException asking to be initialized first.
        if (config == null) return;
        File file = new File(config.path, day(System.currentTimeMillis()));
        if (config.maxFile > 0 && file.length() >= config.maxFile) return;
        // The line is written at once on the calling thread, whereas Logan queues each entry to
        // its own writer thread.
        try (Writer out = new FileWriter(file, true)) {
            out.write(type + "\t" + log + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is lost, as with any logger
        }
    }

    /** Hands each requested day's file (null when that day has none) to the runnable, one after another. */
    public static void s(String[] dates, SendLogRunnable runnable) {
        if (config == null || dates == null) return;
        for (String date : dates) {
            File file = new File(config.path, date);
            worker.execute(() -> {
                runnable.setFile(file.exists() ? file : null);
                runnable.run();
            });
        }
    }
}
