// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): a data message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    /**
     * Public here with a map, unlike the library, whose messages are built from a Bundle.
     */
    public RemoteMessage(String messageId, Map<String, String> data) {
        this.messageId = messageId;
        this.data = data == null ? Collections.<String, String>emptyMap() : data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }
}
