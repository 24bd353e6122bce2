// Stand-in for the Facebook SDK (com.facebook.android:facebook-login 5.15.3 does not link with AndroidX here): SDK init state.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
