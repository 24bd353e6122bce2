// Stand-in for com.google.android.gms.gcm.GcmListenerService (play-services-gcm). No GCM server
// delivers here: messages reach the app only through onMessageReceived being called on it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
