package com.evrerel.mediaplayer.views;

import android.net.Uri;

/** What the presenter asks of the video view. */
public interface WapoVideoViewContract {
    void playContentUri(Uri videoUri, String closedCaptionUrl);

    void playContent(String contentUrl, String closedCaptionUrl);

    boolean hasNetwork();

    boolean hasAdsAvailable();
}
