/*
 * Read-only through getters: with no setters or constructor arguments, a value that
 * deserialization does not fill keeps Java's default, false for each flag and null for
 * adSetConfig.
 */
package com.lorvalor.rainbow.model.nativecontent;

import java.io.Serializable;

/** Per-article ad flags (JSON key "adconfig"). */
public class AdConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean forceAd;
    private boolean autoPlayPreroll;
    private boolean playAds;
    private boolean playVideoAds;
    private AdSetConfig adSetConfig;

    public boolean isForceAd() {
        return forceAd;
    }

    public boolean isAutoPlayPreroll() {
        return autoPlayPreroll;
    }

    public boolean isPlayAds() {
        return playAds;
    }

    public boolean isPlayVideoAds() {
        return playVideoAds;
    }

    public AdSetConfig getAdSetConfig() {
        return adSetConfig;
    }
}
