/*
 * Abstract contract for an ad controller that also receives the IMA SDK's ad-load and ad-error
 * callbacks; subclasses supply requesting, tag URL, availability, stop and skip.
 */
package com.evrerel.mediaplayer.ads;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;

public abstract class AdsController implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener {


    public abstract void requestAds();

    public abstract void setAdTagUrl(String adTagUrl);

    public abstract String getAdTagUrl();

    public abstract boolean isAvailable();

    public abstract void stop();

    public abstract void skipAds();
}
