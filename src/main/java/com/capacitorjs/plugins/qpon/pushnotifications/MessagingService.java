/*
 * Receives Firebase Cloud Messaging callbacks and routes them. A data message whose "isQlog" value
 * is exactly "true" is turned into one JSON string and passed to a static retrieveLog method found
 * by reflection. Every other message, and every new token, goes to PushNotificationsPlugin's
 * static methods.
 */
package com.capacitorjs.plugins.qpon.pushnotifications;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import e6.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String,String> payloadData = remoteMessage.getData();
        Logger.log("MessagingService","onMessageReceived-data:"+payloadData);
        // The match is case-sensitive, so a missing key or a value such as "TRUE" falls through to
        // normal push delivery.
        if (payloadData.containsKey("isQlog") && payloadData.getOrDefault("isQlog","false").equals("true")){
            handleQlogMessage(payloadData);
            return;
        }
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    public void handleQlogMessage(Map<String, String> data){
        try {
            JSObject jsonObject = new JSObject();
            for (String key: data.keySet()) {
                jsonObject.put(key,data.get(key));
            }
            // The class is looked up by name at run time, so this module builds without it. If the
            // class or method is absent, the exception is only logged and the message is dropped.
            Class<?> clazz = Class.forName("com.quatetec.platform.utils.RetrieveLogUtils");
            Method retrieveLogMethod = clazz.getMethod("retrieveLog",String.class);
            // The null receiver means retrieveLog is invoked as a static method taking one String.
            retrieveLogMethod.invoke(null,jsonObject.toString());
        }catch (ClassNotFoundException| InvocationTargetException | IllegalAccessException | NoSuchMethodException  e){
            Logger.logError("MessagingService","retrieveLog:"+e.getMessage());
        }
    }
}
