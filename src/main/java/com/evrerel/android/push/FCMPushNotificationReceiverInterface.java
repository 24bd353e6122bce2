/*
 * Single callback that receives a new push token string.
 */
package com.evrerel.android.push;

public interface FCMPushNotificationReceiverInterface {
    void onNewToken(String s);
}
