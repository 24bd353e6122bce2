package com.evrerel.android.push;

import android.content.Context;

/**
 * Registers the device with a push service.
 */
public interface DeviceRegistrar {

    /**
     * FcmRegistrar reads the last argument as the FCM sender id.
     */
    void register(Context context, PushListener listener, String appId);
}
