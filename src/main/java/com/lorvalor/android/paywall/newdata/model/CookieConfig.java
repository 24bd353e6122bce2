/*
 * Carries a single cookie flag, which stays false until setSameSiteEnabled is called.
 */
package com.lorvalor.android.paywall.newdata.model;

/** Cookie settings of the paywall config. */
public class CookieConfig {
    private boolean sameSiteEnabled;

    public boolean getSameSiteEnabled() { return sameSiteEnabled; }

    public void setSameSiteEnabled(boolean sameSiteEnabled) { this.sameSiteEnabled = sameSiteEnabled; }
}
