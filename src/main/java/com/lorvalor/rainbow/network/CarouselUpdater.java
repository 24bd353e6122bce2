package com.lorvalor.rainbow.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.evrerel.android.commons.util.TLSSocketFactory;
import com.evrerel.util.FileUtils;
import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.Config;
import com.lorvalor.rainbow.util.PrefUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Pushes a square image to the carousel content provider. The image is downloaded at most once per
 * 5am-to-5am local day unless the update is forced, and retry times are kept in PrefUtils.
 */
public class CarouselUpdater {
    private static final String TAG = CarouselUpdater.class.getSimpleName();
    private boolean logDebug;

    private SSLSocketFactory mSslSocketFactory = null;
    private int imageWidth;
    private int imageHeight;

    /**
     * Below API 21 a TLSSocketFactory is used, otherwise SimpleSSLSocketFactory. If construction
     * throws GeneralSecurityException the field stays null, and openConnection then leaves the
     * connection's default factory in place.
     */
    public CarouselUpdater() {
        try {
            if (Build.VERSION.SDK_INT < 21) {
                mSslSocketFactory = new TLSSocketFactory();
            } else {
                mSslSocketFactory = new SimpleSSLSocketFactory();
            }
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "GeneralSecruityException", e);
        }

        logDebug = Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * synchronized so two calls on one instance cannot write carouselImage.png or
     * imageWidth/imageHeight at the same time. ignoreUpdateLimit forces an attempt on any
     * connected network, bypasses the daily download time and asks the provider to ignore its own
     * update limit.
     */
    public final synchronized void carouselUpdate(boolean ignoreUpdateLimit) {
        // Checked again on every run so a changed log level takes effect without a new instance.
        logDebug = Log.isLoggable(TAG, Log.DEBUG);

        if (logDebug) {
            Log.d(TAG, "Carousel Update Start");
        }

        RainbowApplication app = RainbowApplication.getInstance();
        long now = System.currentTimeMillis();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm.getActiveNetworkInfo();

        // make sure the device has the amazon carousel update provider or don't try anything
        boolean hasCarouselUpdateProvider = app.getPackageManager().resolveContentProvider("com.amazon.mas.client.carousel.CarouselUpdateProvider", 0) != null;
        if (hasCarouselUpdateProvider) {
            // basically, we always want to update if the user is in the foreground (and on a network)
            //
            // UNLESS
            //    - it's been more than the max background time since the last foreground
            //      AND the user is NOT subscribed
            long maxBackgroundTime = app.getConfig().getCarouselMaxBackgroundTime();
            // Continue when in the foreground, when not an expired-trial non-subscriber, when the
            // limit is disabled by a negative value, or while still within the limit since the
            // last backgrounding. Example: backgrounded at 10:00 with a 3 hour limit allows
            // updates until 13:00.
            boolean okToContinueUpdating = app.mIsAppForeground || !app.getPaywallConnector().expiredFreeTrialAndNotSubscribed() || maxBackgroundTime < 0 || now <= PrefUtils.getLastActivityBackgroundTime(app) + maxBackgroundTime;

            // Background runs need Wi-Fi, while foreground runs accept any connected network. In
            // both cases the stored next update time must have passed.
            boolean doUpdate = okToContinueUpdating && activeNet != null && activeNet.isConnected() && (ReachabilityUtil.isOnWiFi(cm) || app.mIsAppForeground) && now > PrefUtils.getNextCarouselUpdateTime(app);

            // Attempt refresh if someone wanted to force update
            if (!doUpdate && activeNet != null && activeNet.isConnected() && ignoreUpdateLimit) {
                doUpdate = true;
            }

            if (doUpdate) {
                // now that we are here and have determined that we want to update,
                // we will download/refresh the image if needed with respect to the limit.
                // Then try to update the carousel with what we have
                // if something happened (failure), we set the next carousel update to some point in the future so you don't try again right away

                app = RainbowApplication.getInstance();
                // The image must lie under a path configured for the FileProvider authority used
                // below, or getUriForFile throws and the catch at the end logs it.
                File imagesFolder = new File(app.getFilesDir(), "images");
                if (!imagesFolder.exists()) {
                    imagesFolder.mkdirs();
                }
                File imageFile = new File(imagesFolder, "carouselImage.png");
                long nextDownloadTime = PrefUtils.getNextCarouselDownloadTime(app);
                // Taken before downloading, so a success stores the next 5am as seen from now.
                long nextDownloadTimeIfNewCarouselImage = getNextCarouselImageTime();

                boolean success = true;
                // The image was already fetched for this day, so the download is skipped but the
                // cached file is still pushed to the carousel below.
                if (nextDownloadTime >= now && !ignoreUpdateLimit) {
                    // next download time is in the future (no need to download the image since it is NOT yet the new day or ignore is set)
                    success = true;
                } else {
                    app = RainbowApplication.getInstance();
                    int imageSize = PrefUtils.getCarouselImageSize(app);

                    String msg = "Carousel Image size=" + imageSize;
                    RemoteLog.d(TAG, msg, RainbowApplication.getInstance().getApplicationContext(), "carousel_update");

                    // A negative size means unknown, so the provider is asked for it with the
                    // selection "imageSize". The size stays stored until a successful download
                    // resets it to -1, so a failed download reuses it on the next run.
                    if (imageSize < 0) {
                        // will need to get the size
                        String uriPath = "content://com.amazon.mas.client.carousel.CarouselUpdateProvider/updateCarousel";
                        Uri uri = Uri.parse(uriPath);
                        Cursor c = app.getContentResolver().query(uri, null, "imageSize", null, null);
                        if (c != null && c.moveToFirst()) {
                            imageSize = c.getInt(c.getColumnIndex("imageSize"));
                            PrefUtils.setCarouselImageSize(app, imageSize);
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                    if (imageSize >= 0) {
                        // The image is square: both dimensions take the provider's size and are
                        // passed into the download URL pattern.
                        imageWidth = imageSize;
                        imageHeight = imageSize;
                        // false also covers a server copy that is not newer than the cache. That
                        // skips the carousel push below and leaves the stored size and download
                        // time unchanged.
                        success = download(imageFile);
                        if (success) {
                            // if we successfully update the image, then clear the size.
                            // If it didn't work, we don't clear the size meaning, we might try again with the same code call (will already try to regenerate image)
                            PrefUtils.setCarouselImageSize(app, -1);
                            PrefUtils.setNextCarouselDownloadTime(app, nextDownloadTimeIfNewCarouselImage);
                            if (logDebug) {
                                Log.d(TAG, String.format(Locale.US, "Download carousel icon successful, set next download to %s", new Date(nextDownloadTimeIfNewCarouselImage)));
                            }
                        }
                    } else {
                        // we couldn't figure out the desired image size from the content provider
                        success = false;
                    }
                }


                // Declared outside the try so the finally block revokes the read grant whether the
                // update succeeds or throws.
                Uri outUri = null;
                try {
                    if (imageFile.exists() && success) {
                        outUri = FileProvider.getUriForFile(app, "com.lorvalor.rainbow.files", imageFile);
                        // grant temp access
                        app.grantUriPermission("com.amazon.venezia", outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // update carousel
                        ContentValues values = new ContentValues();
                        values.put("fileUri", outUri.toString());
                        values.put("moveToFront", Boolean.TRUE);
                        if (ignoreUpdateLimit) {
                            values.put("ignoreUpdateLimitReached", 1);
                        }
                        String uri = "content://com.amazon.mas.client.carousel.CarouselUpdateProvider/updateCarousel";
                        Uri outgoingUri = Uri.parse(uri);
                        int updateResult = app.getContentResolver().update(outgoingUri, values, null, null);

                        // Zero updated rows means the provider refused; the reason is read by
                        // querying with the selection "errorCode".
                        if (updateResult == 0) {
                            // error updating

                            // Get the actual error
                            Cursor cursor = RainbowApplication.getInstance().getContentResolver().query(Uri.parse("content://com.amazon.mas.client.carousel.CarouselUpdateProvider/updateCarousel"), null, "errorCode", null, null);
                            String errorCode = null;
                            if (cursor != null && cursor.moveToFirst()) {
                                errorCode = cursor.getString(cursor.getColumnIndex("errorCode"));
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            // -1 leaves the stored next update time unchanged.
                            long nextCarouselUpdate = -1;
                            if ("ERROR_UPDATE_LIMIT_REACHED".equals(errorCode)) {
                                // if that error, we only want to carousel update again on the 5am window for the next day,
                                // unless we are already within the first minutes of the 5am window
                                Calendar cal5am = Calendar.getInstance();
                                // Inside 5:00–5:10 the wait is not extended, so the next run can
                                // retry within the current window. Example: at 5:07 no delay is
                                // set; at 9:00 the next run waits until 5:00 tomorrow.
                                boolean outside5amWindow = !(cal5am.get(Calendar.HOUR_OF_DAY) == 5 && cal5am.get(Calendar.MINUTE) <= 10);
                                if (outside5amWindow) {
                                    nextCarouselUpdate = getNextCarouselImageTime();
                                }
                            } else {
                                // we didn't get the update limit reached error, so we want to try again in a few hours in case the user is online and foreground
                                Calendar cal4hours = Calendar.getInstance();
                                cal4hours.add(Calendar.HOUR_OF_DAY, 4);
                                // Other errors retry after 4 hours, but never later than the next
                                // 5am. Example: at 03:00 this gives 05:00, the earlier of 05:00
                                // and 07:00; at 14:00 it gives 18:00.
                                nextCarouselUpdate = Math.min(getNextCarouselImageTime(), cal4hours.getTimeInMillis());
                            }

                            if (nextCarouselUpdate > 0) {
                                PrefUtils.setNextCarouselUpdateTime(app, nextCarouselUpdate);

                                String msg = String.format(Locale.US, "Unable to update carousel: %s, extending wait period to %s", errorCode, new Date(nextCarouselUpdate));
                                RemoteLog.e(TAG, msg, app, "carousel_update");
                            } else {
                                String msg = String.format(Locale.US, "Unable to update carousel: %s", errorCode);
                                RemoteLog.e(TAG, msg, app, "carousel_update");
                            }
                        } else {
                            // update succeeded
                            PrefUtils.setNextCarouselUpdateTime(app, nextDownloadTimeIfNewCarouselImage);

                            String msg = String.format(Locale.US, "message=\"Update Carousel icon successful\", updatedFileLMT=%s, nextCarouselUpdate=\"%s\"", imageFile.lastModified(), new Date(nextDownloadTimeIfNewCarouselImage));
                            RemoteLog.d(msg, app, "carousel_update");
                        }
                    } else {
                        // if we got here then either we failed to download and no cache or we are ignoring and we didn't even try to download

                        if (logDebug) {
                            Log.d(TAG, String.format(Locale.US, "Not updating carousel image.  success: %s, imageFile exists: %s", success, imageFile.exists()));
                        }
                    }
                } catch (Exception e) {
                    String msg = "logMessage=\"Error trying to update the carousel\", exceptionMessage=\"" + e.getMessage() + "\"";
                    RemoteLog.e(msg, app, "carousel_update");
                } finally {
                    if (outUri != null) {
                        app.revokeUriPermission(outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                if (logDebug) {
                    Log.d(TAG, "Carousel Update Finished");
                }
            } else {
                if (logDebug) {
                    Log.d(TAG, "Carousel Update skipped because device is not on wifi or too soon");
                    Log.d(TAG, String.format(Locale.US, "Next Runtime: %s", new Date(PrefUtils.getNextCarouselUpdateTime(app))));
                }
            }
        } else {
            PrefUtils.setNextCarouselUpdateTime(app, PrefUtils.getNextCarouselDownloadTime(app)); // set next carousel update to the next download time.  we won't update carousel since it doesn't exist, but the next time the provider exists, we want it
            if (logDebug) {
                Log.d(TAG, "Carousel Update skipped for the day because device doesn't have the provider");
            }
        }
    }

    /**
     * Returns the next 5:00:00.000 local time strictly after the current hour. Example: at 04:30
     * it is today's 05:00; at 05:00 or later it is tomorrow's 05:00.
     */
    private static long getNextCarouselImageTime() {
        Calendar twentySeven = Calendar.getInstance();
        if (twentySeven.get(Calendar.HOUR_OF_DAY) >= 5) {
            twentySeven.add(Calendar.DATE, 1);
        }
        twentySeven.set(Calendar.HOUR_OF_DAY, 5);
        twentySeven.set(Calendar.MINUTE, 0);
        twentySeven.set(Calendar.SECOND, 0);
        twentySeven.set(Calendar.MILLISECOND, 0);
        return twentySeven.getTimeInMillis();
    }

    /**
     * download carousel icon
     *
     * @param file download destination file
     */
    private boolean download(File file) {
        // Stays -1 if every HEAD attempt fails. -1 never exceeds the cache time, not even 0 for a
        // missing file, so nothing is downloaded then.
        long lmt = -1;
        // Up to 3 HEAD attempts 500 ms apart; an UnknownHostException stops retrying at once.
        int attempts = 3;
        while (attempts > 0) {
            attempts--;
            try {
                lmt = getLmt();
                // Setting this to zero ends the loop after any response, even one without a usable
                // date.
                attempts = 0;
            } catch (IOException e) {
                String errorMsg = "Unable to get LMT for Carousel Image, error while getting header request";
                if (e instanceof UnknownHostException) {
                    errorMsg = "Unable to get LMT for Carousel Image, error while getting header request.  UnknownHostException: \"" + e.getMessage() + "\"";
                    attempts = 0;
                }
                Log.e(TAG, errorMsg, e);

                if (attempts > 0) {
                    try {
                        Thread.sleep(500); // sleep for half a second between attempts
                    } catch (InterruptedException e2) {
                        // ignore
                    }
                }
            }
        }

        // Download only when the server's Last-Modified is newer than the cached file's mtime,
        // with a missing file counting as 0. This works because downloadActualFile sets the file's
        // mtime to the server's Last-Modified.
        if (lmt > (file.exists() ? file.lastModified() : 0)) {
            attempts = 3;
            boolean successfulDownload = false;
            // Same retry rules as the HEAD loop above.
            while (attempts > 0) {
                attempts--;
                try {
                    successfulDownload = downloadActualFile(file, lmt);
                    attempts = 0;
                } catch (IOException e) {
                    String errorMsg = "Unable to download Carousel Image, error while downloading";
                    if (e instanceof UnknownHostException) {
                        errorMsg = "Unable to download Carousel Image, error while downloading.  UnknownHostException: \"" + e.getMessage() + "\"";
                        attempts = 0;
                    }
                    Log.e(TAG, errorMsg, e);
                    if (attempts > 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e2) {
                            // ignore
                        }
                    }
                }
            }
            return successfulDownload;
        }

        if (logDebug) {
            // this way if someone is looking for the carousel file (but cant find it at the standard location), they can know if the file was never made, or that it was just not updated because the current is the latest
            if (file.exists()) {
                Log.d(TAG, String.format(Locale.US, "Not updating carousel due to LMT check.  cached: %s >= checked: %s", new Date(file.lastModified()), new Date(lmt)));
            } else {
                Log.d(TAG, "Not updating carousel due to LMT check > 0.  Value was " + lmt);
            }
        }

        return false;
    }

    /**
     * get lmt of carousel icon.
     */
    private long getLmt() throws IOException {
        RainbowApplication app = RainbowApplication.getInstance();
        Config config = app.getConfig();
        long lmt = -1L;
        URL url = new URL(config.getCarouselImageLocation());

        HttpURLConnection _httpConnection = openConnection(url);
        _httpConnection.setRequestMethod("HEAD");

        if (logDebug) {
            Log.d(TAG, "Attempting to get LMT for carousel file from  " + url);
        }
        int responseCode = responseCode(_httpConnection);

        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //responseCode = 304 is from Last-Modified entity tag
            try {
                String dateString = _httpConnection.getHeaderField("Last-Modified");
                if (dateString != null) {
                    lmt = DateUtils.parseDate(dateString).getTime();
                    if (logDebug) {
                        Log.d(TAG, String.format(Locale.US, "Got a last modified of %s for the carousel file (was %s raw in the header)", new Date(lmt), dateString));
                    }
                } else {
                    String logMessage = "Unable to get last modified header from head request for carousel icon file";
                    Log.e(TAG, logMessage);
                    String msg = "logMessage=\"" + logMessage + "\"";
                    RemoteLog.e(msg, app, "carousel_update");
                }
            } catch (DateParseException e) {
                String message = String.format(Locale.US, "Unable to parse last modified date of %s", _httpConnection.getHeaderField("Last-Modified"));
                Log.e(TAG, message);
                message = String.format(Locale.US, "logMessage=\"%s\", url=\"%s\"", message, config.getCarouselImageLocation());
                RemoteLog.e(message, app, "carousel_update");
            }
        } else {
            String msg = String.format(Locale.US, "logMessage=\"Unable to get LMT for carousel file, unexpected response code.\", url=\"%s\", responseCode=\"%s\"", config.getCarouselImageLocation(), responseCode);
            RemoteLog.e(msg, app, "carousel_update");
        }
        try {
            _httpConnection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "getLmt() ", e);
        }
        return lmt;
    }

    /**
     * The connection's response code. A failed read, or -1 (the response was not valid HTTP),
     * disconnects and throws.
     */
    private static int responseCode(HttpURLConnection connection) throws IOException {
        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
        if (responseCode == -1) {
            connection.disconnect();
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        return responseCode;
    }

    /**
     * download carousel icon
     *
     * @param file           download destination file
     * @param lastModifyTime carousel's lmt
     */
    private boolean downloadActualFile(File file, long lastModifyTime) throws IOException {
        boolean downloadSuccessful = true;
        RainbowApplication app = RainbowApplication.getInstance();
        Config config = app.getConfig();
        // The pattern's arguments are, in order, the location string, width, height and lmt, so it
        // must use matching conversions.
        String urlString = String.format(config.getCarouselImageDownloadUrlPattern(), config.getCarouselImageLocation(), imageWidth, imageHeight, lastModifyTime);
        URL url = new URL(urlString);
        long lastModifiedValueFromHeader = lastModifyTime;

        HttpURLConnection _httpConnection = openConnection(url);
        _httpConnection.setRequestMethod("GET");
        if (file.exists()) {
            // The cached mtime is the previous server Last-Modified, so an unchanged image returns
            // 304 without a body.
            _httpConnection.addRequestProperty("If-Modified-Since", DateUtils.formatDate(new Date(file.lastModified())));
        }

        if (logDebug) {
            Log.d(TAG, "Attempting to download carousel file from " + url);
        }

        int responseCode = responseCode(_httpConnection);

        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedOutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // false truncates, so a shorter new image leaves no trailing bytes from the old
                // one.
                outputStream = new BufferedOutputStream(new FileOutputStream(file, false));
                inputStream = _httpConnection.getInputStream();
                IOUtils.copy(inputStream, outputStream);
            } catch (IOException e) {
                IOUtils.closeQuietly(outputStream);
                file.delete();
                _httpConnection.disconnect();
                throw e;
            } finally {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
            }
        } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            //responseCode = 304 is from If-Modified-Since entity tag
            // no need to re-download this
        } else {
            downloadSuccessful = false;
            String msg = String.format(Locale.US, "logMessage=\"Unable to download carousel file, unexpected response code.\", url=\"%s\", responseCode=\"%s\"", urlString, responseCode);
            RemoteLog.e(msg, app, "carousel_update");
            // default value for last modified time
            lastModifiedValueFromHeader = 0;
        }

        if (downloadSuccessful) {
            try {
                String dateString = _httpConnection.getHeaderField("Last-Modified");
                if (dateString != null) {
                    lastModifiedValueFromHeader = DateUtils.parseDate(dateString).getTime();
                }
            } catch (DateParseException e) {
                Log.d(TAG, String.format(Locale.US, "Unable to parse last modified date of %s", _httpConnection.getHeaderField("Last-Modified")));
            }
        }

        // NOTE: in Java time, 0 is the OLDEST (beginning of time in this case 1 Jan 1970)
        // so if we have a greater than 0, we'll set the file's last modified to that time (regardless of a 200 or 304)
        if (lastModifiedValueFromHeader > 0) {
            file.setLastModified(lastModifiedValueFromHeader);
        }

        if (downloadSuccessful) {
            String msg = "Download actual file=" + file.getAbsolutePath() + ", lmt" + new Date(lastModifiedValueFromHeader) + ",size=" + FileUtils.inMb(file.length());
            RemoteLog.d(TAG, msg, RainbowApplication.getInstance().getApplicationContext(), "carousel_update");
        }
        _httpConnection.disconnect();
        return downloadSuccessful;
    }


    /**
     * 2.5 s connect and read timeouts. Caches are off so HEAD and GET always reach the server. The
     * custom SSL factory applies only to https and only when it was built.
     */
    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection _httpConnection = (HttpURLConnection) url.openConnection();
        _httpConnection.setConnectTimeout(2500);
        _httpConnection.setReadTimeout(2500);
        _httpConnection.setUseCaches(false);
        _httpConnection.setDoInput(true);
        if ("https".equals(url.getProtocol())) {
            if (mSslSocketFactory != null) {
                ((HttpsURLConnection) _httpConnection).setSSLSocketFactory(mSslSocketFactory);
            }
        }
        return _httpConnection;
    }
}
