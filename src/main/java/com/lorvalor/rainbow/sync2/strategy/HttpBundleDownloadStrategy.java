/*
 * Downloads a section's bundle zip over HTTP into the sync context's zip directory and reports
 * SUCCESS, FAIL or NOT_MODIFIED in a BundleDownloadResult. run first defers to the parent strategy
 * and stops early if that already reports NOT_MODIFIED. downloadFile sends a conditional request
 * using the section's stored last-modified value and writes a 304 status straight into the shared
 * result field. It also stores the server's new last-modified value back on the section, but only
 * after the whole body has been copied.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.util.Log;

import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.network.HttpConnection;
import com.lorvalor.rainbow.network.HttpResponse;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public final class HttpBundleDownloadStrategy extends BundleDownloadStrategy {

    /**
     * Held as a field rather than a local so that downloadFile can set NOT_MODIFIED on the same
     * object that run returns.
     */
    private BundleDownloadResult result;

    public HttpBundleDownloadStrategy(Section section, Map<String, Date> lastFetchDatesCache){
        super(section, lastFetchDatesCache);
    }

    @Override
    public BundleDownloadResult run(Syncer2 syncer){
        result = super.run(syncer);
        if(result.status == BundleDownloadResult.Status.NOT_MODIFIED){
            return result;
        }
        // The parent's status is dropped so that any path not ending in a verified file reports
        // FAIL.
        result.status = BundleDownloadResult.Status.FAIL; //resetting it

        HttpConnection httpConnection = syncer.syncContext.getConnection();
        File tempBundlesDir = syncer.syncContext.getZipDir();
        // A minSpeed of -1 disables the slow-download abort in downloadFile.
        File bundleZip = downloadFile(httpConnection, section.getBundle().getUrl(), FilenameUtils.getName(section.getBundle().getUrl()), tempBundlesDir, -1, section);
        // downloadFile sets NOT_MODIFIED through the result field when the server answers 304, and
        // it returns null in that case.
        if (result.status == BundleDownloadResult.Status.NOT_MODIFIED) {
            return result;
        }
        if (bundleZip != null && bundleZip.exists()) {
            result.file = bundleZip;
            result.status = BundleDownloadResult.Status.SUCCESS;
        }
        return result;
    }

    /**
     * Returns the written file, or null on a non-200 response, an I/O or URL error, or a too-slow
     * transfer. backOffCountDown lets the first three reads pass before the speed check can abort.
     */
    private File downloadFile(HttpConnection httpConnection, String fileUrl, String outputFileName, File outputDir, float minSpeed, Section section) {
        long lastModified = section.getHeaderLastModifiedDate();
        int backOffCountDown = 3;
        if (Log.isLoggable("Syncer2", Log.DEBUG)) {
            Log.d("Syncer2", "&&&& downloadFile: " + lastModified + " " + fileUrl);
        }
        File outputFile = new File(outputDir, outputFileName);
        File downloadedFile = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        HttpResponse response = null;
        try {
            FileUtils.forceMkdir(outputDir);
            // lastModified is sent so the server can answer 304 when the bundle has not changed
            // since the last stored download.
            response = httpConnection.openStream(fileUrl, null, lastModified);
            inputStream = response.getStream();
            if (response.getCode() != 200) {
                if (response.getCode() == 304) {
                    result.status = BundleDownloadResult.Status.NOT_MODIFIED;
                }
                return null;
            }
            lastModified = response.getLastModified();
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            byte[] buf = new byte[4096];
            long bytesRead = 0;
            long totalTime = 0;
            for (; ; ) {
                long currentTime = System.currentTimeMillis();
                int c = inputStream.read(buf);
                long end = System.currentTimeMillis();
                if (c == -1) {
                    break;
                }
                if (backOffCountDown > 0) {
                    backOffCountDown--;
                }
                if (minSpeed > 0) {
                    bytesRead += c;
                    totalTime += end - currentTime;
                    // Speed is in bytes per second and counts only time spent blocked in read. For
                    // example, 8192 bytes over 2000 ms gives 4096 B/s. A total time of zero is
                    // treated as infinitely fast, so it cannot trigger an abort.
                    double speed = (totalTime == 0) ? Double.MAX_VALUE : (1000.0 * (double) bytesRead / totalTime);

                    if (speed < minSpeed && backOffCountDown == 0) {
                        // download too slow, abandon it
                        return null;
                    }
                }
                outputStream.write(buf, 0, c);
            }
            outputStream.flush();
            // The new date is saved only after a complete copy, so a failed or partial download
            // leaves the next request unconditional on stale data.
            section.setHeaderLastModifiedDate(lastModified);
            downloadedFile = outputFile;
        } catch (MalformedURLException e) {
            Log.e("Syncer2", "Malformed Url requested [" + fileUrl + "]", e);
            return null;
        } catch (IOException e) {
            Log.e("Syncer2", "Error occured while fetching [" + fileUrl + "] to file [" + outputFileName + "]", e);
            return null;
        } finally {

            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception ex) {
                }
            }

            IOUtils.closeQuietly(inputStream);

            if (response != null) {
                try {
                    response.close();
                } catch (Exception ignored) {
                }
            }

            // drop partial or unwanted downloads
            if (downloadedFile == null && outputStream != null) {
                try {
                    FileUtils.forceDelete(outputFile);
                } catch (IOException ignored) {
                }
            }

            if (httpConnection != null) {
                httpConnection.closeStream();
            }

        }

        return downloadedFile;
    }

}
