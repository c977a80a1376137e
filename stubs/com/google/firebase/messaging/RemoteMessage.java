// Stand-in for Firebase Cloud Messaging (push service, not reachable here): a received message; its notification part is read from the "gcm.notification.*" extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** Null for a data-only message (no notification extras). */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString(NOTIFICATION_PREFIX + "title");
        }

        public String getBody() {
            return bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        public String getIcon() {
            return bundle.getString(NOTIFICATION_PREFIX + "icon");
        }

        public String getSound() {
            return bundle.getString(NOTIFICATION_PREFIX + "sound");
        }

        public String getTag() {
            return bundle.getString(NOTIFICATION_PREFIX + "tag");
        }
    }
}
