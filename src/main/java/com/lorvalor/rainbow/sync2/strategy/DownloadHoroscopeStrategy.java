/*
 * Keeps the horoscope feed at the given URL fresh in the syncer's cache, downloading it
 * synchronously when the cached entry is missing, needs a refresh or has expired. download passes
 * the old entry to the static fetch helper so it can add conditional request headers. It then
 * parses the new XML and stores the raw bytes with a lifetime lasting until the latest record
 * date. The helper returns a DownloadResult carrying success, a not-modified flag, the body and a
 * server date taken from the Last-Modified or Date header. run returns null, so there is no
 * promise value.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.util.Log;

import com.android.volley.Cache;
import com.lorvalor.rainbow.cache.ICacheManager;
import com.lorvalor.rainbow.model.horoscopes.Astrology;
import com.lorvalor.rainbow.model.horoscopes.HoroscopeXMLParser;
import com.lorvalor.rainbow.model.horoscopes.Record;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

/**
 * When run this method synchronously downloads the horoscopes from the Network Horoscope
 * Service and saves it in the cache.
 */
public final class DownloadHoroscopeStrategy extends Syncer2.SyncerStrategy {

    /**
     * Formats and parses HTTP date headers; Locale.US keeps day and month names in English, and
     * the static block fixes the zone to GMT.
     */
    private static final SimpleDateFormat DateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    static {
        DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final String _url;

    public DownloadHoroscopeStrategy(String url) {
        this._url = url;
    }

    @Override
    public Object run(Syncer2 syncer) {
        return download(syncer);
    }

    private Void download(Syncer2 syncer) {
        ICacheManager cacheManager = syncer.syncContext.getCacheManager();
        Cache.Entry oCache = cacheManager.get(_url, false);

        // An entry that is present and fresh causes no network request at all.
        if (oCache == null || oCache.refreshNeeded() || oCache.isExpired()) {
            DownloadResult r = dowloadHoroscopes(_url, oCache);
            // A failure, a 304 or an empty body leaves the existing cache entry unchanged.
            if (r.success && !r.isNotModified && r.data != null) {
                try {
                    Astrology hc = new HoroscopeXMLParser().parse(new ByteArrayInputStream(r.data));

                    // The lifetime is the latest record date but never earlier than now; if the
                    // records run until three days ahead, the entry stays fresh until that
                    // record's time.
                    long farthestFutureDate = System.currentTimeMillis();
                    for (Record record : hc.getRecords()) {
                        long mills = record.getDate().getTime();
                        if (farthestFutureDate < mills)
                            farthestFutureDate = mills;
                    }

                    // Update the cache
                    Cache.Entry eTmp = new Cache.Entry();
                    eTmp.data = r.data;
                    eTmp.ttl = farthestFutureDate;
                    eTmp.softTtl = farthestFutureDate;
                    // With no etag stored, later requests send only If-Modified-Since, built from
                    // serverDate.
                    eTmp.etag = null;
                    eTmp.serverDate = r.serverDate;
                    cacheManager.put(_url, eTmp);
                } catch (Exception e) {
                    Log.e("Syncer2", "failed to download horoscopes", e);
                }
            }
        }
        return null;
    }

    static final class DownloadResult {

        public final boolean success;

        public final boolean isNotModified;

        public final byte[] data;

        public final long serverDate;

        private DownloadResult(boolean s, long sd, boolean notModified, byte[] d) {
            success = s;
            serverDate = sd;
            isNotModified = notModified;
            data = d;
        }

    }

    /**
     * Synchronously Download the horoscopes from the given Url
     *
     * @param urlString URL of the horoscope service
     * @return the download result with the raw horoscope data
     */
    private static DownloadResult dowloadHoroscopes(String urlString, Cache.Entry cacheEntry) {
        HttpURLConnection con = null;
        ByteArrayOutputStream bos = null;
        InputStream is = null;
        boolean success = true;
        boolean isNotModified = false;
        byte[] data = null;
        long serverDate = 0;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            // Connecting and reading are each limited to 2500 ms; a timeout raises an IOException
            // and yields an unsuccessful result.
            con.setConnectTimeout(2500);
            con.setReadTimeout(2500);


            String cacheEtag = cacheEntry == null ? null : cacheEntry.etag;
            long cacheServerDate = cacheEntry == null ? 0 : cacheEntry.serverDate;
            // The conditional headers are sent only when the old entry has a positive server date
            // or a non-null etag, letting the server answer 304.
            if (cacheServerDate > 0) {
                con.setRequestProperty("If-Modified-Since", DateFormat.format(new Date(cacheServerDate)));
            }

            if (cacheEtag != null) {
                con.setRequestProperty("If-None-Match", cacheEtag);
            }

            con.connect();

            is = con.getInputStream();
            int responseCode = con.getResponseCode();
            // Any status other than 200 or 304 marks failure, and serverDate stays 0.
            if (responseCode != 304 && responseCode != 200) {
                success = false;
            } else {
                // A 304 carries no new body, so only the flag is set and data stays null.
                if (responseCode == 304) {
                    isNotModified = true;
                } else {

                    bos = new ByteArrayOutputStream();
                    IOUtils.copy(is, bos);
                }

                String serverDateString = con.getHeaderField("Date");
                String lastModified = con.getHeaderField("Last-Modified");
                // Last-Modified is preferred over Date; if neither parses, the current time is
                // used.
                Date serverDateDate = lastModified == null ? null : parseDate(lastModified);
                if (serverDateDate == null && serverDateString != null) {
                    serverDateDate = parseDate(serverDateString);
                }
                serverDate = serverDateDate == null ? System.currentTimeMillis() : serverDateDate.getTime();
            }
        } catch (MalformedURLException muex) {
            success = false;
            Log.e("Syncer2", "Malformed Url requested [" + urlString + "]", muex);
        } catch (IOException ioex) {
            success = false;
            Log.e("Syncer2", "Error occured while fetching [" + urlString + "]", ioex);
        } finally {
            // The stream and the connection are closed on every path, and errors from disconnect
            // are ignored.
            IOUtils.closeQuietly(is);
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                    // NO OP
                }
            }
        }
        // Data is filled only when a 200 body was copied.
        data = bos != null ? bos.toByteArray() : data;
        return new DownloadResult(success, serverDate, isNotModified, data);
    }

    /**
     * Returns null for unparseable text, so callers fall back to another header or the current
     * time.
     */
    private static Date parseDate(String dateString) {
        try {
            return DateFormat.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
}
