// Stand-in for the Logan logging SDK's upload callback (the SDK is not served here).
package com.dianping.logan;

import java.io.File;

/** Logan hands each requested day's log file to sendLog; the task calls finish() when it is done. */
public abstract class SendLogRunnable implements Runnable {
    private File file;

    public abstract void sendLog(File logFile);

    void setFile(File file) { this.file = file; }

    @Override
    public void run() { sendLog(file); }

    /** The days are handed on one after another on one thread, so nothing waits for this. */
    public void finish() { }
}
