/*
 * Tests the remote error log path against the stub server. After the served config is loaded,
 * error lines are logged until a compressed file appears, and then the upload service is run by
 * hand. One test expects the file to be posted to the log endpoint and deleted. The other points
 * the endpoint at an unserved path and expects the file to be kept.
 */
package com.lorvalor.android.commons.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.stubserver.WithContentServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Remote log lines, as the config turns them on, are gzipped into files that the uploader sends to the log endpoint. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogUploadTest extends WithContentServer {
    /**
     * Polls for up to 30 seconds for the served config.json, then reloads the config so remote
     * logging takes its settings. It then logs up to 100 numbered lines, "text 0", "text 1" and so
     * on, stopping as soon as the compressed folder holds a file.
     */
    private static File[] writeUntilCompressed(RainbowApplication app, String text) throws InterruptedException {
        File compressed = new File(app.getFilesDir(), "wp-remote-logger/compressed");
        File served = new File(app.getFilesDir(), "config.json");
        long deadline = System.currentTimeMillis() + 30000;
        while (!served.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        app.reloadConfig();
        // list() returns null while the folder does not exist yet, which also counts as empty.
        for (int i = 0; i < 100 && (compressed.list() == null || compressed.list().length == 0); i++) RemoteLog.e(text + " " + i, app);
        return compressed.listFiles();
    }

    private static void upload(RainbowApplication app) {
        // The uploader sees an app in the foreground and a connected Wi-Fi network. Calling
        // onHandleIntent directly runs the upload on the test's thread.
        app.mIsAppForeground = true;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent intent = new Intent(app, LogFileUploader.class).putExtra("paramNetworkType", 0);
        Robolectric.buildIntentService(LogFileUploader.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void errorLogIsWrittenCompressedAndUploaded() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        // Exactly one compressed file exists when the loop stops.
        assertEquals(1, writeUntilCompressed(app, "sync failed for section world").length);
        upload(app);
        List<String> posted = server.posted.get("/logs/sumo");
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).contains("level=ERROR app=rainbow"));
        // The first line logged carries index 0, so it must be in the posted file.
        assertTrue(posted.get(0).contains("sync failed for section world 0"));
        assertEquals(0, new File(app.getFilesDir(), "wp-remote-logger/compressed").list().length);
    }

    @Test
    public void failedUploadKeepsTheFileForRetry() throws Exception {
        RainbowApplication app = RainbowApplication.getInstance();
        File[] files = writeUntilCompressed(app, "image decode failed");
        // The endpoint is changed after the file exists, so the upload goes to a path the stub
        // server does not serve.
        RemoteLog.getInstance().config.sumoHttpURL = server.baseUrl() + "/logs/missing";
        upload(app);
        assertTrue(files[0].exists());
    }
}
