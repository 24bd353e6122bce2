package com.lorvalor.rainbow.push

import android.content.Intent
import com.evrerel.android.push.PushNotification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvalor.rainbow.support.ExteriorLibInitHelper
import org.json.JSONObject

/**
 * Receives FCM data messages and tokens for the app's [PushListener]. News alerts are posted as
 * notifications, keyed by their push id so a repeated message replaces its own alert; other
 * messages (content and carousel updates) go to the listener as an Intent.
 */
class FcmPushNotificationHandler : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val listener = PushListener(applicationContext)
        val data = message.data
        val content = data["default"] ?: data["message"] ?: JSONObject(data as Map<*, *>).toString()
        val pushNotification = try {
            PushNotification(JSONObject(content))
        } catch (e: Exception) {
            null
        }
        if (pushNotification != null && "news-alert".equals(pushNotification.messageType, ignoreCase = true)) {
            listener.onMessage((pushNotification.pushID ?: message.messageId ?: content).hashCode(), pushNotification)
        } else {
            listener.onMessage(Intent().putExtra("default", content))
        }
    }

    override fun onNewToken(token: String) {
        PushListener(applicationContext).onRegistered(token)
        ExteriorLibInitHelper.getAppFlavourHelper().onNewToken(applicationContext, token)
    }
}
