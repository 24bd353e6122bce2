/*
 * The builder and updater are created before the request so the response and error callbacks can
 * reuse them; all work after the download runs in those callbacks.
 */
package com.lorvalor.rainbow.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.android.volley.Response
import com.evrerel.android.push.PushNotification
import com.google.gson.Gson
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.network.LiveMapImageRequest
import com.lorvalor.rainbow.util.UIUtils

/**
 * A tab of a segmented news alert was tapped: fetches that tab's image and posts the alert again
 * with the tab selected.
 */
class TabSelectReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing ids fall back to 0.
        val tabViewId = intent.getIntExtra("TAB_VIEW_ID", 0)
        val notificationId = intent.getIntExtra("NOTIFICATION_ID", 0)
        val imageUrl = intent.getStringExtra("IMAGE_URL") ?: return
        // Gson.fromJson returns null for a null string, so a missing PUSH_NOTIFICATION extra also
        // ends the broadcast here with no update.
        val pushNotification = Gson().fromJson(intent.getStringExtra("PUSH_NOTIFICATION"), PushNotification::class.java) ?: return
        val builder = PushListener.buildNewsAlert(context, pushNotification, notificationId)
        val updater = RainbowPushUpdater(context, builder)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A null bitmap does nothing; otherwise it is shrunk to fit 500 × 500 before the
        // notification is rebuilt with the tapped tab. Failed downloads go to the updater's error
        // listener.
        val request = LiveMapImageRequest(imageUrl, Response.Listener<Bitmap> { bitmap ->
            bitmap?.let {
                updater.buildSegmentedNotification(context, pushNotification, notificationId,
                        UIUtils.scaleBitmap(it, 500, 500), builder, notificationManager, tabViewId)
            }
        }, 0, 0, updater.SegmentedImageErrorListener(imageUrl, pushNotification, notificationId))
        // Dropping any cached response for this url makes Volley fetch the image from the network
        // instead of serving a stored copy.
        RainbowApplication.getInstance().requestQueue.cache.remove(request.cacheKey)
        RainbowApplication.getInstance().requestQueue.add(request)
    }
}
