package com.lorvalor.rainbow.event;

/**
 * Generic event posted when a notification that modifies the bundles available to read is received.
 */
public final class MainActivityNotifiChangeEvent {
}
