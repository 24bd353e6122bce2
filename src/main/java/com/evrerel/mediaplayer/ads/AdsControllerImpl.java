package com.evrerel.mediaplayer.ads;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.evrerel.mediaplayer.util.Logger;
import com.evrerel.mediaplayer.views.WapoPlayer;

/**
 * Implementation of the AdsController
 */
public final class AdsControllerImpl extends AdsController implements AdEvent.AdEventListener {

    private AdsLoader adsLoader;
    private String adTagUrl;
    private AdsManager adsManager;
    private ImaSdkFactory sdkFactory;
    private ImaSdkSettings sdkSettings;
    private WapoAdsListener adsListener;
    // Player that's going to be used for the video ads.
    private WapoPlayer wapoPlayer;

    /**
     * The loader is created here, so wapoPlayer must be non-null and have a context. Ads are
     * requested only when requestAds() is called.
     */
    public AdsControllerImpl(final WapoPlayer wapoPlayer, final WapoAdsListener adsListener) {
        this.wapoPlayer = wapoPlayer;
        this.adsListener = adsListener;
        sdkFactory = ImaSdkFactory.getInstance();
        requestVideoAds(wapoPlayer);
    }

    // Create the ads loader and register this controller as its listener
    private void requestVideoAds(final WapoPlayer wapoPlayer) {

        // Create an AdsLoader
        adsLoader =
                sdkFactory.createAdsLoader(wapoPlayer.getContext(), getImaSdkSettings());
        // Add listeners for when ads are loaded and for errors.
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);
    }


    /**
     * Created once on first use and then reused.
     */
    private ImaSdkSettings getImaSdkSettings() {
        if (sdkSettings == null) {
            sdkSettings = sdkFactory.createImaSdkSettings();
        }
        return sdkSettings;
    }

    @Override
    public final void requestAds() {

        // The request carries whatever adTagUrl was last set, so setAdTagUrl should come first.
        final AdsLoader adsLoader = this.adsLoader;
        // Each request gets a new display container, bound to the player and to its UI container.
        final AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setPlayer(wapoPlayer);
        adDisplayContainer.setAdContainer(wapoPlayer.getUiContainer());
        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        Logger.i("Requesting ads with this ad tag url: %s", adTagUrl);
        AdsRequest request = sdkFactory.createAdsRequest();

        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        adsLoader.requestAds(request);
    }

    @Override
    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    @Override
    public String getAdTagUrl() {
        return adTagUrl;
    }

    @Override
    public boolean isAvailable() {
        Logger.i("isAvailable: " + (sdkFactory != null));
        // sdkFactory is assigned only in the constructor, so the result depends only on what
        // ImaSdkFactory.getInstance() returned.
        return sdkFactory != null;
    }

    @Override
    public final void onAdError(final AdErrorEvent adErrorEvent) {
        // An error event may carry no error object, so an empty message is logged in that case.
        Logger.i("AdErrorEvent: " + (adErrorEvent.getError() != null ? adErrorEvent.getError().getMessage() : ""));
        if (wapoPlayer != null) {
            // The ad UI is hidden before the listener is told, so content can take over.
            wapoPlayer.hideAdContainer();
        }
        adsListener.onAdError();
    }

    @Override
    public final void onAdsManagerLoaded(final AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Logger.i("Ads loaded!");

        // A later load releases and replaces the stored manager. This controller listens to the
        // manager's errors and events. After init(), a LOADED event is what starts playback.
        if (adsManager != null) {
            adsManager.removeAdErrorListener(this);
            adsManager.removeAdEventListener(this);
            adsManager.destroy();
        }
        adsManager = adsManagerLoadedEvent.getAdsManager();
        adsManager.addAdErrorListener(this);
        adsManager.addAdEventListener(this);
        adsManager.init();
    }


    @Override
    public final void onAdEvent(final AdEvent adEvent) {
        Logger.i("Ad Event:" + adEvent.getType());

        // Events that arrive before a manager is loaded are only logged.
        if (wapoPlayer == null || adsListener == null || adsManager == null) {
            return;
        }

        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                // ad rules playlists, as the SDK will automatically start executing the
                // playlist.
                adsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // When the listener allows skipping, the content keeps playing and is not paused.
                if (adsListener.canSkipAd()) {
                    return;
                }
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                wapoPlayer.pauseContent();
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                adsListener.onContentResumed();
                break;
            case ALL_ADS_COMPLETED:
                // AdEventType.ALL_ADS_COMPLETED is fired when all the ads for a
                // stream are done playing.
                adsManager.destroy();
                break;
            case STARTED:
                adsListener.onPlaybackStarted();
                break;
            case MIDPOINT:
                adsListener.onPlaybackMidpointReached();
                break;
            case COMPLETED:
                adsListener.onPlaybackCompleted();
                break;
            case RESUMED:
                adsListener.onPlaybackResumed();
                break;
            default:
                break;
        }
    }

    @Override
    public final void stop() {
        // Detaches from the loader and the manager, and destroys the manager. The loader object
        // itself is kept.
        if (adsLoader != null) {
            adsLoader.removeAdErrorListener(this);
            adsLoader.removeAdsLoadedListener(this);
        }

        if (adsManager != null) {
            adsManager.removeAdErrorListener(this);
            adsManager.removeAdEventListener(this);
            adsManager.destroy();
        }

    }

    @Override
    public final void skipAds() {
        if (adsManager != null) {
            adsManager.skip();
        }
    }
}
