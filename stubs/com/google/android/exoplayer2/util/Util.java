// Stand-in for ExoPlayer's Util (ExoPlayer 2.10 is not served by Maven Central).
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {
    private Util() {
    }

    /** "applicationName/versionName (Linux;Android release) ExoPlayerLib/2.10.8", as the library builds it. */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.10.8";
    }
}
