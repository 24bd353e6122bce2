// Stand-in for com.amazon.device.messaging.ADMMessageHandlerBase (Amazon Device Messaging): hands the ADM
// intents it is started with to the app's callbacks. Nothing sends such intents here.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra("error")) onRegistrationError(intent.getStringExtra("error"));
            else if (intent.hasExtra("unregistered")) onUnregistered(intent.getStringExtra("unregistered"));
            else onRegistered(intent.getStringExtra("registration_id"));
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);
}
