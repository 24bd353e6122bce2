package com.lorvalor.rainbow.event;

/**
 * Generic event posted to trigger that the cached content should be delivered again.
 */
public final class ForceRefreshContentEvent {
}
