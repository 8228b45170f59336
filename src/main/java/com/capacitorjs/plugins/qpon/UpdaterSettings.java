/*
 * A singleton with no state of its own: setAppReady forwards straight to InitStateLiveData's
 * render flag, which posts when called off the main thread.
 */
package com.capacitorjs.plugins.qpon;

/**
 * The page's app-ready flag, set by CapacitorUpdater.notifyAppReady and the React Native Upgrade
 * plugin. It is the launch state's render signal: InitStateLiveData holds it.
 */
public final class UpdaterSettings {
    public static final UpdaterSettings instance = new UpdaterSettings();

    private UpdaterSettings() {
    }

    public void setAppReady(boolean appReady) {
        InitStateLiveData.INSTANCE.setRender(appReady);
    }
}
