/*
 * Handles the push library's callbacks: it stores the device token after registration, logs
 * registration errors and routes each incoming message by its message type. Content-update
 * messages request a sync through syncerManager, and carousel-update messages are only logged. On
 * the notification path, a news-alert or a known interaction type becomes a notification built by
 * buildNewsAlert and posted on the "news_alerts_rainbow" channel, which is then marked active.
 * When the message has a URL, a network request is queued whose RainbowPushUpdater listeners work
 * on the same notificationId. Both onMessage overloads catch every Exception and report it to
 * Crashlytics and RemoteLog, so a bad payload never escapes to the push library.
 */
package com.lorvalor.rainbow.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrerel.android.push.PushApi
import com.evrerel.android.push.PushNotification
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.network.LiveMapImageRequest
import com.lorvalor.rainbow.network.NativeArticleRequest
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.Utils
import org.json.JSONObject
import java.util.Locale

/**
 * Keeps the given context for its whole life and uses it for preferences, system services and
 * logging; getAppContext hands the same object back to the push library.
 */
class PushListener(private val context: Context) : com.evrerel.android.push.PushListener {

    /**
     * A null or empty token is logged but not stored, and in that case no topic subscription is
     * attempted.
     */
    override fun onRegistered(deviceToken: String?) {
        RemoteLog.d("Registration Successful, deviceToken=$deviceToken", context)

        if (deviceToken != null && deviceToken.isNotEmpty()) {
            // The token is saved before subscribeToAllPushTopics is called, so that call runs only
            // after a usable id is in preferences.
            PrefUtils.setPushRegistrationId(context, deviceToken)
            // Subscribe to topics now that we have a push registration id.
            RainbowApplication.getInstance().subscribeToAllPushTopics()
        }
    }

    override fun onRegistrationError(errorMessage: String?) {
        // The stored id is the one saved by an earlier onRegistered call, or whatever PrefUtils
        // returns when nothing was ever saved.
        RemoteLog.e("Device registration error, errorMessage=$errorMessage deviceToken=${PrefUtils.getPushRegistrationId(context)}", context)
    }

    override fun getAppContext(): Context = context

    /**
     * Intent-based path: unlike the other overload, it never posts a notification, and a
     * news-alert here is only logged to Logcat.
     */
    override fun onMessage(intent: Intent?) {
        // The "default" extra wins; "message" is read only when "default" is missing. Malformed
        // JSON throws and ends in the catch block below.
        val content: String? = intent?.extras?.getString("default") ?: intent?.extras?.getString("message")
        try {
            val jsonObject = JSONObject(content)
            val pushNotification = PushNotification(jsonObject)
            val messageType: String? = pushNotification.messageType
            // Calling equals on the literal makes a null messageType fall through every branch to
            // the "invalid or null" error log instead of throwing.
            if ("news-alert".equals(messageType, ignoreCase = true)) {
                // ignoring MMP pushes
                Log.d("PushListener", "MMP Push message received. Ignoring.")
            } else if ("content-update".equals(messageType, ignoreCase = true)) {
                RemoteLog.d("PushListener", String.format(Locale.US, "Push message received  messageType=%s, extras=%s, device_uuid=%s", messageType, intent?.extras, PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance().applicationContext)), RainbowApplication.getInstance().applicationContext, "push")
                // The carousel flag from the payload is passed straight to the sync request.
                RainbowApplication.getInstance().syncerManager.requestSyncByPush(pushNotification.isShouldUpdateCarousel)
            } else if ("carousel-update".equals(messageType, ignoreCase = true)) {
                RemoteLog.d("PushListener", "Received a carousel update push but it is currently disabled.", RainbowApplication.getInstance().applicationContext, "push")
            } else {
                RemoteLog.e("messageType is invalid or null: $messageType", context)
            }
        } catch (e: Exception) {
            // Any failure, from JSON parsing to PushNotification construction, is recorded in
            // Crashlytics and logged with the raw content so the payload can be inspected.
            FirebaseCrashlytics.getInstance().recordException(e)
            RemoteLog.e("${e.javaClass.simpleName}, errorMessage=${e.message} content=$content", context)
        }
    }

    /**
     * Returns the builder only when a notification was actually posted. It returns null in every
     * other case: a null pushNotification, breaking news turned off, a sync or ignored type, or an
     * exception.
     */
    override fun onMessage(notificationId: Int, pushNotification: PushNotification?): NotificationCompat.Builder? {
        pushNotification?.let { notification ->
            try {
                // A news-alert always qualifies. Otherwise interactionType must equal an
                // InteractionType constant name exactly: "SEGMENTED" matches, "segmented" does
                // not, and null matches none.
                val enumSet: Boolean = if ("news-alert".equals(notification.messageType, ignoreCase = true)) {
                    true
                } else {
                    PushNotification.InteractionType.values().any { it.name == notification.interactionType }
                }
                if (enumSet) {
                    RemoteLog.v("PushListener", String.format(Locale.US, "Push message received  interactionType=%s , pushNotification=%s, device_uuid=%s", notification.interactionType, notification.toString(), PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance().applicationContext)), RainbowApplication.getInstance().applicationContext, "push")
                    // Even with a qualifying message, nothing is posted unless the breaking-news
                    // preference is on.
                    if (PrefUtils.isBreakingNewsEnabled(context)) {
                        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        val notificationBuilder = buildNewsAlert(context, notification, notificationId)

                        // The channel is created only the first time it is missing. Its id must
                        // match the one buildNewsAlert passes to the builder, or the notification
                        // is posted to a channel that does not exist.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // must be registered to a channel
                            val channelId = "news_alerts_rainbow"
                            if (notificationManager.getNotificationChannel(channelId) == null) {
                                notificationManager.createNotificationChannel(NotificationChannel(channelId, "News alerts", NotificationManager.IMPORTANCE_DEFAULT))
                            }
                        }

                        // The notification is posted right away with only text. Later network
                        // responses work with the same notificationId, so they act on this entry
                        // instead of adding a new one.
                        notificationManager.notify(notificationId, notificationBuilder.build())

                        // The notificationId is recorded as active in preferences right after
                        // posting.
                        PrefUtils.updateActiveNotification(context, notificationId, true)
                        // A follow-up fetch is queued only when there is a URL; without one the
                        // text-only notification stays as posted.
                        if (notification.url != null) {
                            val notificationUpdater = RainbowPushUpdater(context, notificationBuilder)
                            // Segmented alerts load only the first entry of segmentedImages; an
                            // empty or null list queues nothing.
                            if (PushNotification.InteractionType.SEGMENTED.name == notification.interactionType) {
                                val overlayImages = notification.segmentedImages
                                if (overlayImages != null && notification.segmentedImages.size > 0) {
                                    val imageUrl = overlayImages[0].imageURL
                                    val segmentedListener = notificationUpdater.SegmentedImageResponseListener(notification, notificationId)
                                    val segmentedErrorListener = notificationUpdater.SegmentedImageErrorListener(imageUrl, notification, notificationId)
                                    val request = LiveMapImageRequest(imageUrl, segmentedListener, 0, 0, segmentedErrorListener)
                                    request.setShouldBypassCache(true)
                                    // With a 5000 ms initial timeout, 2 retries and a 2.0
                                    // multiplier, Volley grows the timeout by timeout ×
                                    // multiplier: 5000, then 15000, then 45000 ms. If the
                                    // application's request queue is null, the safe call on the
                                    // next line adds nothing.
                                    request.setRetryPolicy(DefaultRetryPolicy(5000, 2, 2.0f))
                                    (RainbowApplication.getInstance()?.requestQueue)?.add(request)
                                }
                            } else {
                                // Every other qualifying interaction type fetches the native
                                // article for the URL, with title and headline passed on to the
                                // updater's listeners.
                                val url = notification.url
                                val title = notification.title
                                val headline = notification.headline
                                val listener = notificationUpdater.StartNewTaskResponseListener(title, headline, null, null, notificationId)
                                val errorListener = notificationUpdater.StartNewTaskErrorListener(title, headline, null, null, notificationId, url)
                                val request = NativeArticleRequest(url, listener, errorListener)
                                // Cache bypass makes every push fetch fresh content rather than a
                                // cached response.
                                request.setShouldBypassCache(true)
                                notificationUpdater.rainbowApplication.requestQueue.add(request)
                            }
                        }

                        // Returning here skips the ignore-and-report steps below, which run only
                        // when breaking news is turned off.
                        return notificationBuilder
                    }
                    // Reached only for a qualifying message while the preference is off. It
                    // reports a failed "Register" result for the notification's type to PushApi.
                    Log.w("PushListener", "Topic(${notification.type}) is not enabled in device " +
                            "but received push from MMP. Just ignore push and return.")
                    PushApi.putTopicRegistrationResult(notification.type, "Register", "Failed", context)
                } else if ("content-update".equals(notification.messageType, ignoreCase = true)) {
                    RemoteLog.d("PushListener", String.format(Locale.US, "Push message received  messageType=%s, extras=%s, device_uuid=%s", notification.messageType, notification.toString(), PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance().applicationContext)), RainbowApplication.getInstance().applicationContext, "push")
                    RainbowApplication.getInstance().syncerManager.requestSyncByPush(notification.isShouldUpdateCarousel)
                } else if ("carousel-update".equals(notification.messageType, ignoreCase = true)) {
                    RemoteLog.d("PushListener", "Received a carousel update push but it is currently disabled.", RainbowApplication.getInstance().applicationContext, "push")
                } else {
                    RemoteLog.e("messageType is invalid or null: ${notification.messageType}", context)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // Logs the PushNotification's string form, since the raw JSON is not available in
                // this overload.
                RemoteLog.e("${e.javaClass.simpleName}, errorMessage= ${e.message}, content= $pushNotification", context)
            }

        }
        return null
    }

    override fun logError(errorString: String?) {
        // Forwards the push library's error text to the remote log unchanged.
        RemoteLog.e(errorString, context)
    }

    companion object {

        @JvmStatic
        fun buildNewsAlert(context: Context, pushNotification: PushNotification, notificationId: Int): NotificationCompat.Builder {
            // The channel id here must match the one created in onMessage on Android O and later.
            val notificationBuilder = NotificationCompat.Builder(context, "news_alerts_rainbow")

            // Creates an Intent for the Activity
            val mainActivity = Utils.getMainActivityClass(context)
            // The tap intent opens the main activity and carries the push ids, headline, timestamp
            // and title as extras.
            val showMainActivityIntent = Intent(context, mainActivity)
            // The delete intent carries the same tracking extras, so DeleteNotificationReceiver
            // can tell which alert was dismissed.
            val deleteNotificationIntent = Intent(context, DeleteNotificationReceiver::class.java)
            deleteNotificationIntent.action = "DeleteNotificationReceiver.action.delete"

            val articleURL = pushNotification.url
            val pushId = pushNotification.pushID
            val pushAnalyticsId = pushNotification.analyticsID
            val timestamp = pushNotification.timestamp
            val title = pushNotification.title
            val headline = pushNotification.headline

            showMainActivityIntent.putExtra("com.lorvalor.rainbow.action_launch_article_message", headline)
            showMainActivityIntent.putExtra("com.lorvalor.rainbow.notification_id", notificationId)
            showMainActivityIntent.putExtra("com.lorvalor.rainbow.push_headline", headline)
            showMainActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            showMainActivityIntent.putExtra("com.lorvalor.rainbow.push_id", pushId)
            showMainActivityIntent.putExtra("com.lorvalor.rainbow.push_analytics_id", pushAnalyticsId)
            showMainActivityIntent.putExtra("com.lorvalor.rainbow.push_timestamp", timestamp)
            showMainActivityIntent.putExtra("com.lorvalor.rainbow.push_kicker", title)

            deleteNotificationIntent.putExtra("com.lorvalor.rainbow.notification_id", notificationId)
            deleteNotificationIntent.putExtra("com.lorvalor.rainbow.push_headline", headline)
            deleteNotificationIntent.putExtra("com.lorvalor.rainbow.push_id", pushId)
            deleteNotificationIntent.putExtra("com.lorvalor.rainbow.push_analytics_id", pushAnalyticsId)
            deleteNotificationIntent.putExtra("com.lorvalor.rainbow.push_timestamp", timestamp)
            deleteNotificationIntent.putExtra("com.lorvalor.rainbow.push_kicker", title)
            // if the url is null then just show the main activity
            if (articleURL != null) {
                // With a URL, the tap opens that URI as ACTION_VIEW, and the delete intent gets
                // the same data.
                showMainActivityIntent.data = Uri.parse(articleURL)
                showMainActivityIntent.action = Intent.ACTION_VIEW

                deleteNotificationIntent.data = Uri.parse(articleURL)

                // add actions for share and save
                if (PushNotification.InteractionType.DEFAULT.name == pushNotification.interactionType || PushNotification.InteractionType.BREAKING_NEWS.name == pushNotification.interactionType) {
                    // Save and share actions are added only for the DEFAULT and BREAKING_NEWS
                    // interaction types.
                    deleteNotificationIntent.putExtra("com.lorvalor.rainbow.notification_id", notificationId)
                    // Create save article intent
                    val saveArticleIntent = Intent(context, SaveArticleReceiver::class.java)
                    saveArticleIntent.putExtra("com.lorvalor.rainbow.notification_id", notificationId)
                    saveArticleIntent.data = Uri.parse(articleURL)
                    saveArticleIntent.action = "SaveArticleReceiver.action.save"

                    // create my own intent to share from the notification with extra data
                    val shareFromNotificationIntent = Intent(context, mainActivity)
                    // add all the extras from the previous intent to the new intent
                    showMainActivityIntent.extras?.let{
                        // The share intent copies every extra already on the tap intent, so it
                        // carries the notification id and push tracking data too.
                        shareFromNotificationIntent.putExtras(it)
                    }
                    shareFromNotificationIntent.putExtra("com.lorvalor.rainbow.push_kicker", title)
                    shareFromNotificationIntent.data = Uri.parse(articleURL)
                    // The share intent has its own action, so it does not match the tap intent in
                    // Intent.filterEquals even though both use the same request code and target
                    // class.
                    shareFromNotificationIntent.action = "com.lorvalor.rainbow.action_share_from_notification"

                    // Using notificationId as request code keeps each alert's pending intents
                    // distinct. A matching existing PendingIntent keeps its original extras.
                    val savePendingIntent = PendingIntent.getBroadcast(context, notificationId, saveArticleIntent, PendingIntent.FLAG_IMMUTABLE)
                    val sharePendingIntent = PendingIntent.getActivity(context, notificationId, shareFromNotificationIntent, PendingIntent.FLAG_IMMUTABLE)
                    notificationBuilder.addAction(R.drawable.ic_launcher_foreground, context.getString(R.string.save), savePendingIntent)
                    notificationBuilder.addAction(R.drawable.ic_launcher_foreground, context.getString(R.string.share), sharePendingIntent)
                }
            } else {
                // Without a URL, the tap just launches the main activity, and no save or share
                // action is added.
                showMainActivityIntent.action = Intent.ACTION_MAIN
            }

            // Creates the PendingIntent
            val resultPendingIntent = PendingIntent.getActivity(context, notificationId, showMainActivityIntent, PendingIntent.FLAG_IMMUTABLE)
            // Dismissal is delivered as a broadcast, while the tap starts an activity. Both use
            // FLAG_IMMUTABLE, so receivers cannot change the wrapped intents.
            val notificationPendingDeleteIntent = PendingIntent.getBroadcast(context, notificationId, deleteNotificationIntent, PendingIntent.FLAG_IMMUTABLE)

            // Builds the notification

            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(headline))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setContentIntent(resultPendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDeleteIntent(notificationPendingDeleteIntent)
                    .setOnlyAlertOnce(true)
                    .addExtras(showMainActivityIntent.extras)

            // With a null or empty title, only Android M and lower get the "News alert" fallback;
            // newer versions show no content title.
            if ((pushNotification.title == null) || (pushNotification.title!!.isEmpty())) {
                // if this is running on Marshmallow or lower
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    notificationBuilder.setContentTitle("News alert")
                }
            } else {
                notificationBuilder.setContentTitle(pushNotification.title)
            }

            // An empty headline leaves the collapsed text unset, although BigTextStyle above still
            // receives the headline.
            if ((headline == null) || (headline.isEmpty())) {
                // no alternate settings for headline...
            } else {
                notificationBuilder.setContentText(headline)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Public visibility lets the full content show on the lock screen from Lollipop
                // on.
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // make sure we can see this on lock screens
            }

            return notificationBuilder
        }
    }
}
