// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): own code written from this app's calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One push message: its string data fields and, for an upstream message, the address, id and
 * time to live it was built with.
 */
public class RemoteMessage {
    private final String to;
    private final String messageId;
    private final int ttl;
    private final Map<String, String> data;

    /**
     * A received message carrying data.
     */
    public RemoteMessage(Map<String, String> data) {
        this(null, null, 0, data);
    }

    private RemoteMessage(String to, String messageId, int ttl, Map<String, String> data) {
        this.to = to;
        this.messageId = messageId;
        this.ttl = ttl;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * Builds an upstream message to the address to.
     */
    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();
        private String messageId;
        private int ttl;

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, messageId, ttl, data);
        }
    }
}
