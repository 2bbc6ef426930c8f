/*
 * Stand-in for the Amazon A3L messaging SDK, which no package registry serves. Here this is one
 * push message: a string data map and an optional notification part. A3LMessagingService builds
 * one from an Intent's String extras; tests may also construct one directly. This is not the
 * vendor's code.
 */
package com.amazon.A3L.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only message; getNotification() returns null. A null map counts as empty. */
    public RemoteMessage(Map<String, String> data) {
        this(data, null);
    }

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.notification = notification;
    }

    /** The data payload, never null, read-only. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification part of a message. */
    public static final class Notification {

        private final String title;

        public Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
