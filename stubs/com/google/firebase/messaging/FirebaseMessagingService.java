// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging). No push
// server delivers here: messages reach the app only through onMessageReceived being called on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
