/*
 * Stand-in for Firebase's messaging SDK: a push message made from the push intent's extras. The
 * extra "google.sent_time" (milliseconds) is the send time; every other string extra is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private long sentTime;

    public RemoteMessage(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if ("google.sent_time".equals(key)) {
                sentTime = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
            } else if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
