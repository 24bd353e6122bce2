/*
 * Fetches the manifest JSON from a URL, parses it into a SuperJson and wraps it with the URL and
 * total bundle size in a SuperJsonMeta. The last-modified time of the response is stored in the
 * sync context's LmtStorage only after a non-empty manifest has been parsed. Any failure returns
 * null: a malformed URL, a non-200 response, an empty body, a missing section list, or an I/O or
 * parse error. Unusually large combined bundle sizes are reported remotely.
 */
package com.lorvalor.rainbow.sync2.strategy;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.DateTimeDeserializer;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.sync2.LmtStorage;
import com.lorvalor.rainbow.sync2.SuperJsonMeta;
import com.lorvalor.rainbow.sync2.Syncer2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public final class NetworkManifestGettingStrategy extends Syncer2.SyncerStrategy<SuperJsonMeta> {
    private final String urlString;

    public NetworkManifestGettingStrategy(String url){
        urlString = url;
    }

    @Override
    public SuperJsonMeta run(Syncer2 syncer){
        return runSync(syncer);
    }

    private SuperJsonMeta runSync(Syncer2 syncer) {
        LmtStorage lmtStorage = syncer.syncContext.getLmtStorage();

        HttpURLConnection urlConnection = null;
        SuperJsonMeta result = null;
        InputStreamReader reader = null;

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e("Syncer2", "Bad manifest url: " + urlString);
        }
        // A malformed URL is only logged, and null is returned before any connection is attempted.
        if (url == null) {
            return result;
        }
        lmtStorage.get(urlString);
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Both connect and read timeouts are 2.5 seconds, so a slow server produces an
            // IOException and a null result.
            urlConnection.setConnectTimeout(2500);
            urlConnection.setReadTimeout(2500);
            urlConnection.connect();
            // Any status other than 200 leaves result null without logging.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long lmt = urlConnection.getLastModified();
                reader = new InputStreamReader(urlConnection.getInputStream());
                final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTimeDeserializer(2, 2)).create();
                SuperJson data = gson.fromJson(reader, SuperJson.class);
                // Returning here still runs the finally block, which disconnects and closes the
                // reader.
                if (data == null || data.getSections() == null) {
                    Log.e("Syncer2", "Empty or incomplete SuperJson: " + urlString);
                    return null;
                }
                urlConnection.getContentLength();
                lmtStorage.put(urlString, lmt);
                if (Log.isLoggable("Syncer2", Log.DEBUG)) {
                    Log.d("Syncer2", "superJson downloaded: " + urlString);
                }
                double combinedSize = 0;
                StringBuilder bundleSize = new StringBuilder();
                for (Section entry : data.getSections()) {
                    bundleSize.append(" name:").append(entry.getName()).append(" , bundle size: ").append(entry.getBundle().getSize());
                    combinedSize += entry.getBundle().getSize();
                }
                // Sizes are treated as bytes. For example, a combined 2,097,152 gives 2.0 MB, and
                // anything above 1000 MB is sent to the remote log with a per-section size list.
                double combinedMB = combinedSize / (1024 * 1024);

                if (combinedMB > 1000) {
                    RemoteLog.e("Syncer2", "Large bundle combined size(mb) =" + combinedMB + bundleSize.toString(), RainbowApplication.getInstance().getApplicationContext(), "app_error");
                }

                // The combined size is rounded to a long for the metadata.
                result = new SuperJsonMeta(urlString, data, Math.round(combinedSize));
            }
        } catch (IOException e) {
            Log.e("Syncer2", "Can not download SuperJson: " + Log.getStackTraceString(e));
        } catch (JsonParseException e) {
            Log.e("Syncer2", "Can not parse SuperJson: " + Log.getStackTraceString(e));
        } catch (IncompatibleClassChangeError e) {
            Log.e("Syncer2", "Can not download SuperJson: " + Log.getStackTraceString(e));
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            IOUtils.closeQuietly(reader);
        }
        return result;
    }
}
