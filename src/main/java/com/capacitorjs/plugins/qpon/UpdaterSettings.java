package com.capacitorjs.plugins.qpon;

/** The page's app-ready flag, set by CapacitorUpdater.notifyAppReady. */
public final class UpdaterSettings {
    public static final UpdaterSettings instance = new UpdaterSettings();

    private volatile boolean appReady;

    private UpdaterSettings() {
    }

    public void setAppReady(boolean appReady) {
        this.appReady = appReady;
    }
}
