/*
 * Immutable pair of a success flag and a message, both fixed in the constructor; the message is
 * stored as given, null included.
 */
package com.lorvalor.android.paywall.newdata.model;

/** Outcome of a paywall call (verification, sign-in). */
public class PaywallResult {
    private final boolean success;
    private final String message;

    public PaywallResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
