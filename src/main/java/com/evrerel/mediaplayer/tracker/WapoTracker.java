package com.evrerel.mediaplayer.tracker;

import android.net.Uri;

/** Settings and executor of the player's event logging. */
public interface WapoTracker {
    boolean isSplunkLoggingEnabled();

    String getCurrentNetworkName();

    Uri.Builder getSplunkUriBuilder();

    void submitRunnable(Runnable runnable);
}
