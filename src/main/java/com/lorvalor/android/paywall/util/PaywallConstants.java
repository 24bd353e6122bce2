package com.lorvalor.android.paywall.util;

/** Constants of the paywall screens. */
public final class PaywallConstants {
    private PaywallConstants() {
    }

    public enum PaywallType {
        DEFAULT_PAYWALL, REMINDER_PAYWALL
    }
}
