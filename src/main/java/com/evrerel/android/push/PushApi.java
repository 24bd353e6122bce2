/*
 * Subscribes a push token to the topics listed in a PushConfigStub by calling the push service
 * over HTTP, and keeps each topic's last request type and status in default SharedPreferences.
 * subscribeToAllTopics picks register or unregister per topic, asks shouldRetryTopicRegistration
 * whether the stored outcome already matches, builds the URL with topicUrl and starts a
 * RegisterTopic or UnRegisterTopic task. Each task reads the JSON status field of the response and
 * records it with putTopicRegistrationResult, which later calls consult. A PushApi must be built
 * before topicUrl is used, since the constructor sets the shared device type.
 */
package com.evrerel.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lorvalor.rainbow.util.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PushApi {

    public static final String TAG = "com.evrerel.android.push.PushApi";

    /**
     * Shared by all instances: each constructor overwrites it, and topicUrl reads whatever the
     * latest one set.
     */
    static String DEVICE_TYPE;

    PushListener listener;
    Context context;

    public PushApi(Context context, PushListener listener) {
        this.context = context;
        this.listener = listener;
        Resources res = context.getResources();
        // Counts as a tablet when the screen size class is above normal, that is large or xlarge;
        // a null Resources yields Phone.
        boolean isTablet = (res != null) && ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL);
        if (isTablet) {
            DEVICE_TYPE = "Tablet";
        } else DEVICE_TYPE = "Phone";
    }


    /**
     * Registers the token for each topic of the config; optional topics are unregistered instead
     * when optional alerts are off. A topic whose stored outcome already matches is skipped.
     */
    public void subscribeToAllTopics(PushConfigStub config, String token, boolean optionalTopicsEnabled) {
        if (config == null || config.availableSubscriptionTopics == null || TextUtils.isEmpty(token)) return;
        for (SubscriptionTopic topic : config.availableSubscriptionTopics) {
            // Mandatory topics are always registered; optional ones are registered only when
            // optional alerts are on. Example: isOptional true with optionalTopicsEnabled false
            // gives an Unregister request.
            boolean register = !topic.isOptional || optionalTopicsEnabled;
            if (!shouldRetryTopicRegistration(register ? "Register" : "Unregister", topic.key, context)) continue;
            String url = topicUrl(config, topic, token, register);
            // Requests run as separate background tasks; this method returns before any finishes,
            // so stored outcomes are updated later.
            if (register) new RegisterTopic(context, listener).execute(url, topic.key);
            else new UnRegisterTopic(context, listener).execute(url, topic.key);
        }
    }

    /** The push service URL {serviceUrl}/register (or /unregister) for one topic and token. */
    static String topicUrl(PushConfigStub config, SubscriptionTopic topic, String token, boolean register) {
        // The query carries token, topic as the topic's appTopicName, and deviceType, then app and
        // userData when present. Example: with googleConfig appName news and appType tv, the app
        // parameter is news_tv.
        Uri.Builder builder = Uri.parse(config.serviceUrl).buildUpon().appendPath(register ? "register" : "unregister")
                .appendQueryParameter("token", token).appendQueryParameter("topic", topic.appTopicName)
                .appendQueryParameter("deviceType", DEVICE_TYPE);
        if (config.googleConfig != null) builder.appendQueryParameter("app", config.googleConfig.generateAppParam(""));
        if (!TextUtils.isEmpty(config.userData)) builder.appendQueryParameter("userData", config.userData);
        return builder.build().toString();
    }

    public static void putTopicRegistrationResult(String key, String registrationType, String result, Context context) {
        // A null or empty status is stored as Failed, so shouldRetryTopicRegistration will try the
        // topic again on the next call.
        result = TextUtils.isEmpty(result) ? "Failed" : result;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("pref.topic_registration_type." + key, registrationType);
        editor.putString("pref.topic_registration_status." + key, result);
        editor.apply();

    }

    static boolean shouldRetryTopicRegistration(String registrationType, String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A topic never attempted reads as the empty type, which matches neither Register nor
        // Unregister and so always leads to a retry.
        String cachedRegistrationType = prefs.getString("pref.topic_registration_type." + key, "");
        if (!cachedRegistrationType.equalsIgnoreCase(registrationType)) //Retry in case there is a switch from Register-> Unregister or viceversa
        {
            return true;
        }
        // Example: a stored Register with status Registered skips a new Register request, while a
        // stored Unregister with status Registered is retried, since only Success counts there.
        String lastRegistrationStatus = prefs.getString("pref.topic_registration_status." + key, "");
        boolean retry;

        if ("Register".equals(registrationType)) {//Both Success and Registered count as a completed registration
            retry = !"Success".equals(lastRegistrationStatus) && !"Registered".equals(lastRegistrationStatus);
        } else {//Unregistration only counts as done on Success
            retry = !"Success".equals(lastRegistrationStatus);
        }
        return retry;
    }

    /**
     * Returns the last requested type, Register or Unregister, or an empty string when the topic
     * was never attempted; it says nothing about whether that request succeeded.
     */
    public static String getRegistrationType(String key, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pref.topic_registration_type." + key, "");

    }



    /**
     * Sends one register request; params are the URL and the topic key, in that order.
     */
    static final class RegisterTopic extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> contextRef;
        private PushListener listener;

        RegisterTopic(Context context, PushListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(String... params) {
            String registrationURL = params[0];
            String key = params[1];
            String result = null;
            HttpURLConnection urlConnection = null;
            try {
                Log.d("Push", "Push topic registration URL=" + registrationURL);
                URL url = new URL(registrationURL);
                urlConnection = (HttpURLConnection) url.openConnection();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                String content = Utils.inputStreamToString(in);

                Log.d("Push", "Push topic Registration Successful: " + content);
                JSONObject jsonObject = new JSONObject(content);
                // optString yields an empty string when status is absent, which is then stored as
                // Failed; an exception leaves result null, with the same outcome.
                result = jsonObject.optString("status");
            } catch (Exception ex) {
                Log.e("Push", "Push topic registration failed for " + registrationURL + "\n" + ex.getMessage());
                if (listener != null) {
                    listener.logError("Push topic registration failed for " + registrationURL + "\n" + ex.getMessage());
                }
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            // The context is held weakly; if it has been collected nothing is stored, so the
            // previous record stays and decides the next attempt.
            if (contextRef != null && contextRef.get() != null)
                putTopicRegistrationResult(key, "Register", result, contextRef.get());
            return null;
        }
    }

    /**
     * Mirrors RegisterTopic for unregister requests and records the outcome under the Unregister
     * type.
     */
    static final class UnRegisterTopic extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> contextRef;
        private PushListener listener;

        UnRegisterTopic(Context context, PushListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(String... params) {
            String unregistrationURL = params[0];
            String key = params[1];
            String content;
            String result = null;
            HttpURLConnection urlConnection = null;
            try {
                Log.d(TAG, "Push topic unregistration URL=" + unregistrationURL);
                URL url = new URL(unregistrationURL);
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                content = Utils.inputStreamToString(in);
                Log.d("Push", "Push topic unregistration Successful: " + content);
                JSONObject jsonObject = new JSONObject(content);
                result = jsonObject.optString("status");
            } catch (Exception ex) {
                Log.e("Push", "Push topic unregistration failed for " + unregistrationURL + "\n" + ex.getMessage());
                if (listener != null) {
                    listener.logError("Push topic unregistration for " + unregistrationURL + "\n" + ex.getMessage());
                }
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            if (contextRef != null && contextRef.get() != null)
                putTopicRegistrationResult(key, "Unregister", result, contextRef.get());
            return null;
        }
    }
}
