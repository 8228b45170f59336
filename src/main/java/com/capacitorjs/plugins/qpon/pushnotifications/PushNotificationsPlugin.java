/*
 * Bridges JavaScript push-notification calls to the PushNotificationsManager singleton. Its Kotlin
 * callbacks become resolve or reject on the waiting PluginCall, and each one returns Unit.INSTANCE
 * to satisfy the Kotlin function types. load initializes the manager and registers one event
 * listener, which handleOnDestroy removes again. Below Android 13, permission state comes from
 * whether notifications are enabled. From Android 13 on, it comes from Capacitor's
 * runtime-permission alias. Intents that arrive while the activity is running are handed to the
 * manager as possible notification taps.
 */
package com.capacitorjs.plugins.qpon.pushnotifications;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

import pushnotifications.PushNotificationsManager;

@CapacitorPlugin(
    name = "PushNotifications",
    permissions = @Permission(
        alias = PushNotificationsPlugin.PUSH_NOTIFICATIONS,
        strings = {
            Manifest.permission.POST_NOTIFICATIONS,
        }
    )
)
public class PushNotificationsPlugin extends Plugin {
    // Serves both as the permission alias and as the key in permission results, so JavaScript
    // reads the state from result.receive.
    static final String PUSH_NOTIFICATIONS = "receive";
    // Holds the listener instance from load so that handleOnDestroy can remove that same object.
    // It is null before load and after destroy.
    private Function2<String, JSONObject, Unit> notifyListener;

    // Capacitor calls this by the name passed to requestPermissionForAlias once the system prompt
    // closes. Rechecking here makes the reply the same shape as checkPermissions.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        checkPermissions(call);
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Before API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the answer
        // is simply whether the app's notifications are enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String result = PushNotificationsManager.INSTANCE.areNotificationsEnabled(getContext()) ? "granted" : "denied";
            handlePermissionResult(call, result);
        } else {
            // The base class reports the state of each declared alias, so the result also carries
            // the receive key.
            super.checkPermissions(call);
        }
    }

    @PluginMethod
    public void createChannel(PluginCall call) throws JSONException {
        PushNotificationsManager.INSTANCE.createChannel(call.getData(), () -> {
            call.resolve();
            return Unit.INSTANCE;
        }, error -> {
            call.reject("Error getting token", error);
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void deleteChannel(PluginCall call) {
        PushNotificationsManager.INSTANCE.deleteChannel(call.getData(), () -> {
            call.resolve();
            return Unit.INSTANCE;
        }, error -> {
            call.reject("Error getting token", error);
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void getDeliveredNotifications(PluginCall call) throws JSONException {
        PushNotificationsManager.INSTANCE.getDeliveredNotifications(json -> {
            try {
                JSObject result = JSObject.fromJSONObject(json);
                call.resolve(result);
            } catch (JSONException e) {

            }
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // Unlike the other calls, getToken is given the current activity instead of the call data.
        PushNotificationsManager.INSTANCE.getToken(this.getActivity(), json -> {
            try {
                JSObject result = JSObject.fromJSONObject(json);
                call.resolve(result);
            } catch (JSONException e) {

            }
            return Unit.INSTANCE;
        }, error -> {
            call.reject("Error getting token", error);
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();

        // The null check lets destroy run before load, or run twice, without removing anything.
        if (notifyListener != null) {
            PushNotificationsManager.INSTANCE.removeListener(notifyListener);
            notifyListener = null;
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Every new intent is passed on, and the manager decides whether it was a notification
        // tap.
        PushNotificationsManager.INSTANCE.handleNotificationTap(intent);
    }

    // For example, a permission state of "denied" resolves the call with {"receive":"denied"}.
    public void handlePermissionResult(PluginCall call, String permissionState) {
        JSObject result = new JSObject();
        result.put(PUSH_NOTIFICATIONS, permissionState);
        call.resolve(result);
    }

    @PluginMethod
    public void listChannels(PluginCall call) throws JSONException {
        PushNotificationsManager.INSTANCE.listChannels(call.getData(), json -> {
            try {
                JSObject result = JSObject.fromJSONObject(json);
                call.resolve(result);
            } catch (JSONException e) {

            }
            return Unit.INSTANCE;
        }, error -> {
            call.reject("Error getting token", error);
            return Unit.INSTANCE;
        });
    }

    @Override
    public void load() {
        super.load();

        String[] presentationOptions = getConfig().getArray("presentationOptions");
        // Foreground notifications are shown only when the presentationOptions array has "alert". An
        // absent array counts as false.
        boolean enableForegroundNotifications = presentationOptions != null && Arrays.asList(presentationOptions).contains("alert");
        PushNotificationsManager.INSTANCE.initialize(enableForegroundNotifications);
        // Converts each event payload to a JSObject and calls notifyListeners with
        // retainUntilConsume set to true. Events fired before JavaScript adds a listener are
        // therefore kept and delivered once one is added.
        Function2<String, JSONObject, Unit> listener = (String name, JSONObject json) -> {
            try {
                JSObject result = JSObject.fromJSONObject(json);
                notifyListeners(name, result, true);
            } catch (JSONException e) {

            }
            return Unit.INSTANCE;
        };
        PushNotificationsManager.INSTANCE.addListener(listener);
        // The same instance is kept so it can be matched when it is removed.
        notifyListener = listener;
    }

    @PluginMethod
    public void register(PluginCall call) {
        // register and unregister take only a success callback, so these calls have no reject
        // path.
        PushNotificationsManager.INSTANCE.register(() -> {
            call.resolve();
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void removeAllDeliveredNotifications(PluginCall call) {
        PushNotificationsManager.INSTANCE.clearAll(() -> {
            call.resolve();
            return Unit.INSTANCE;
        });
    }

    @PluginMethod
    public void removeDeliveredNotifications(PluginCall call) {
        PushNotificationsManager.INSTANCE.cancelNotifications(call.getData(), () -> {
            call.resolve();
            return Unit.INSTANCE;
        }, error -> {
            call.reject("Error getting token", error);
            return Unit.INSTANCE;
        });
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String result = PushNotificationsManager.INSTANCE.areNotificationsEnabled(getContext()) ? "granted" : "denied";
            handlePermissionResult(call, result);
        } else {
            // GRANTED and DENIED are answered at once without a prompt. Any other state starts the
            // system request, and the reply then comes through permissionsCallback.
            if (getPermissionState(PUSH_NOTIFICATIONS) == PermissionState.GRANTED) {
                handlePermissionResult(call, "granted");
            } else if (getPermissionState(PUSH_NOTIFICATIONS) == PermissionState.DENIED) {
                handlePermissionResult(call, "denied");
            } else {
                requestPermissionForAlias(PUSH_NOTIFICATIONS, call, "permissionsCallback");
            }
        }
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        PushNotificationsManager.INSTANCE.unregister(() -> {
            call.resolve();
            return Unit.INSTANCE;
        });
    }
}
