/*
 * Decides when a sync runs and keeps at most one current SyncerFactoryHelper. Calls from the main
 * thread are moved to a new background thread. A forced sync replaces the current helper and
 * cancels the old one before running its own. An unforced sync runs only if no helper is set.
 * Helper changes happen under this object's lock, and a helper is cleared only by the run that
 * installed it. Events and push requests all lead to forced syncs, and updateSyncRate replaces the
 * framework's periodic sync schedule.
 */
package com.lorvalor.rainbow.sync2;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.PeriodicSync;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.event.ForceRefreshContentEvent;
import com.lorvalor.rainbow.event.PreviewSyncFinishedEvent;
import com.lorvalor.rainbow.event.SubscriptionStatusChanged;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.List;

public final class SyncerManager {

    public final Account userAccount;
    public final String authority;
    private final String TAG = "Syncer2_SM";

    /**
     * Non-null while a sync is running or being replaced; volatile so SyncAdapter2 can read it
     * without the lock.
     */
    volatile SyncerFactoryHelper syncerFactoryHelper;

    public SyncerManager(Account userAccount, String authority) {
        this.userAccount = userAccount;
        this.authority = authority;
    }

    public final void syncData(final boolean forced, Bundle bundle) {
        // Never sync on the main thread; re-dispatch to a low-priority background thread
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {

            final Bundle finalExtras = bundle;

            new Thread(new Runnable() {
                @Override
                public final void run() {
                    Thread.currentThread().setName("th-runnable-syncData");
                    // 10 is THREAD_PRIORITY_BACKGROUND; the new thread re-enters syncData and then
                    // takes the background path.
                    android.os.Process.setThreadPriority(10);
                    syncData(forced, finalExtras);
                }
            }).start();
            return;
        }
        Log.d("Syncer2_SM", "syncData " + String.valueOf(forced));
        Bundle extras = bundle;
        if (extras == null) {
            // Without extras, an expedited manual bundle is used.
            extras = getBundle(true);
        }
        if (forced) {
            SyncerFactoryHelper syncerFactoryHelper = new SyncerFactoryHelper();
            SyncerFactoryHelper previous;
            synchronized (this) {
                // A placeholder is created just so there is always a previous helper; cancelling
                // it does nothing because it holds no syncer.
                if (this.syncerFactoryHelper == null) {
                    Log.d("Syncer2_SM", "syncData forced: no existing sync");
                    this.syncerFactoryHelper = new SyncerFactoryHelper();
                }
                previous = this.syncerFactoryHelper;
                this.syncerFactoryHelper = syncerFactoryHelper;
            }
            // Called outside the lock so a slow cancel does not block other syncData calls; the
            // old run stops at its next strategy boundary.
            previous.cancelSync();
            // Runs synchronously, so this thread is busy until every strategy has finished or been
            // skipped.
            syncerFactoryHelper.performSync(extras);
            // Cleared on return, unless a later run took over, so the next unforced call can start a sync.
            clearHelper(syncerFactoryHelper);
            return;
        }
        // Atomically installs a new helper only when none exists; null means another sync owns the
        // slot.
        SyncerFactoryHelper helper = claimHelper();
        if (helper != null) {
            Log.d("Syncer2_SM", "syncData not forced: no existing sync");
            helper.performSync(extras);
            clearHelper(helper);
            return;
        }
        Log.d("Syncer2_SM", "syncData not forced: sync already running");
    }

    public final void onEvent(SubscriptionStatusChanged event) {
        Log.d("Syncer2_SM", "onEvent SubscriptionStatusChanged");
        PrefUtils.isPreviewDone(RainbowApplication.getInstance());
        Bundle bundle = getBundle(true);
        // Marks this forced sync so the strategies can reset ad state after a subscription change.
        bundle.putBoolean("EXTRA_RESET_ADS", true);
        syncData(true, bundle);
    }

    public final void onEvent(ForceRefreshContentEvent event) {
        Log.d("Syncer2_SM", "onEvent ForceRefreshContentEvent");
        syncData(true, getBundle(true));
    }

    public final void onEvent(PreviewSyncFinishedEvent event) {
        Log.d("Syncer2_SM", "onEvent PreviewSyncFinishedEvent");
        PrefUtils.setPreviewDone(RainbowApplication.getInstance(), true);
    }


    public final void requestSyncByPush(boolean shouldUpdateCarousel) {
        Log.d("Syncer2_SM", "requestSyncByPush " + String.valueOf(shouldUpdateCarousel));
        Bundle bundle = getBundle(true);
        // Push-triggered forced sync; the carousel flag is passed to the strategies through the
        // extras.
        bundle.putBoolean("EXTRA_FROM_PUSH", true);
        bundle.putBoolean("EXTRA_SHOULD_UPDATE_CAROUSEL", shouldUpdateCarousel);
        syncData(true, bundle);
    }

    /**
     * Check and set happen under one lock, so two concurrent unforced calls cannot both get a
     * helper.
     */
    private synchronized SyncerFactoryHelper claimHelper() {
        if (syncerFactoryHelper != null) {
            return null;
        }
        syncerFactoryHelper = new SyncerFactoryHelper();
        return syncerFactoryHelper;
    }

    private synchronized void clearHelper(SyncerFactoryHelper helper) {
        // Identity check, so a run that was replaced by a forced sync does not clear its
        // successor's helper.
        if (syncerFactoryHelper == helper) {
            syncerFactoryHelper = null;
        }
    }

    public static Bundle getBundle(boolean expedited) {
        Bundle bundle = new Bundle();
        // The same flag sets both the expedited and the manual extra, so the framework handles the
        // request as a user-initiated sync.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, expedited);
        return bundle;
    }

    public final void updateSyncRate(final long refreshRate) {
        // Runs on an AsyncTask because the ContentResolver periodic-sync calls should not be made
        // on the main thread.
        new AsyncTask() {
            protected final Object doInBackground(Object[] params) {
                // A rate of 0 leaves the schedule unchanged.
                if (refreshRate != 0) {
                    List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(userAccount, authority);
                    boolean isEverythingOK = false;
                    // Each periodic sync whose period differs is removed; e.g. rate 3600 with
                    // existing 1800 and 3600 removes only the 1800 one.
                    for (PeriodicSync syncs : periodicSyncs) {
                        if (refreshRate != syncs.period) {
                            isEverythingOK = true;
                            ContentResolver.removePeriodicSync(syncs.account, syncs.authority, syncs.extras);
                        }
                    }
                    // A new periodic sync is added only when at least one entry was removed, so
                    // with no existing periodic syncs nothing is added.
                    if (isEverythingOK) {
                        ContentResolver.addPeriodicSync(userAccount, authority, new Bundle(), refreshRate);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

}
