/*
 * Routes an incoming push bundle by message type. handlePushForExtras parses the JSON under the
 * "default" key, logs it remotely and compares the type case-insensitively. Breaking news is
 * queued in the cache manager, a news alert becomes a system notification, a content update asks
 * the syncer, and a carousel update starts PostInstallService; other types are ignored.
 * handleNewsAlert builds the notification from two activity intents that carry the same extras.
 */
package com.lorvalor.rainbow.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.PostInstallService;
import com.lorvalor.rainbow.database.WormholePushMessage;
import com.lorvalor.rainbow.sync2.SyncerManager;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;

import java.util.Locale;

public class PushNotificationHandler {

  private static final String TAG = PushNotificationHandler.class.getSimpleName();

  public static void handlePushForExtras(Context context, Bundle extras) {
    // The bundle must be non-null; a parse exception from malformed JSON propagates out of this
    // method.
    PushMessage pushMessagePayload = PushMessage.parse(extras.getString("default"));
    String messageType = pushMessagePayload == null ? null : pushMessagePayload.getType();

    // A null type covers a missing or empty "default" value and JSON that is not an object.
    if (messageType == null) {
      Log.e(TAG, "messageType is null");
      return;
    } else {
      RemoteLog.d(TAG, String.format(Locale.US, "Push message received" + " " + " messageType=%s " + ", extras=%s", messageType, extras), RainbowApplication.getInstance().getApplicationContext(), "push");
    }
    if (messageType.equalsIgnoreCase("breaking-news")) {
      // The message is added to the cache manager before the manual start is requested.
      RainbowApplication.getInstance().getCacheManager().addWormholePushMessage(new WormholePushMessage(pushMessagePayload));
      RainbowApplication.getInstance().getCacheManager().startManually(true);
    } else if (messageType.equalsIgnoreCase("news-alert")) {
      handleNewsAlert(context, pushMessagePayload);
    } else if (messageType.equalsIgnoreCase("content-update")) {
      SyncerManager syncerManager = RainbowApplication.getInstance().getSyncerManager();
      // Passes the payload's shouldUpdateCarousel value, false when the key was absent.
      syncerManager.requestSyncByPush(pushMessagePayload.getCarouselUpdateAction());
    } else if (messageType.equalsIgnoreCase("carousel-update")) {
      //Invoke Intent PostInstallService
      Intent serviceIntent = new Intent(context, PostInstallService.class);
      // The service is told to skip its update-limit check for this start.
      serviceIntent.putExtra("ignoreUpdateLimitReached", true);
      context.startService(serviceIntent);
    }
  }


  public static void handleNewsAlert(Context context, PushMessage pushMessagePayload) {
    // With breaking news disabled, the alert is dropped silently, with no log.
    if (PrefUtils.isBreakingNewsEnabled(context)) {

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The same channel as PushListener's news alerts; from Android 8 a notification needs one.
      String channelId = "news_alerts_rainbow";
      NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId);
      // The channel is created once and reused afterwards; on versions before 8 the builder's
      // channel id is ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, "News alerts", NotificationManager.IMPORTANCE_DEFAULT));
      }
      Intent targetIntent, savetoFavIntent;

      Class mainActivityClass = Utils.getMainActivityClass(context);
      targetIntent = new Intent(context, mainActivityClass);
      savetoFavIntent = new Intent(context, mainActivityClass);
      String url = pushMessagePayload.getUrl();
      // A fixed id makes each new alert replace the previous one instead of stacking in the shade.
      int notificationId = 1234;
      String pushID = pushMessagePayload.getPushId();
      String analyticsID = pushMessagePayload.getAnalyticsId();
      String pushTimeStamp = pushMessagePayload.getPushSentTimestamp();
      String breakingNewsTopic = pushMessagePayload.getTitle();
      String breakingNewsHeadLine = pushMessagePayload.getMessage();

      // Without a URL, the tap opens the main activity through ACTION_MAIN and no buttons are
      // added.
      if (url != null) {
        targetIntent.setData(Uri.parse(url));
        savetoFavIntent.setData(Uri.parse(url));
        targetIntent.setAction(Intent.ACTION_VIEW);
        savetoFavIntent.setAction("com.lorvalor.rainbow.action_save_to_favorites_from_notification");
      } else {
        targetIntent.setAction(Intent.ACTION_MAIN);
      }
      targetIntent.putExtra("com.lorvalor.rainbow.action_launch_article_message", pushMessagePayload.getMessage());
      targetIntent.putExtra("com.lorvalor.rainbow.notification_id", notificationId);
      targetIntent.putExtra("com.lorvalor.rainbow.push_headline", breakingNewsHeadLine);
      targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      targetIntent.putExtra("com.lorvalor.rainbow.push_id", pushID);
      targetIntent.putExtra("com.lorvalor.rainbow.push_analytics_id", analyticsID);
      targetIntent.putExtra("com.lorvalor.rainbow.push_timestamp", pushTimeStamp);
      targetIntent.putExtra("com.lorvalor.rainbow.push_kicker", breakingNewsTopic);
      // Must follow every putExtra above so that the save intent carries the same payload as the
      // tap intent.
      savetoFavIntent.putExtras(targetIntent.getExtras());

      // Without FLAG_UPDATE_CURRENT, an existing PendingIntent whose intent matches on action and
      // data is returned as is, keeping its earlier extras.
      PendingIntent targetPendingIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      // Both use request code 0; they remain separate PendingIntents because their intents differ
      // in action.
      PendingIntent savetoFavPendingIntent = PendingIntent.getActivity(context, 0, savetoFavIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      String newsAlertTitle = pushMessagePayload.getTitle();
      // The message fills both the collapsed text and the expanded big-text view, and the
      // notification also carries the tap intent's extras.
      notification.setContentTitle(newsAlertTitle)
          .setStyle(new NotificationCompat.BigTextStyle()
              .bigText(pushMessagePayload.getMessage()))
          .setContentText(pushMessagePayload.getMessage())
          .setSmallIcon(R.drawable.ic_stat_app_logo_new)
          .setColor(context.getResources().getColor(R.color.color_primary))
          .setContentIntent(targetPendingIntent)
          .setWhen(System.currentTimeMillis())
          .setAutoCancel(true)
          .setExtras(targetIntent.getExtras());

      if (url != null) {
        // "Read more" reuses the tap intent, so it behaves the same as tapping the notification
        // body.
        notification.addAction(0, context.getString(R.string.action_read_more), targetPendingIntent);
        notification.addAction(0, context.getString(R.string.action_save_to_favorites), savetoFavPendingIntent).build();
      }

      Notification notify = notification.build();
      // Posting with id 1234 replaces any alert already shown under that id.
      notificationManager.notify(notificationId, notify);
    }
  }

}
