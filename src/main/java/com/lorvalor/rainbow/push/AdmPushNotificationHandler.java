/*
 * Receives ADM callbacks. Incoming messages are passed with their extras to
 * PushNotificationHandler, a new registration id is stored in preferences and reported to the
 * backend, and registration errors go to the remote log. The nested Receiver ties the ADM
 * broadcast receiver to this handler class.
 */
package com.lorvalor.rainbow.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.Locale;

public class AdmPushNotificationHandler extends ADMMessageHandlerBase {

    private static final String TAG = AdmPushNotificationHandler.class.getSimpleName();

    public AdmPushNotificationHandler() {
        super("PushNotificationHandler");
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        // A message without extras is logged and dropped, because handlePushForExtras works only
        // from the bundle.
        if (extras == null) {
            Log.w(TAG, "extras missing");
        } else {
            PushNotificationHandler.handlePushForExtras(this, extras);
        }
    }

    @Override
    protected void onRegistrationError(final String registrationErrorId) {
        RemoteLog.e("message=\"Push registration failed\", registrationErrorId=\"" + registrationErrorId + "\"", this, "push");
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        Log.i(TAG, String.format(Locale.US, "onRegistered(registrationId: %s)", newRegistrationId));
        // The new id is saved locally first and then sent to the backend under the content-update
        // and breaking-news registration URL set.
        PrefUtils.setPushRegistrationId(this.getApplicationContext(), newRegistrationId);
        PushHelper.updateBackEnd(this.getApplicationContext(), newRegistrationId, PushHelper.PushUrl.CONTENT_UPDATE_AND_BREAKING_NEWS_REGISTRATION);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        // Unregistration is only logged; the stored id and the backend registration are left as
        // they were.
        Log.i("PUSH", String.format(Locale.US, "onUnregistered(registrationId: %s)", registrationId));
    }

    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            // Passing this class makes the receiver route received intents to
            // AdmPushNotificationHandler.
            super(AdmPushNotificationHandler.class);
        }
    }
}
