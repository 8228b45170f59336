/*
 * Receives push messages and token refreshes and routes them. Data pushes whose isQlog value is
 * "true" are turned into a JSON string and passed by reflection to the static
 * RetrieveLogUtils.retrieveLog, and other pushes go to PushNotificationsManager. New tokens go to
 * both PushNotificationsManager and updateUninstallToken.
 */
package com.quatetec.common.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quatetec.common.log.AppLog;
import com.quatetec.platform.utils.RetrieveLogUtils;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

import pushnotifications.PushNotificationsManager;
import app.appsflyer.AppsFlyerManager;

public class MessagingService extends FirebaseMessagingService {

    // Hands the push data as JSON to RetrieveLogUtils.retrieveLog
    public void forwardToRetrieveLog(Map map) {
        try {
            JSONObject jsonObject = new JSONObject();
            for (Object key : map.keySet()) {
                // Keys are stringified by concatenation, so a null key becomes the text "null"; a
                // failing put or reflective call ends in the catch below and is only logged.
                String name = key + "";
                jsonObject.put(name, map.get(key));
            }

            // getMethod finds only a public method taking one String; if there is none, the
            // NoSuchMethodException is caught and logged.
            Method retrieveLog = RetrieveLogUtils.class.getMethod("retrieveLog", String.class);
            retrieveLog.invoke(null, jsonObject.toString()); // 静态方法的执行，obj参数传入null
        } catch (Exception e) {
            AppLog.error("MessagingService", "retrieveLog:" + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map map = remoteMessage.getData();
        AppLog.debug("MessagingService", "onMessageReceived-data:" + map);
        // Uninstall-tracking pushes are not handled here.
        if (remoteMessage.getData().containsKey("af-uinstall-tracking")) {
            return;
        }
        // Defaults to "false", so a push without isQlog, or with any value other than exactly
        // "true" (case-sensitive), goes to PushNotificationsManager.
        String isQLog = "false";
        if (map.containsKey("isQlog")) {
            isQLog = (String) map.getOrDefault("isQlog", isQLog);
        }
        if (isQLog.equals("true")) {
            forwardToRetrieveLog(map);
        } else {
            PushNotificationsManager.INSTANCE.onMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsManager.INSTANCE.onNewToken(token);

        AppsFlyerManager.updateUninstallToken(getApplicationContext(), token);
    }
}
