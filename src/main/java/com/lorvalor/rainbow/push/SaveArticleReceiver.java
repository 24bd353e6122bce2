/*
 * Handles a save action from a push notification. It reports the favorite, dismisses the
 * notification and marks it inactive when an id came with it, and starts a task that saves the
 * article at the intent's data URL.
 */
package com.lorvalor.rainbow.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvalor.rainbow.cache.UpdateSavedEntryTask;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.tracking.Measurement;

public class SaveArticleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        // -1 stands for a missing bundle or id and skips the dismissal below.
        int notificationId = data == null ? -1 : data.getInt("com.lorvalor.rainbow.notification_id", -1);
        String notificationTitle = data != null ? data.getString("com.lorvalor.rainbow.push_headline", "") : "";
        String contentURL = intent.getDataString();

        Measurement.trackFavoriteFromPush(Measurement.getMeasurementMap(), contentURL,
                notificationTitle);
        if (notificationId != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(notificationId);
            PrefUtils.updateActiveNotification(context, notificationId, false);
        }
        // A null or empty URL skips the save task.
        if (!TextUtils.isEmpty(contentURL)) {
            new UpdateSavedEntryTask(contentURL).execute();
        }
    }
}
