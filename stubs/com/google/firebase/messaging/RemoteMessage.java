// Stand-in for the push SDK's message: the data pairs and the optional title/body notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String KEY_TITLE = "notification_title";
    public static final String KEY_BODY = "notification_body";

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    public RemoteMessage(Bundle extras) {
        if (extras == null)
            return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(KEY_TITLE) && !key.equals(KEY_BODY))
                data.put(key, (String) value);
        }
        // Only a title and a body are carried, whereas the SDK's Notification also has fields such
        // as an icon and a click action.
        if (extras.containsKey(KEY_TITLE) || extras.containsKey(KEY_BODY))
            notification = new Notification(extras.getString(KEY_TITLE), extras.getString(KEY_BODY));
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
