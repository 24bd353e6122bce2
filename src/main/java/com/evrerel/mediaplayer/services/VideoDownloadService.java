/*
 * Downloads a batch of videos on the IntentService worker thread, with one ranged request per
 * file. The intent carries a serializable list of remote/local path pairs and a partialDownload
 * flag. The flag chooses between the first segment of every file and the rest of each file from a
 * fixed offset. Per-file failures are logged and skipped. The final success count and byte total
 * are then sent as an event, if logging is on, and broadcast together with the list.
 */
package com.evrerel.mediaplayer.services;

import android.app.IntentService;
import android.content.Intent;

import com.evrerel.mediaplayer.model.VideoEvent;
import com.evrerel.mediaplayer.tracker.MetricsTrackingEvent;
import com.evrerel.mediaplayer.tracker.WapoEventLogger;
import com.evrerel.mediaplayer.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

public class VideoDownloadService extends IntentService {

    /**
     * Not set in this class; VideoDownloadService_ fills it in onCreate, and onHandleIntent
     * dereferences it.
     */
    WapoEventLogger wapoEventLogger;
    protected ArrayList<VideoDownloadFile> targetFiles;
    /**
     * Per-intent counters, reset at the start of each onHandleIntent; IntentService handles
     * intents one at a time.
     */
    protected int successCount = 0;
    protected long totalFileSize = 0;
    protected boolean partialDownload = false;

    public VideoDownloadService() {
        super("VideoDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.i("received an intent");
        successCount = 0;
        totalFileSize = 0;
        // Defaults to false, so an intent without this extra fetches the remainder, not the first
        // segment.
        partialDownload = intent.getBooleanExtra("partialDownload", false);
        targetFiles = (ArrayList<VideoDownloadFile>) intent.getSerializableExtra("videos");
        // With no list in the intent, nothing is downloaded, logged or broadcast.
        if (targetFiles != null) {
            // download each video
            for (int i = 0, size = targetFiles.size(); i < size; i++) {
                VideoDownloadFile videoDownload = targetFiles.get(i);
                String remoteFilePath = videoDownload.remoteFilePath;
                String localFilePath = videoDownload.localFilePath;

                Logger.i("downloading video: %s", remoteFilePath);

                InputStream input = null;
                RandomAccessFile localFile = null;
                try {
                    try {
                        URL url = new URL(remoteFilePath);
                        URLConnection connection = url.openConnection();
                        // Both the connect and the read timeout are one second.
                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(1000);
                        if (partialDownload) {
                            Logger.i("this is a partial download");
                            // HTTP ranges are inclusive, so bytes 0 through 1699840 are 1699841
                            // bytes, and the remainder request starts at 1699841.
                            connection.setRequestProperty("Range", "bytes=" + 0 + "-" + 1699840);
                        } else {
                            Logger.i("this is a remaining partial download");
                            connection.setRequestProperty("Range", "bytes=" + 1699841 + "-");
                        }
                        input = new BufferedInputStream(connection.getInputStream());

                        File file = new File(localFilePath);

                        // Mode rw creates the file if needed and does not truncate it, so a
                        // remainder written later sits after the first segment already on disk.
                        localFile = new RandomAccessFile(file, "rw");
                        // write the remainder after the first part, the first part at the start
                        if (!partialDownload) {
                            // Matches the Range start, so each byte lands at its own offset in the
                            // file.
                            localFile.seek(1699841);
                        }

                        writeFile(input, localFile);
                    } finally {
                        // Closes both streams even when writing throws; the outer catch then logs
                        // the exception and the loop moves to the next file.
                        closeStreams(input, localFile);
                    }

                    // Reached only when the file was written through to end of stream without an
                    // exception.
                    successCount++;
                } catch (Exception e) {
                    Logger.e(e.fillInStackTrace(), "error with the downloads: %s", e.toString());
                }
            }

            Logger.i("download task finished, success: %d", successCount);

            if (wapoEventLogger.wapoTracker.isSplunkLoggingEnabled()) {
                // The event time is the current wall-clock time in milliseconds, and the
                // ACTUAL_DOWNLOAD code becomes the evtType.
                VideoEvent.Builder videoBuilder = new VideoEvent.Builder(MetricsTrackingEvent.ACTUAL_DOWNLOAD.toString(), new Date().getTime());
                videoBuilder.downloadWifiOnly = null;
                videoBuilder.videoDownloadCount = successCount;
                videoBuilder.videoDownloadSize = totalFileSize;
                // Storage is reported as 0, and the Wi-Fi preference is left null, so that
                // parameter is omitted from the request.
                videoBuilder.currentStorage = 0L;
                wapoEventLogger.logVideoEvent(videoBuilder.build());
            }

            final Intent broadcastIntent = new Intent("com.evrerel.mediaplayer.VIDEOS_DOWNLOADED");
            broadcastIntent.putExtra("TOTAL_DOWNLOADED", successCount);
            broadcastIntent.putExtra("BYTES_DOWNLOADED", totalFileSize);
            // Receivers get back the same list that was requested, along with the counts.
            broadcastIntent.putExtra("videos", targetFiles);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Each stream is closed in its own try, so a failure closing the file still lets the input be
     * closed.
     */
    private static void closeStreams(InputStream input, RandomAccessFile localFile) {
        if (localFile != null) try {
            localFile.close();
        } catch (IOException e) {
            Logger.e(e, "exception occurred");
        }
        if (input != null) try {
            input.close();
        } catch (IOException e) {
            Logger.e(e, "exception occurred");
        }
    }

    private void writeFile(InputStream input, RandomAccessFile localFile) throws IOException {
        // Copies in 32 KiB chunks until read returns -1 at end of stream.
        byte buffer[] = new byte[32 * 1024];
        int n;
        while ((n = input.read(buffer)) != -1) {
            // The total grows as bytes are read, so bytes from a file that later fails still count
            // toward BYTES_DOWNLOADED.
            totalFileSize += n;
            localFile.write(buffer, 0, n);
        }
    }
}
