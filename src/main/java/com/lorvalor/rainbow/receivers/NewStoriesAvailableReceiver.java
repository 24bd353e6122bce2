/*
 * Shows a notification when the broadcast arrives, and tapping it opens the main activity with a
 * boolean extra set to true. The activity class is looked up through Utils. The notification is
 * posted under the fixed id 2222, so a later broadcast replaces one still on screen instead of
 * adding a second.
 */
package com.lorvalor.rainbow.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import com.lorvalor.flowout.R;
import com.lorvalor.rainbow.util.Utils;

public class NewStoriesAvailableReceiver extends BroadcastReceiver {

    private static final String TAG = NewStoriesAvailableReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent(context, Utils.getMainActivityClass(context));
        notifyIntent.setAction(Intent.ACTION_MAIN);
        // This extra is also copied into the notification's own extras by setExtras below, so both
        // the launch intent and the notification carry the flag.
        notifyIntent.putExtra("com.lorvalor.rainbow.extra_free_stories_available", true);

        // Without FLAG_UPDATE_CURRENT, an existing PendingIntent for an equal intent is reused as
        // it is; extras do not count toward that equality.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once it is tapped. BigTextStyle shows the whole
        // message when the notification is expanded, and the same text is the single-line content
        // otherwise.
        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.msg_new_stories_title))
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(context.getString(R.string.msg_new_stories)))
                .setContentText(context.getString(R.string.msg_new_stories))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setExtras(notifyIntent.getExtras())
                .build();
        notificationManager.notify(2222, n);
    }
}
