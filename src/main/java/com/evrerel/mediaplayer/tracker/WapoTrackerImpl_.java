/*
 * Lazily creates the single tracker and initialises it once. It records the application context,
 * builds the shared base URI with app, device and locale parameters, then obtains the connectivity
 * manager and a single-thread executor. Every logging task later copies that URI and runs on that
 * one thread, so events are sent one at a time in submission order.
 */
package com.evrerel.mediaplayer.tracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.evrerel.mediaplayer.R;
import com.evrerel.mediaplayer.util.Logger;

import java.util.concurrent.Executors;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WapoTrackerImpl_ extends WapoTrackerImpl {
    private Context context_;

    private WapoTrackerImpl_(Context context) {
        context_ = context;
    }

    public static WapoTrackerImpl_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new WapoTrackerImpl_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Set first because getApplicationVersion reads the context field.
        context = context_;
        try {
            final String appVersion = getApplicationVersion();
            // For example, the locale en_US becomes en-US.
            final String language = context.getResources().getConfiguration().locale.toString().replace('_', '-');
            final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            splunkBaseUrl = context.getString(R.string.mp_splunk_event_tracking_url);

            // Built once and stored statically. The language falls back to en_US, keeping its
            // underscore, only when the converted locale is empty.
            splunkUriBuilder = Uri.parse(splunkBaseUrl
                    .toString())
                    .buildUpon()
                    .appendQueryParameter("appVersion", appVersion)
                    .appendQueryParameter("deviceId", deviceId)
                    .appendQueryParameter("app", "posttv-media-player")
                    .appendQueryParameter("pkg", context.getApplicationContext().getPackageName())
                    .appendQueryParameter("os", Build.VERSION.RELEASE)
                    .appendQueryParameter("brand", Build.BRAND)
                    .appendQueryParameter("model", Build.MODEL)
                    .appendQueryParameter("language", !isSet(language) ? "en_US" : language);
        } catch (Exception e) {
            // A failure here leaves the static base URI unset or unchanged, but the manager and
            // executor below are still created.
            Logger.e(e, "exception");
        }

        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        executorService = Executors.newSingleThreadExecutor();
    }

    private static WapoTrackerImpl_ instance_ = null;
}
