// Stand-in for the IMA SDK's AdsManagerLoadedEvent (not served by Maven Central).
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}
