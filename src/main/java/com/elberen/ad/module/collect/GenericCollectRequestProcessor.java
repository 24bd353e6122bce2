/*
 * Each call first writes the current collect item as a JSON file with a random UUID name under the
 * app's files directory. It then checks that the throttle interval has passed and that there is
 * network access. If so, it reads stored files older than the minimum age and groups them into
 * batches capped by byte size. Each batch is parsed into the configured class and posted as one
 * JSON array. A batch's files are deleted only when the collector answers 200 with the configured
 * success body; failed batches stay on disk for a later call.
 */
package com.elberen.ad.module.collect;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elberen.ad.module.utils.AdHttpResponse;
import com.elberen.ad.module.utils.AdPair;
import com.elberen.ad.module.utils.AdUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stores collect item requests on disk and sends them in batches to the collector.
 * The Android context is taken from AdService.
 */
public class GenericCollectRequestProcessor {

    private final static String Tag = "GCRequestProcessor";

    private final Gson gson = new GsonBuilder().create();
    /**
     * Read once at construction, so AdService must already hold a context; a null here makes
     * getFilesDir throw when storing or listing.
     */
    protected final Context context = com.elberen.ad.module.adservice.AdService.getContext();
    /**
     * May be null, in which case a call only flushes files already on disk.
     */
    protected final CollectItem collectItem;
    protected final long minTimeBetweenCollectUrlCallsMilliSeconds;
    protected final int maxBytesPerRequest;
    protected final String collectUrl;
    private final String collectUrlResponseSuccess;
    protected final String storageDir;
    protected final long minFileAgeMilliseconds;
    protected final int maxFilesToStore;
    private final CollectConfig collectConfig;

    public GenericCollectRequestProcessor (CollectItem collectItem, CollectConfig collectConfig) {
        this.collectItem = collectItem;
        this.minTimeBetweenCollectUrlCallsMilliSeconds = collectConfig.getMinTimeBetweenCollectUrlCallsMilliSeconds();
        this.maxBytesPerRequest = collectConfig.getMaxBytesPerRequest();
        this.collectUrl = collectConfig.getCollectUrl();
        this.collectUrlResponseSuccess = collectConfig.getCollectUrlResponseSuccess();
        this.storageDir = collectConfig.getStorageDir();
        this.minFileAgeMilliseconds = collectConfig.getMinFileAgeMilliseconds();
        this.maxFilesToStore = collectConfig.getMaxFilesToStore();
        this.collectConfig = collectConfig;
    }

    /**
     * Example: with a gap of 60000 and the last push at 0, the check passes at once; if the last
     * push was 30000 ms ago, 30000 > 60000 is false and sending is skipped.
     */
    private boolean isTimeToSendToCollector () {
        return ((System.currentTimeMillis() - collectConfig.getLastCollectorRequestTimeMillis()) > this.minTimeBetweenCollectUrlCallsMilliSeconds);
    }

    /**
     * If the lock is not obtained within 120 seconds the method returns without storing or sending
     * anything; an interrupt while waiting throws InterruptedException.
     */
    public void processCollectRequest () throws Exception {
        // wait up to 120 seconds for the lock shared through the collect config
        if (this.collectConfig.getLock().tryLock(120L, TimeUnit.SECONDS)) {
            try {
                processCollectRequest2();
            } catch (Exception e) {
                throw e;
            } finally {
                this.collectConfig.getLock().unlock();
            }
        }
    }

    private void processCollectRequest2 () throws Exception {

        // First store the collectItem onto disk
        if (this.collectItem != null) {
            try {
                // The device id is filled in before serializing, so the stored JSON already
                // carries it.
                if (AdUtils.isBlank(this.collectItem.getDeviceId())) {
                    this.collectItem.setDeviceId(com.elberen.ad.module.adservice.AdService.getServiceGeneratedDeviceId());
                }
                storeRequest ();
            } catch (Exception e) {
                Log.e(Tag, "Unable to storeRequest(): " + this.collectItem.toString(), e);
            }
        }

        boolean isTimeToSendToCollector = isTimeToSendToCollector();
        boolean hasNetworkAccess = AdUtils.hasNetworkAccess(this.context);
        if (isTimeToSendToCollector && hasNetworkAccess) {
            try {
                procRequestsForCollector();
            } catch (Exception e) {
                Log.e(Tag, "Unable to process collect item files on disk", e);
            }
        }
    }

    /**
     * Reads all eligible collect item files from storage directory, 
     * + send max sized batches to the collector
     * + clear the storage on successful response from collector for the corresponding request batch
     * + we do not clear storage on failure
     * 
     * @throws Exception
     */
    private void procRequestsForCollector () throws Exception {
        // listFiles returns null when the directory does not exist or cannot be read; the
        // exception thrown here is caught and logged by the caller.
        File[] collectReqFiles = this.getFiles();
        if (collectReqFiles == null) {
            throw new Exception("collectReqFiles array is null");
        }

        List<AdPair<File, String>> requestItems = new ArrayList<AdPair<File, String>>();
        int currentRequestBytes = 0;
        for (File collectReqFile : collectReqFiles) {
            try {
                String requestContent = AdUtils.readFileContent(collectReqFile);

                // The first item of a batch is always added, even when larger than the cap, so an
                // oversized file is sent alone instead of blocking forever. Example with a cap of
                // 1000 and files of 600, 300 and 200 bytes: 600+300=900 fits, 900+200 exceeds it,
                // so [600,300] is sent and a new batch starts with 200.
                if (requestItems.size() > 0) {
                    if ((currentRequestBytes + requestContent.getBytes("UTF-8").length) > this.maxBytesPerRequest) {
                        try {
                            this.sendToCollector(requestItems, "procRequestsForCollector:InLoop");
                        } catch (Exception e) {
                            Log.e(Tag, "procRequestsForCollector(), Unable to sendToCollector()", e);
                        }
                        // The batch is reset whether or not the send succeeded; failed files
                        // remain on disk and are picked up on a later run.
                        requestItems.clear();
                        currentRequestBytes = 0;
                    }
                }

                requestItems.add(new AdPair<File, String>(collectReqFile, requestContent));
                currentRequestBytes += requestContent.getBytes("UTF-8").length;
            } catch (Exception e) {
                // An unreadable file is skipped for this run and left on disk.
                Log.e(Tag, "procRequestsForCollector(): Unable to process file: " + collectReqFile.getAbsolutePath(), e);
            }
        }

        // if items found send those - this is last batch for which loop already stopped
        if (requestItems.size() > 0) {
            sendToCollector(requestItems, "procRequestsForCollector:OutLoop");
        }
    }

    /**
     * Sends the list of collect requests to the Collector
     *
     * On success of the call to the Collector, removes the files from disk
     * On Failure of the call, just logs it, that means those will get passed to the collector the next time
     */
    private void sendToCollector (List<AdPair<File, String>> requestItems, String sendToCollectorCaller) {

        // String.valueOf turns a null caller into the text "null" instead of throwing.
        String logPrefix = "sendToCollector-" + String.valueOf(sendToCollectorCaller);

        List<Object> collectReqObjects = new ArrayList<Object>();
        for (AdPair<File, String> requestItem : requestItems) {
            try {
                Class<?> cls = Class.forName(this.collectConfig.getClassName());
                // Files that cannot be parsed are deleted at once because they would fail again on
                // every run; they stay in requestItems, so the later delete loop just gets false
                // for them.
                Object obj = gson.fromJson(requestItem.s, cls);
                collectReqObjects.add(obj);
            } catch (Exception e) {
                Log.e(Tag, logPrefix + ", Unable to convert json and add request: " + requestItem.s + ", file: " + requestItem.f.getAbsolutePath() + ", to list of collect items", e);
                try {
                    requestItem.f.delete();
                } catch (Exception e2) {
                    Log.e(Tag, logPrefix + ", Unable to convert to json and delete file: " + requestItem.f.getAbsolutePath(), e2);
                }
            }
        }

        String collectReqObjectsJson;
        try {
            collectReqObjectsJson = gson.toJson(collectReqObjects);

            // The timestamp is recorded before the HTTP call, so a failing or timed-out collector
            // is still throttled.
            this.collectConfig.setLastCollectorRequestTimeMillis(System.currentTimeMillis());
            AdHttpResponse adHttpResponse =
                    AdUtils.httpPushToCollector(this.collectUrl, collectReqObjectsJson, this.collectConfig.getUrlConnTimeout(), this.collectConfig.getUrlReadTimeout());

            // All three must hold: code 200, a non-null body, and a trimmed body equal to the
            // configured string. Anything else is thrown into the catch below so the files are
            // kept.
            if (adHttpResponse.responseCode == 200 &&
                    adHttpResponse.content != null &&
                        adHttpResponse.content.trim().equals(this.collectUrlResponseSuccess)) {
                Log.i(Tag, this.collectConfig.getClassName() + ": adHttpResponse: " + adHttpResponse.content + ", "
                        + "response code: " + adHttpResponse.responseCode + ", " +
                        "num collect req sent: " + collectReqObjects.size());
            } else {
                throw new Exception("Error response from collector: " + adHttpResponse.content + ", response code: " + adHttpResponse.responseCode);
            }
        } catch (Exception e) {
            Log.e(Tag, logPrefix + ", unable to make http call to send to collector", e);
            // Since we're here, do not delete the Collect Items files
            return;
        }

        // File.delete reports failure by returning false rather than throwing, so a file that
        // cannot be deleted is silently resent on a later run.
        for (AdPair<File, String> requestItem : requestItems) {
            try {
                requestItem.f.delete();
            } catch (Exception e) {
                Log.e(Tag, logPrefix + ", unable to delete file: " + requestItem.f.getAbsolutePath());
            }
        }
    }

    private void storeRequest () throws Exception {

        try {
            // Relative to the app's private files directory; list() returns null if it does not
            // exist, and the resulting exception reaches the caller.
            File storageDirectory = new File(this.context.getFilesDir(), this.storageDir);
            // Strict greater-than lets the count reach one past the limit: with a limit of 100 and
            // 100 files present the store goes ahead, and the next call sees 101 and skips.
            if (storageDirectory.list().length > this.maxFilesToStore) {
                Log.w(Tag, "storeRequest(), Maximum files exist on storage, not storing any more collect item requests right now");
                return;
            }

            // Gson serializes the item's runtime class, so the stored text must be parseable back
            // as the configured class name.
            String collectItemJson = gson.toJson(collectItem);

            // A random UUID name avoids collisions between stored files but carries no ordering.
            File file = new File(storageDirectory, UUID.randomUUID().toString());

            AdUtils.writeToFile(file, collectItemJson);
        } catch (Exception e) {
            throw e;
        }
    }

    private File[] getFiles () throws Exception {

        File storageDirectory = new File(this.context.getFilesDir(), this.storageDir);
        File[] files = storageDirectory.listFiles(new FileFilter() {
            // Age is taken from the last-modified time; for example, with a minimum of 5000 ms a
            // file written 3000 ms ago waits for a later run.
            public boolean accept (File file) {
                // only files older than the minimum file age are eligible
                return (System.currentTimeMillis() - file.lastModified()) > GenericCollectRequestProcessor.this.minFileAgeMilliseconds;
            }
        });

        return files;
    }

}
