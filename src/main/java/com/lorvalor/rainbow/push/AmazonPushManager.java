/*
 * Implements PushManager on top of the ADM client. ADM starts registration asynchronously, and the
 * registration id is read from ADM on each call instead of from preferences.
 */
package com.lorvalor.rainbow.push;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;

public class AmazonPushManager extends PushManager {
    private final ADM adm;

    public AmazonPushManager(Context context) {
        Log.d("PushHelper", "AmazonPushManager");
        adm = new ADM(context);
    }

    @Override
    public void registerAsync() {
        adm.startRegister();
    }

    @Override
    public String getRegistrationId() {
        return adm.getRegistrationId();
    }

}
