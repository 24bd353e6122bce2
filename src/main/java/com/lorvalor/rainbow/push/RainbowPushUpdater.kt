/*
 * Updates an already-posted push notification with a richer expanded view. Article-fetch listeners
 * feed updateNotification, which picks a blurb, shortens it to about 160 characters and picks an
 * image URL. It then either waits for the image to load or builds the view straight away, and
 * createCustomView sets a style on the shared builder. The segmented-image listener instead calls
 * buildSegmentedNotification, which draws up to three tabs whose clicks broadcast to
 * TabSelectReceiver. Every path changes the constructor's NotificationCompat.Builder and re-posts
 * under the given id only when PrefUtils.isNotificationActive approves it.
 */
package com.lorvalor.rainbow.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.evrerel.android.push.PushNotification
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.network.AnimatedImageLoader
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.model.nativecontent.SanatizedHtmlItem
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.UIUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

class RainbowPushUpdater(
    val context: Context,
    val notificationBuilder: NotificationCompat.Builder
) {

    /**
     * Tag passed to RemoteLog.e by every error path in this class and its inner listeners.
     */
    private val TAG = "RainbowPushUpdater"
    val rainbowApplication = RainbowApplication.getInstance()
    /**
     * Loader used by updateNotification; its listener gets the result asynchronously, so the
     * builder may be changed after updateNotification returns.
     */
    private val imageLoader = rainbowApplication.animatedImageLoader

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Locale.US formatter giving times such as "3:05 PM" for the last-updated label of the
     * segmented view.
     */
    private val formatter = SimpleDateFormat("h:mm a", Locale.US)

    /**
     * Sets the expanded style on the shared builder but does not post; callers must call notify
     * afterwards. Samsung devices on API 28 or higher get a plain BigTextStyle, so the bitmap is
     * ignored there.
     */
    private fun createCustomView(
        title: String,
        headline: String,
        blurb: String?,
        bitmap: Bitmap?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.BRAND.equals("samsung")) {
            if (TextUtils.isEmpty(blurb)) {
                notificationBuilder.setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(Html.fromHtml(headline))
                )
            } else {
                notificationBuilder.setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(headline + "\n\n" + blurb))
            }
        } else {
            notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            val customView =
                RemoteViews(context.packageName, R.layout.layout_push_notification_expanded)

            // The image is hidden first and shown only when a bitmap is given, so a text-only
            // notification leaves no empty image slot.
            customView.setViewVisibility(R.id.expanded_notification_image, View.GONE)
            // Rows swap roles: with no blurb the title row shows the title (left untouched when
            // the title is empty) and the text row shows the headline. With a blurb, the headline
            // moves up to the title row and the HTML-parsed blurb fills the text row.
            if (TextUtils.isEmpty(blurb)) {
                if (title.isNotEmpty()) {
                    customView.setTextViewText(R.id.expanded_notification_title, title)
                }
                customView.setTextViewText(R.id.expanded_notification_text, headline)
            } else {
                customView.setTextViewText(R.id.expanded_notification_title, headline)
                customView.setTextViewText(R.id.expanded_notification_text, Html.fromHtml(blurb))
            }
            if (bitmap != null) {
                customView.setViewVisibility(R.id.expanded_notification_image, View.VISIBLE)
                customView.setImageViewBitmap(R.id.expanded_notification_image, bitmap)
            }
            notificationBuilder.setCustomBigContentView(customView)
        }
    }

    /**
     * The context, builder and manager parameters hide the class properties of the same names. Any
     * of them or the id being null makes the method do nothing. tabSelected is compared against
     * tab view ids, not indexes.
     */
    fun buildSegmentedNotification(
        context: Context?,
        pushNotification: PushNotification,
        notifId: Int?,
        imageToUse: Bitmap,
        notificationBuilder: NotificationCompat.Builder?,
        notificationManager: NotificationManager?,
        tabSelected: Int
    ) {
        if (context == null || notifId == null || notificationBuilder == null || notificationManager == null) {
            return
        }
        // At most three tabs are drawn even if more segmented images exist; with two images only
        // the first two tab ids are used.
        val apparentSize: Int = Math.min(SEGMENTED_NOTIFICATION_NUM_TABS, pushNotification.segmentedImages.size)

        val tabIds =
            arrayOf(R.id.notification_tab1, R.id.notification_tab2, R.id.notification_tab3)
        val customView =
            RemoteViews(
                context.packageName,
                R.layout.layout_tab_push_notification_expanded
            )

        for (appIndex in 0 until apparentSize) {
            val tabSelectIntent = Intent(context, TabSelectReceiver::class.java)
            tabSelectIntent.putExtra("TAB_VIEW_ID", tabIds[appIndex])
            tabSelectIntent.putExtra("NOTIFICATION_ID", notifId)
            tabSelectIntent.putExtra(
                "IMAGE_URL",
                pushNotification.segmentedImages[appIndex].imageURL
            )
            // The whole push is serialised into each tab's intent so the receiver can rebuild the
            // notification for the chosen tab.
            tabSelectIntent.putExtra(
                "PUSH_NOTIFICATION",
                Gson().toJson(pushNotification)
            )
            customView.setViewVisibility(tabIds[appIndex], View.VISIBLE)
            // The selected tab's text is drawn in the darker colour and the others in secondary
            // grey.
            customView.setTextColor(
                tabIds[appIndex],
                ContextCompat.getColor(
                    context,
                    if (tabSelected == tabIds[appIndex]) R.color.black_90_percent else R.color.secondary_dark_grey
                )
            )
            customView.setTextViewText(
                tabIds[appIndex],
                pushNotification.segmentedImages[appIndex].name
            )
            // Tabs are only selectable when there is more than one
            if (apparentSize > 1) {
                // The tab view id is the request code, so each tab keeps its own PendingIntent.
                // With FLAG_UPDATE_CURRENT, a shared code would let the last tab's extras
                // overwrite the others.
                val debugPendingSelectIntent = PendingIntent.getBroadcast(
                    context,
                    tabIds[appIndex],
                    tabSelectIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                customView.setOnClickPendingIntent(tabIds[appIndex], debugPendingSelectIntent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Only the selected tab gets the bottom indicator drawable; the others pass 0,
                    // which clears it.
                    customView.setTextViewCompoundDrawables(
                        tabIds[appIndex],
                        0,
                        0,
                        0,
                        if (tabSelected == tabIds[appIndex]) R.drawable.pn_bar_selected_indicator else 0
                    )
                }
            }
        }
        customView.setImageViewBitmap(R.id.notification_tab_image, imageToUse)
        customView.setViewVisibility(R.id.notification_tab_image, View.VISIBLE)
        val now = System.currentTimeMillis()
        val days = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        val currentCal = Calendar.getInstance()
        val lastSeenCal = Calendar.getInstance()
        lastSeenCal.timeInMillis = now
        val currentDayOfWeek = currentCal.get(Calendar.DAY_OF_WEEK)
        val lastSeenDayOfWeek = lastSeenCal.get(Calendar.DAY_OF_WEEK)
        // Days wrap across the week: if the current day is Sunday (1) and the last-seen day is
        // Saturday (7), dayDiff is -6 and -6 + 7 = 1, which gives "yesterday".
        val dayDiff = currentDayOfWeek - lastSeenDayOfWeek
        val lastSeenTime: String? = if (currentDayOfWeek == lastSeenDayOfWeek) {
            "Last updated at " + formatter.format(lastSeenCal.time)
        } else if (dayDiff == 1 || (dayDiff + 7 == 1)) {
            "Last updated yesterday"
        } else if (dayDiff == 2 || (dayDiff + 7 == 2)) {
            "Last updated on " + days[lastSeenDayOfWeek - 1]
        } else {
            // Gaps of three days or more leave the label text null while the view is still made
            // visible below.
            null
        }

        customView.setTextViewText(
            R.id.last_updated_timestamp,lastSeenTime
        )
        customView.setViewVisibility(R.id.last_updated_timestamp, View.VISIBLE)

        customView.setTextViewText(
            R.id.expanded_notification_title,
            if (pushNotification.title.isEmpty()) "Wash Post" else pushNotification.title
        )
        customView.setTextViewText(
            R.id.expanded_notification_text,
            pushNotification.message
        )

        notificationBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        notificationBuilder.setCustomBigContentView(customView)
        if (PrefUtils.isNotificationActive(context, notifId)) {
            notificationManager.notify(notifId, notificationBuilder.build())
        }
    }
    /**
     * Completes the notification from the fetched article (or null when the fetch failed) and the
     * push fields.
     */
    private fun updateNotification(
        nativeContent: NativeContent?,
        title: String,
        headline: String,
        blurb: String?,
        imageUrl: String?,
        notificationId: Int
    ) {
        // Fall back to the first HTML item of the article when the push has no blurb
        var changedBlurb =
            if (!blurb.isNullOrEmpty()) {
                blurb
            } else {
                nativeContent?.items?.find {
                    it is SanatizedHtmlItem
                }?.let {
                    it as SanatizedHtmlItem
                    // The HTML is reduced to text, then newlines and non-breaking spaces become
                    // spaces and leading and trailing characters at or below the space character
                    // are trimmed.
                    Html.fromHtml(it.content).toString().replace('\n', ' ').replace('\u00A0',' ').trim { it <= ' ' }
                }
            }
        // Example: a 200-character blurb is cut to 159 characters. If the last kept character is a
        // letter, the text is cut back to its last space and "…" is added. If it is punctuation,
        // the 159 characters are kept as they are.
        if (changedBlurb != null && changedBlurb.length > 160) {
            changedBlurb = changedBlurb.substring(0, 159)
            if (!Pattern.matches("\\p{Punct}", changedBlurb.subSequence(changedBlurb.length - 1, changedBlurb.length))) { //does NOT end with punctuation so need to excise a word and add ellipsis
                if (changedBlurb.lastIndexOf(" ") != -1) {
                    changedBlurb = changedBlurb.substring(0, changedBlurb.lastIndexOf(" "))
                }
                changedBlurb += "…"
            }
        }
        // The push's own image URL takes priority; the article's social image is the fallback.
        val extraImageURL: String? = if (!imageUrl.isNullOrEmpty()) {
            imageUrl
        } else {
            nativeContent?.socialImage
        }
        extraImageURL?.let {
            imageLoader.get(it,
                object : AnimatedImageLoader.AnimatedImageListener {
                    override fun onResponse(container: AnimatedImageLoader.AnimatedImageContainer?, isImmediate: Boolean) {
                        if (container == null) {
                            return
                        }

                        // Only bitmap data goes on to update the notification; a null container or
                        // other data type leaves it unchanged.
                        if (container.data is Bitmap) {
                            var imageToUse = container.data as Bitmap
                            // The image is scaled with UIUtils.scaleBitmap using 500 by 500 before
                            // it is placed in the view.
                            imageToUse = UIUtils.scaleBitmap(imageToUse, 500, 500)

                            createCustomView(title, headline, changedBlurb, imageToUse)

                            if (PrefUtils.isNotificationActive(context, notificationId)) {
                                notificationManager.notify(
                                    notificationId,
                                    notificationBuilder.build()
                                )
                            }
                        }
                    }

                    // On an image failure only a remote log is written, and this path does not
                    // post the notification.
                    override fun onErrorResponse(error: VolleyError?) {
                        context?.let {
                            RemoteLog.e(
                                TAG,
                                "Error fetching push update image: $extraImageURL from article url: ${nativeContent?.contentUrl} ${error?.message}",
                                context,
                                REMOTE_LOG_PUSH_TAG
                            )
                        }

                    }
                }, 0, 0, false, 1)
        }

        // With no image URL at all, the text-only view is built and posted synchronously.
        if (extraImageURL == null) {
            createCustomView(title, headline, changedBlurb, null)
            if (PrefUtils.isNotificationActive(context, notificationId)) {
                notificationManager.notify(notificationId, notificationBuilder.build())
            }
        }
    }

    inner class StartNewTaskResponseListener(
        private val title: String,
        private val headline: String,
        private val blurb: String?,
        private val imageUrl:String?,
        private val notificationId: Int) :
        Response.Listener<NativeContent?> {
        /**
         * A response without items is dropped, and the notification is not updated.
         */
        override fun onResponse(response: NativeContent?) {
            val responseContent: NativeContent? = response as NativeContent?
            if (responseContent?.items != null) {
                updateNotification(responseContent,title, headline, blurb,imageUrl,notificationId)
            }
        }
    }

    inner class StartNewTaskErrorListener(
        private val title: String,
        private val headline: String,
        private val blurb: String?,
        private val imageUrl:String?,
        private val notificationId: Int,
        private val storyUrl: String
    ) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // The notification is still updated from the push fields alone, with no article
            // fallback for blurb or image, before the failure is logged.
            updateNotification(null,title, headline, blurb, imageUrl,notificationId)
            context?.let {
                RemoteLog.e(
                    TAG,
                    "Error fetching push article: $storyUrl ${error.message}",
                    context,
                    REMOTE_LOG_PUSH_TAG
                )
            }
        }
    }

    inner class SegmentedImageResponseListener(private val pushNotification: PushNotification, private val notifId : Int) :
        Response.Listener<Bitmap?> {
        /**
         * The first tab is selected initially; a null bitmap skips the update.
         */
        override fun onResponse(response: Bitmap?) {
            response.let {
                if(it is Bitmap) {
                    val imageToUse: Bitmap = UIUtils.scaleBitmap(it, 500, 500)
                    buildSegmentedNotification(
                        context,pushNotification, notifId, imageToUse, notificationBuilder,
                        notificationManager,R.id.notification_tab1
                    )
                }
            }
        }
    }

    inner class SegmentedImageErrorListener(private val firstImageUrl: String?, private val pushNotification: PushNotification, private val notifId : Int) :
        Response.ErrorListener {
        /**
         * Only logs; the notification keeps the content it already had.
         */
        override fun onErrorResponse(error: VolleyError?) {
            context?.let {
                RemoteLog.e(
                    TAG,
                    "Error fetching tab push update image: $firstImageUrl from article url: ${pushNotification.url} ${error?.message}",
                    context,
                    REMOTE_LOG_PUSH_TAG
                )
            }
        }
    }

    companion object {
        /**
         * Upper bound matching the three tab view ids in buildSegmentedNotification.
         */
        private const val SEGMENTED_NOTIFICATION_NUM_TABS = 3
        private const val REMOTE_LOG_PUSH_TAG = "push"
    }
}
