/*
 * Handles GCM messages by logging the sender and, when the "default" entry parses as a
 * PushMessage, its type. It then passes the whole data bundle to PushNotificationHandler; the
 * parsed message is used only for logging.
 */
package com.lorvalor.rainbow.push;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class GcmPushNotificationHandler extends GcmListenerService {
    private static final String TAG = GcmPushNotificationHandler.class.getSimpleName();

    @Override
    public void onMessageReceived(String from, Bundle data) {
        final PushMessage rawMessage = PushMessage.parse(data.getString("default"));

        Log.d(TAG, "From: " + from);
        if (rawMessage != null) {
            Log.d(TAG, "rawMessage: " + rawMessage.getType());
        }

        PushNotificationHandler.handlePushForExtras(this, data);
    }
}
