package com.lorvalor.android.paywall.features.ccpa;

/** The user's CCPA choices as sent to the account server ("Y"/"N" flags). */
public class IdentityPreferencesRecord {
    public String adsOptOut = "N";
    public String explicitNotice = "N";
    public String dataSynchronized = "N";
    public long switchTimestamp;
}
