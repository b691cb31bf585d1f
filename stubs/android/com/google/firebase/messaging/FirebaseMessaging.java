// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging): own code written from this app's calls.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Upstream messages. There is no push service here, so each message sent is kept, in order, for
 * whoever reads getSent().
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final List<RemoteMessage> SENT = new ArrayList<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void send(RemoteMessage message) {
        synchronized (SENT) {
            SENT.add(message);
        }
    }

    /**
     * A copy of every message sent in this process, oldest first.
     */
    public List<RemoteMessage> getSent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}
