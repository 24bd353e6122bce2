// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (jar not served by any registry).
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED;

    /** Dialog button that starts the resolution intent, when there is one. */
    public static final class a implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final Intent intent;
        private final int requestCode;

        public a(Activity activity, Intent intent, int requestCode) {
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (intent != null) {
                activity.startActivityForResult(intent, requestCode);
            }
            dialog.dismiss();
        }
    }
}
