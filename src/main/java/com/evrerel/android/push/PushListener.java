/*
 * Callbacks through which registration tasks report tokens, errors and log messages and get the
 * application context, plus hooks for delivering incoming push messages.
 */
package com.evrerel.android.push;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public interface PushListener {
    void onMessage(Intent pushBundle);

    void onRegistered(String registrationId);

    void onRegistrationError(String error);
    Context getAppContext();
    void logError(String msg);

    NotificationCompat.Builder onMessage(int messageId, PushNotification pushNotification);

}
