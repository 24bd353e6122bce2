/*
 * Stateless event shared as one INSTANCE; the private constructor prevents any other instance.
 */
package com.lorvalor.rainbow.event;

public final class PaywallClosedEvent {
    public static final PaywallClosedEvent INSTANCE = new PaywallClosedEvent();

    private PaywallClosedEvent() {
    }
}
