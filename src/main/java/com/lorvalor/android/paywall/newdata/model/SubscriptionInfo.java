package com.lorvalor.android.paywall.newdata.model;

/** What the settings screens show about the current subscription. */
public class SubscriptionInfo {
    private final String subscriptionType;
    private final String expiryString;

    public SubscriptionInfo(String subscriptionType, String expiryString) {
        this.subscriptionType = subscriptionType;
        this.expiryString = expiryString;
    }

    public String getSubscriptionType() { return subscriptionType; }
    public String getExpiryString() { return expiryString; }
}
