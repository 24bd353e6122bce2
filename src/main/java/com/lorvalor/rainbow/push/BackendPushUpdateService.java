/*
 * Sends backend registration and unregistration requests for a push token on the IntentService
 * worker thread, one intent at a time. Each intent carries the token, user data and two optional
 * URL lists. Each URL is a format pattern filled with the token and user data and requested with
 * HTTP GET, and each list stops at its first failure. The outcome is written to preferences:
 * whether push alerts are registered, the stored token, and whether breaking-news alerts remain
 * registered.
 */
package com.lorvalor.rainbow.push;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BackendPushUpdateService extends IntentService {

    private static final String TAG = BackendPushUpdateService.class.getSimpleName();

    public BackendPushUpdateService() {
        super("BackendConnectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Both flags start true, so a list that is empty or holds only empty URLs counts as
            // fully successful.
            boolean allResitrationsSuccess = true;
            boolean allUnresitrationsSuccess = true;
            String userData = intent.getStringExtra("extraUserData");
            String pushToken = intent.getStringExtra("extraPushToken");

            ArrayList<String> pushRegistrationUrls = intent.getStringArrayListExtra("extraPushRegistrationUrl");
            ArrayList<String> pushUnregistrationUrls = intent.getStringArrayListExtra("extraPushUnregistrationUrl");

            // A missing registration list leaves the stored registration state untouched; a list
            // that is present always rewrites it.
            if (pushRegistrationUrls != null) {
                for (String pushUrl : pushRegistrationUrls) {
                    if (TextUtils.isEmpty(pushUrl)) {
                        continue;
                    }
                    boolean isSuccess = upDateServer(pushUrl, pushToken, userData);
                    if (!isSuccess) {
                        allResitrationsSuccess = false;
                        // Stops at the first failed URL, so later registration URLs in the list
                        // are not attempted.
                        break;
                    }

                }
                PrefUtils.setRegisteredForPushAlerts(RainbowApplication.getInstance(), allResitrationsSuccess);
                // On success the intent's token is stored; after any failure an empty id is stored
                // instead.
                PrefUtils.setPushRegistrationId(RainbowApplication.getInstance(), allResitrationsSuccess ? pushToken : "");

            }
            if (pushUnregistrationUrls != null) {
                for (String pushUrl : pushUnregistrationUrls) {
                    if (TextUtils.isEmpty(pushUrl)) {
                        continue;
                    }
                    // Unregistration URLs are filled with the same token and user data, in the
                    // same order, as registration URLs.
                    boolean isSuccess = upDateServer(pushUrl, pushToken, userData);
                    if (!isSuccess) {
                        allUnresitrationsSuccess = false;
                        break;
                    }
                }
                // Stores the inverse of success: false only when every non-empty unregistration
                // URL succeeded, and true after any failure.
                PrefUtils.setRegisteredForBreakingNewsAlerts(RainbowApplication.getInstance(), !allUnresitrationsSuccess);

            }

        }
    }

    /**
     * Service Call to send backend call to PushUrl
     */
    private boolean upDateServer(final String updatePushURL, final String registrationId, String userData) {

        final RainbowApplication rainbowApplication = RainbowApplication.getInstance();
        boolean isSuccess = false;

        // Any empty input fails the call without sending a request, so an intent that lacks a
        // token or user data makes every non-empty URL fail.
        if (TextUtils.isEmpty(updatePushURL) || TextUtils.isEmpty(registrationId) || TextUtils.isEmpty(userData)) {
            return false;
        }
        // The URL is used as a format string: the first %s receives the token and the second the
        // user data. For example, ".../register/%s?u=%s" with token "abc" and user data "7"
        // becomes ".../register/abc?u=7".
        final String fullUpdatePushURL = String.format(updatePushURL, registrationId, userData);
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpGet = new HttpGet(fullUpdatePushURL);

        // The action name only labels the log line. It is taken from the path and defaults to
        // "contact"; "/unregister/" never matches the "/register/" test, because "un" precedes
        // "register/".
        String apiCallName = "contact";
        if (fullUpdatePushURL.contains("/register/")) {
            apiCallName = "register";
        } else if (fullUpdatePushURL.contains("/unregister/")) {
            apiCallName = "unregister";
        }

        final String logmsg = String.format("Attempting to %s registrationId=%s , Url=%s , UserData=%s",
                apiCallName,
                registrationId,
                fullUpdatePushURL,
                PrefUtils.getLoggingId(rainbowApplication));

        RemoteLog.d(logmsg, rainbowApplication, "push");
        try {
            final HttpResponse response = httpClient.execute(httpGet);
            // A response without a status line counts as status 0 and so as a failure. Only
            // exactly 200 succeeds, so other 2xx codes also count as failures.
            final int statusCode = (response.getStatusLine() == null) ? 0 : response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                RemoteLog.e("message=\"registration failed\", statusCode=" + statusCode + ", Url=" + fullUpdatePushURL, rainbowApplication, "push");
            } else {
                isSuccess = true;
            }
        } catch (final Exception e) {
            // Any exception from the request is logged and reported as a false result instead of
            // being thrown, so the loops in onHandleIntent treat it as an ordinary failure.
            RemoteLog.e("message=\"registrationFailed\", exceptionMessage=\"" + e.getMessage() + "\"", rainbowApplication, "push");
        } finally {
            // A new client is created for each call, and its connection manager is shut down on
            // every path so that its connections are released.
            httpClient.getConnectionManager().shutdown();
        }

        return isSuccess;
    }
}
