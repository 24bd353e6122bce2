// Stand-in for the YouTube Android Player API's internal strings holder m (jar not served by any registry).
package com.google.android.youtube.player.internal;

import android.content.Context;

public final class m {
    public final String b = "Get the player app";
    public final String c = "This app won't run without the player app, which is missing from your device.";
    public final String d = "Get app";
    public final String e = "Enable the player app";
    public final String f = "This app won't work unless you enable the player app.";
    public final String g = "Enable app";
    public final String h = "Update the player app";
    public final String i = "This app won't work unless you update the player app.";
    public final String j = "Update app";

    public m(Context context) {
    }
}
