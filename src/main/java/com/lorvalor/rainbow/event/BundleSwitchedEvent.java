package com.lorvalor.rainbow.event;

/**
 * Generic event posted when a bundle is selected by the user.
 * Simply posts type of Bundle switched into
 */
public final class BundleSwitchedEvent {

    private String bundleType;

    /**
     * Stores the bundle type as given, without checking for null.
     */
    public BundleSwitchedEvent(String bundleType) {
        this.bundleType = bundleType;
    }
}
