package com.evrerel.android.commons.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/** Stream and share helpers. */
public final class Utils {
    private Utils() {}

    public static String inputStreamToString(InputStream in) throws IOException {
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Opens the share sheet for a link: shareText is the subject, the url alone is the text (the
     * callers' shareType labels, such as "Share story", are no part of it), title heads the chooser.
     * With a callback the chooser reports the picked app to it; an Activity with a positive request
     * code gets the result.
     */
    public static void share(Context context, String url, String shareText, String shareType, int requestCode, Intent callback, String title) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, shareText);
        send.putExtra(Intent.EXTRA_TEXT, url);
        Intent chooser;
        if (callback != null) {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            chooser = Intent.createChooser(send, title, pi.getIntentSender());
        } else {
            chooser = Intent.createChooser(send, title);
        }
        if (context instanceof Activity && requestCode > 0) {
            ((Activity) context).startActivityForResult(chooser, requestCode);
        } else {
            if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }
}
