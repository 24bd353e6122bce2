package com.lorvalor.rainbow.activities;

import android.app.IntentService;
import android.content.Intent;

/**
 * The worker thread is named after the class. The handler does nothing with the intent.
 */
public class PostInstallService extends IntentService {

    private static final String TAG = PostInstallService.class.getSimpleName();

    public PostInstallService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
