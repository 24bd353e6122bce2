package com.lorvalor.android.paywall.util;

import android.os.Build;

/** Device helpers of the paywall. */
public final class Util {
    private Util() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
