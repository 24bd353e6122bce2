package com.lorvalor.rainbow;

/** Marks a listener that tracks the outcome of fetching the store device profile. */
public interface TrackFetchDeviceProfileListener {
}
