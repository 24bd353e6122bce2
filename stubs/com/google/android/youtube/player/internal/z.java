// Stand-in for the YouTube Android Player API's internal helper z (jar not served by any registry): versions and resolution intents.
package com.google.android.youtube.player.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public final class z {
    private z() {
    }

    /** The calling app's version name. */
    public static String d(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The client library version. */
    public static String a() {
        return "1.2.2";
    }

    /** The package of the player app. */
    public static String a(Context context) {
        return "com.google.android.youtube";
    }

    /** Opens the store page to install or update the package. */
    public static Intent b(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).setPackage("com.android.vending");
    }

    /** Opens the package's settings, where it can be enabled. */
    public static Intent a(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }
}
