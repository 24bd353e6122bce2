package com.lorvalor.android.gdpr.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Whether the user is taken to be in the EU/EEA (device region or time zone), where consent is asked. */
public final class GDPRUtil {
    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
            "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    private GDPRUtil() {
    }

    public static boolean isInEU() {
        String tz = TimeZone.getDefault().getID();
        return EU_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US))
                || (tz != null && tz.startsWith("Europe/"));
    }
}
