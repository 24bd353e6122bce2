/*
 * Abstract source of paywall, login and app identity values that subclasses supply, built around
 * an Android Context.
 */
package com.lorvalor.android.zendesk;

import android.content.Context;

public abstract class DataProvider {
    /**
     * Public and final, so subclasses and callers can read the context but never reassign it.
     */
    public final Context context;

    public DataProvider(Context context) {
        this.context = context;
    }

    public abstract String getPaywallSource();

    public abstract boolean isPaywallTurnedOn();

    public abstract String getLoginId();

    public abstract String getPaywallPartnerId();

    public abstract String getPaywallExpiration();

    public abstract String getPaywallType();

    public abstract String getVersionName();

    public abstract String getAppName();
}
