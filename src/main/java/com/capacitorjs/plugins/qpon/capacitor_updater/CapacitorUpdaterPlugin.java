/*
 * Connects JavaScript calls to native update settings and preferences, and answers each call at
 * once. One method sets the app-ready flag on the shared UpdaterSettings instance. Another stores
 * a custom id in private SharedPreferences.
 */
package com.capacitorjs.plugins.qpon.capacitor_updater;

import android.app.Activity;
import android.content.SharedPreferences;

import com.capacitorjs.plugins.qpon.UpdaterSettings;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.quatetec.common.log.AppLog;

@CapacitorPlugin(
    name = "CapacitorUpdater"
)
public class CapacitorUpdaterPlugin extends Plugin {
    private static final String TAG = "CapacitorUpdaterPlugin";

    @PluginMethod
    public void notifyAppReady(PluginCall call) {
        // The flag lives on the process-wide UpdaterSettings singleton, so any code that reads
        // that instance sees it.
        UpdaterSettings.instance.setAppReady(true);
        call.resolve();
    }

    @PluginMethod
    public void requestCheckUpdate(PluginCall call) {
        // Resolves at once with no data, and no update check is started here.
        call.resolve();
    }

    @PluginMethod
    public void setCustomId(PluginCall call) {
        SharedPreferences prefs = this.getContext().getSharedPreferences(
            "CapWebViewSettings",
            Activity.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = prefs.edit();

        String customId = call.getString("customId");
        // If the customId key is missing, getString returns null, so the call is rejected and
        // nothing is written.
        if (customId == null) {
            AppLog.error(TAG, "setCustomId called without customId");
            call.reject("setCustomId called without customId");
            return;
        }
        // apply() writes in the background, so the call may resolve before the value reaches disk.
        editor.putString("customId", customId).apply();
        call.resolve();
    }
}
