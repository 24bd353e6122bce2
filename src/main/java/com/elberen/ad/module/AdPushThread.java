/*
 * A Runnable that AdPushScheduler runs periodically; each run calls AdService's proc with the
 * stored context and null, then _trigSendPageView.
 */
package com.elberen.ad.module;

import android.content.Context;

import com.elberen.ad.module.adservice.AdService;

public final class AdPushThread implements Runnable {
    private final Context ctx;


    public AdPushThread(Context context) {
        ctx = context;
    }

    @Override
    public final void run() {

        AdService.adService.proc(ctx, null);

        AdService.adService._trigSendPageView();

    }
}
