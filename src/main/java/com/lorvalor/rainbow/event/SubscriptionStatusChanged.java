package com.lorvalor.rainbow.event;

/**
 * Generic event posted when the user changes their subscription status in the gatekeeper modal in
 * the dial menu.
 */
public final class SubscriptionStatusChanged {

    /**
     * Final, so the status cannot change once the event is built.
     */
    public final boolean updatedStatus;

    public SubscriptionStatusChanged(boolean updatedStatus) {
        this.updatedStatus = updatedStatus;
    }
}
