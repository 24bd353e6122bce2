package com.lorvalor.android.paywall;

/** Tracking hooks the paywall calls on the app. */
public interface PaywallOmniture {
    void trackBuyWithStore(String propValue);

    void trackPurchaseComplete(String purchaseData);

    void setMeterValue(String subStatus);

    String getMeterValue();
}
