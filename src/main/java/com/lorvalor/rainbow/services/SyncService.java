/*
 * Creates one SyncAdapter2 per process under a static lock in onCreate and returns its sync binder
 * from onBind, so every binding shares that adapter.
 */
package com.lorvalor.rainbow.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorvalor.rainbow.sync2.SyncAdapter2;

/** Hands the sync framework the app's one {@link SyncAdapter2}. */
public class SyncService extends Service {
    private static final Object lock = new Object();
    private static SyncAdapter2 syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock keeps two service instances created at once from each building an adapter.
        synchronized (lock) {
            if (syncAdapter == null) syncAdapter = new SyncAdapter2(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
