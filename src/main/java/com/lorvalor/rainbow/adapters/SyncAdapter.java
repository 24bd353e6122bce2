/*
 * Sync adapter whose sync pass only refreshes the debug flag and logs a start line; cancellation
 * is logged before the base class handles it. TAG is Syncer's simple name, so these logs appear
 * under Syncer's tag, while PARAM_RETRY is built from this class's name.
 */
package com.lorvalor.rainbow.adapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.lorvalor.rainbow.sync.Syncer;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = Syncer.class.getSimpleName();
    private static final String PARAM_RETRY = SyncAdapter.class.getSimpleName() + ".retry";

    public static boolean logDebug = Log.isLoggable(TAG, Log.DEBUG);

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Re-read on each sync so a log level changed at runtime takes effect for this public flag
        // without restarting the process.
        logDebug = Log.isLoggable(TAG, Log.DEBUG);

        Log.d(TAG, "Starting Sync adapter perform Sync");
    }

    @Override
    public void onSyncCanceled() {
        Log.d(TAG, "Sync Canceled");
        super.onSyncCanceled();
    }

    protected SyncAdapter() {
        super(null, false);
    }
}
