package com.lorvalor.rainbow.activities;

import android.app.IntentService;
import android.content.Intent;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.network.CarouselUpdater;

/**
 * The worker thread is named after the class. Each intent runs one carousel update through the
 * application's shared updater; the extra ignoreUpdateLimitReached forces it.
 */
public class PostInstallService extends IntentService {

    private static final String TAG = PostInstallService.class.getSimpleName();

    public PostInstallService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RainbowApplication app = RainbowApplication.getInstance();
        if (app.carouselUpdater == null) {
            app.carouselUpdater = new CarouselUpdater();
        }
        app.carouselUpdater.carouselUpdate(intent != null && intent.getBooleanExtra("ignoreUpdateLimitReached", false));
    }
}
