/*
 * Immutable set of three display strings (subscription type, expiry text and username text), fixed
 * together in the constructor and read back unchanged. No formatting or null handling happens
 * here.
 */
package com.lorvalor.android.paywall.newdata.model;

/** What the settings screens show about the current subscription. */
public class SubscriptionInfo {
    private final String subscriptionType;
    private final String expiryString;
    private final String usernameText;

    public SubscriptionInfo(String subscriptionType, String expiryString, String usernameText) {
        this.subscriptionType = subscriptionType;
        this.expiryString = expiryString;
        this.usernameText = usernameText;
    }

    public String getSubscriptionType() { return subscriptionType; }
    public String getExpiryString() { return expiryString; }
    public String getUsernameText() { return usernameText; }
}
