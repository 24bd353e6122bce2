/*
 * Sends one video event as an HTTP GET to the tracking endpoint, away from the caller's thread. A
 * logger creates one instance per event and hands it to the tracker's executor. run then stamps
 * the current network name onto the event, copies the tracker's shared base URI and appends the
 * event's fields as query parameters before opening the connection. Only the response code is
 * read, and only to log it; failures are logged and swallowed so the executor thread keeps
 * running.
 */
package com.evrerel.mediaplayer.services;

import android.net.Uri;
import android.os.Process;

import com.evrerel.mediaplayer.model.VideoEvent;
import com.evrerel.mediaplayer.tracker.WapoTracker;
import com.evrerel.mediaplayer.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Task used for logging events. Each event creates a new instance of this task
 * and executes the task in a single thread executor service.
 */
public final class SplunkLoggingRunnable implements Runnable {
    private VideoEvent videoEvent;
    private final WapoTracker wapoTracker;

    public SplunkLoggingRunnable(VideoEvent videoEvent, WapoTracker wapoTracker) {
        this.videoEvent = videoEvent;
        this.wapoTracker = wapoTracker;
    }

    @Override
    public void run() {
        // Lowers this thread's priority so event logging competes less with the app's other
        // threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // The network name is read when the task runs, not when the event was built, and it
        // overwrites any value already on the event.
        videoEvent.userNetworkType = wapoTracker.getCurrentNetworkName();

        HttpURLConnection urlConnection = null;
        try {
            // Parsing the shared builder's string yields a fresh builder, so the appends below
            // don't change the tracker's base URI, which every event reuses.
            Uri.Builder splunkUriBuilder = Uri.parse(wapoTracker.getSplunkUriBuilder().toString()).buildUpon();
            splunkUriBuilder.appendQueryParameter("evtType", videoEvent.evtType);
            splunkUriBuilder.appendQueryParameter("evtTime", String.valueOf(videoEvent.evtTime));

            // Each optional field is appended only when non-null, so an absent value adds no
            // parameter at all rather than the text "null".
            if (videoEvent.downloadWifiOnly != null) {
                splunkUriBuilder.appendQueryParameter("downloadWifiOnly", String.valueOf(videoEvent.downloadWifiOnly));
            }
            if (videoEvent.userNetworkType != null) {
                splunkUriBuilder.appendQueryParameter("userNetworkType", videoEvent.userNetworkType);
            }
            if (videoEvent.videoDownloadCount != null) {
                splunkUriBuilder.appendQueryParameter("videoDownloadCount", String.valueOf(videoEvent.videoDownloadCount));
            }
            if (videoEvent.videoDownloadSize != null) {
                splunkUriBuilder.appendQueryParameter("videoDownloadSize", String.valueOf(videoEvent.videoDownloadSize));
            }
            // The storage figure is sent under the name usedStorage, not currentStorage.
            if (videoEvent.currentStorage != null) {
                splunkUriBuilder.appendQueryParameter("usedStorage", String.valueOf(videoEvent.currentStorage));
            }
            if (videoEvent.uuid != null) {
                splunkUriBuilder.appendQueryParameter("uuid", videoEvent.uuid);
            }
            if (videoEvent.videoUrl != null) {
                splunkUriBuilder.appendQueryParameter("videoUrl", videoEvent.videoUrl);
            }
            if (videoEvent.articleUrl != null) {
                splunkUriBuilder.appendQueryParameter("articleUrl", videoEvent.articleUrl);
            }
            if (videoEvent.wapoPlayerMode != null) {
                // toString gives the lowercase label, so EMBED is sent as mode=embed.
                splunkUriBuilder.appendQueryParameter("mode", videoEvent.wapoPlayerMode.toString());
            }
            String eventUri = splunkUriBuilder.toString();
            URL url = new URL(eventUri);
            // toURI is called only to format this log line, but it can throw URISyntaxException,
            // which skips the request and lands in the catch below.
            Logger.d("the event url: %s", url.toURI().toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 10 s for each read.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // getResponseCode makes the request complete; the response body is never read.
            int responseCode = urlConnection.getResponseCode();
            Logger.d("The response is: %s", responseCode);
        } catch (URISyntaxException e) {
            Logger.e("URISyntaxException has occurred");
        } catch (IOException e) {
            Logger.e("IOException has occurred");
        } finally {
            // Still null when the URL could not be built or opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
