/*
 * Reacts to connectivity broadcasts by refreshing the app's sync rate and, on a connected WiFi
 * network, requesting a single sync once the configured refresh interval has passed since the last
 * sync. The initial sticky broadcast and any call arriving within three seconds of the previous
 * one are dropped on the calling thread. The remaining work runs on a new background thread.
 */
package com.lorvalor.rainbow.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.util.PrefUtils;

public final class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Time of the last broadcast this instance saw, handled or not; 0 means none yet.
     */
    private long lastCurrentTimeInMillis;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        Log.d("Syncer2_CReceiver", "ConnectivityReceiver onReceive");
        if (isInitialStickyBroadcast()) {
            Log.d("Syncer2_CReceiver", "ConnectivityReceiver onReceive ignore sticky broadcast");
            return;
        }

        // The stamp moves forward even when returning, so a steady stream stays suppressed:
        // handled at 0 s, skipped at 2 s and at 4 s (4 − 2 < 3), handled again at 8 s.
        if (lastCurrentTimeInMillis != 0 && System.currentTimeMillis() - lastCurrentTimeInMillis < 3 * 1000) {
            Log.d("Syncer2_CReceiver", "ConnectivityReceiver mostly received the same call in less than 3 seconds returning");
            lastCurrentTimeInMillis = System.currentTimeMillis();
            return;
        }
        lastCurrentTimeInMillis = System.currentTimeMillis();

        new Thread(new Runnable() {

            @Override
            public void run() {
                String action = intent.getAction();

                if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Lowers this worker thread's priority so the sync checks don't compete with
                    // the UI.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    RainbowApplication app = RainbowApplication.getInstance();
                    if (app == null) {
                        // If the app isn't initialized, no need to handle the connectivity change
                        return;
                    }
                    // Runs for any connectivity change before the active network is checked, so it
                    // also runs when no connection is left.
                    app.updateSyncRate();

                    ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        Log.d("Syncer2_CReceiver", "Active connection type is " + activeNetworkInfo.getTypeName());
                        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // WiFi must be both the active network type and connected.
                            if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                                Log.d("Syncer2_CReceiver", "WiFi Connected!");
                                RainbowApplication app1 = RainbowApplication.getInstance();
                                if (app1 != null) {
                                    long finalSyncRate = app1.getContentRefreshRate();
                                    // A rate of zero or less means no interval is set, so no sync
                                    // is requested.
                                    if (finalSyncRate <= 0) {
                                        Log.d("Syncer2_CReceiver", "Cannot find any refresh rate");
                                        return;
                                    }
                                    long lastSynced = PrefUtils.getLastSyncedTime(app);
                                    long currentTimeInMillis = System.currentTimeMillis();
                                    Log.d("Syncer2_CReceiver", "lastSyncedTime is " + lastSynced);
                                    // Elapsed time must strictly exceed the rate: with a 15-minute
                                    // rate and a sync 10 minutes ago, 600000 ms is not above
                                    // 900000 ms, so nothing is requested.
                                    if (currentTimeInMillis - lastSynced > finalSyncRate) {
                                        Log.d("Syncer2_CReceiver", "Starting manual sync request");
                                        app1.requestSingleSync(true, false);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d("Syncer2_CReceiver", "Broadcast received but there is no active connection");
                    }
                }
            }
        }).start();
    }
}
