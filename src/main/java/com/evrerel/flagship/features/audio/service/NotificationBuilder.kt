/*
 * Builds the media-style now-playing notification from a session controller's metadata and
 * playback state. On first use on API 26 and later, it creates the low-importance channel that the
 * notification posts to. The single action button switches between pause and play depending on the
 * current state. Swiping the notification away and pressing the cancel button both send a stop
 * media-button event. Tapping the notification opens the app's launch activity.
 */
package com.evrerel.flagship.features.audio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.evrerel.flagship.features.audio.R

/** Builds the now-playing notification of the music service from the session's state and metadata. */
class NotificationBuilder(private val context: Context) {
    private val platformNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Wraps a playback action constant in a notification button whose PendingIntent delivers that
     * action as a media-button event through MediaButtonReceiver.
     */
    private fun action(icon: Int, title: Int, action: Long) = NotificationCompat.Action(
        icon, context.getString(title), MediaButtonReceiver.buildMediaButtonPendingIntent(context, action))

    fun buildNotification(controller: MediaControllerCompat, sessionToken: MediaSessionCompat.Token): Notification {
        // Channels exist only from API 26 on, and the check creates the channel just once.
        if (Build.VERSION.SDK_INT >= 26 && platformNotificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) == null) {
            platformNotificationManager.createNotificationChannel(NotificationChannel(
                NOW_PLAYING_CHANNEL, context.getString(R.string.podcast_notification_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val description = controller.metadata.description
        // A missing playback state yields null, which matches neither constant, so the play button
        // is shown. Buffering counts as playing, so the pause button shows while the player loads.
        val playing = controller.playbackState?.state.let {
            it == PlaybackStateCompat.STATE_PLAYING || it == PlaybackStateCompat.STATE_BUFFERING
        }
        // One stop intent serves both the delete intent and the MediaStyle cancel button.
        val stopIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
        // If the package has no launch activity, an empty Intent stands in for it.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        // setOnlyAlertOnce stops rebuilt notifications from alerting again. Compact view index 0
        // refers to the single play or pause action added below.
        return NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
            .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
            .setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setLargeIcon(description.iconBitmap)
            .setSmallIcon(R.drawable.ic_audio_player_play)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(stopIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(if (playing) action(R.drawable.ic_audio_player_pause, R.string.podcast_pause, PlaybackStateCompat.ACTION_PAUSE)
                       else action(R.drawable.ic_audio_player_play, R.string.podcast_play, PlaybackStateCompat.ACTION_PLAY))
            .setStyle(MediaStyle().setMediaSession(sessionToken).setShowActionsInCompactView(0)
                .setShowCancelButton(true).setCancelButtonIntent(stopIntent))
            .build()
    }

    companion object {
        private const val NOW_PLAYING_CHANNEL = "com.evrerel.flagship.features.audio.service.NOW_PLAYING"
    }
}
