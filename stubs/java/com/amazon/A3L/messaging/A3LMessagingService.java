/*
 * Stand-in for the Amazon A3L messaging SDK, which no package registry serves. Here this is the
 * base service the app's MyA3LMessagingService extends. Messages reach the app by starting the
 * service with an Intent: every String extra becomes one data entry of a RemoteMessage, which is
 * passed to onMessageReceived(this, message) on the main thread. No push connection exists.
 * This is not the vendor's code.
 */
package com.amazon.A3L.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class A3LMessagingService extends Service {

    /** Called for each delivered message. Does nothing here; subclasses override it. */
    public void onMessageReceived(Context context, RemoteMessage message) { }

    /** Called when a new push token is issued (never, in this stand-in). Does nothing here. */
    public void onNewToken(Context context, String token) { }

    /**
     * If the intent has at least one String extra, builds a RemoteMessage from the String
     * extras (other extra types are skipped) and calls onMessageReceived. Then stops this start
     * request and returns START_NOT_STICKY.
     */
    @Override
    @SuppressWarnings("deprecation")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            Map<String, String> data = new LinkedHashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
            if (!data.isEmpty()) {
                onMessageReceived(this, new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
