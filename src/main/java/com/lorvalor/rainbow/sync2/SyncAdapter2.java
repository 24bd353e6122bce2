/*
 * Connects the Android sync framework to the application's SyncerManager. A framework sync request
 * runs an unforced sync on the adapter's worker thread. A cancel stops the running helper and
 * clears it. It then cancels pending framework syncs for the manager's account and authority. Both
 * paths do nothing if the application or manager is not yet available.
 */
package com.lorvalor.rainbow.sync2;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.lorvalor.rainbow.RainbowApplication;

public final class SyncAdapter2 extends AbstractThreadedSyncAdapter {
    private final String TAG = "Syncer2_SA2";

    public SyncAdapter2(Context context, boolean shouldAutoInitialize) {
        super(context, shouldAutoInitialize);
    }

    public final void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("Syncer2_SA2", "Syncer onPerformSync");

        RainbowApplication application = RainbowApplication.getInstance();
        // The application singleton may be missing, e.g. if the process was started only for the
        // sync; the sync is then skipped.
        if (application == null) {
            return;
        }
        if (application.syncerManager != null) {
            // Unforced, so if a sync is already running this call returns without starting
            // another.
            application.syncerManager.syncData(false, extras);
        }
    }

    public final void onSyncCanceled() {
        Log.d("Syncer2_SA2", "Syncer onSyncCanceled");
        super.onSyncCanceled();
        RainbowApplication application = RainbowApplication.getInstance();
        if (application == null) {
            return;
        }
        SyncerManager syncerManager = application.syncerManager;
        if (syncerManager != null) {
            SyncerFactoryHelper syncerFactoryHelper = syncerManager.syncerFactoryHelper;
            if (syncerFactoryHelper != null) {
                syncerFactoryHelper.cancelSync();
                // Clearing the field lets the next unforced syncData claim a fresh helper instead
                // of seeing this one as still running.
                syncerManager.syncerFactoryHelper = null;
            }
            // Also cancels queued or active framework syncs for this account and authority, so the
            // framework does not immediately retry.
            ContentResolver.cancelSync(syncerManager.userAccount, syncerManager.authority);
        }
    }
}
