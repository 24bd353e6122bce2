/*
 * Chooses the device's push service and tells the backend which push topics to register or drop.
 * Both public methods probe ADM first, by checking whether its class can be loaded, and ask Google
 * Play services only when ADM is absent, so a device offering both is treated as ADM.
 * getPushManager turns that choice into a manager instance. updateBackEnd combines the same
 * choice, a PushUrl selector and the user's breaking-news preference into lists of URLs from the
 * backend push config. It then starts BackendPushUpdateService with those lists, the registration
 * token and the logging id.
 */
package com.lorvalor.rainbow.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.PushConfig;
import com.lorvalor.rainbow.util.PrefUtils;

import java.util.ArrayList;

public class PushHelper {

    /**
     * Returns a push message manager instance based on which push service the device supports.
     * ADM is preferred over GCM.
     *
     * @param applicationContext application context
     * @return ADM or GCM push manager, or null if neither is available
     */
    public static PushManager getPushManager(Context applicationContext) {
        final Context context;
        // The managers get the process-wide context rather than whatever shorter-lived context the
        // caller passed in.
        context = applicationContext.getApplicationContext();
        PushManager pushManager;
        if (isAdmAvailable()) {
            pushManager = new AmazonPushManager(context);
        } else if (isGcmAvailable(context)) {
            pushManager = new GooglePushManager(context);
        } else {
            // Callers must handle null, which means neither service is usable on this device.
            pushManager = null;
        }
        return pushManager;
    }

    private static boolean isGcmAvailable(Context applicationContext) {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
        // Any status other than SUCCESS counts as unavailable, and nothing here tries to resolve
        // it.
        return statusCode == ConnectionResult.SUCCESS;
    }

    private static boolean isAdmAvailable() {
        boolean admAvailable = true;
        try {
            // Only class presence is tested; a ClassNotFoundException is the one failure caught,
            // so other linkage errors propagate to the caller.
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
            admAvailable = false;
        }
        return admAvailable;
    }

    /**
     * @param applicationContext application context
     * @param regId              registration id
     * @param pushUrl            selects which urls are passed to the {@link com.lorvalor.rainbow.push.BackendPushUpdateService}
     */
    public static void updateBackEnd(Context applicationContext, String regId, PushUrl pushUrl) {
        final Context context;
        context = applicationContext.getApplicationContext();
        final ArrayList<String> pushRegistrationUrlArr;
        final ArrayList<String> pushUnregistrationUrlArr;
        pushRegistrationUrlArr = new ArrayList<String>();
        pushUnregistrationUrlArr = new ArrayList<String>();

        final boolean isAdm;
        isAdm = isAdmAvailable();
        final boolean isGcm;
        // GCM is asked only when ADM is absent, which mirrors getPushManager, so the URLs chosen
        // match the service that issued regId.
        isGcm = isAdm ? false : isGcmAvailable(context);

        final boolean isBreakingNewsEnabledByUser = PrefUtils.isBreakingNewsEnabled(context);
        final PushConfig pushConfig;
        pushConfig = RainbowApplication.getInstance().getConfig().getBackendPushConfig();
        // When neither service is available, an empty string is added in place of a URL, so a
        // matched case never leaves its list empty.
        switch (pushUrl) {
            case CONTENT_UPDATE:
                pushRegistrationUrlArr.add(isAdm ? pushConfig.getAdmContentRegistrationUrl() : (isGcm ? pushConfig.getGcmContentRegistrationUrl() : ""));
                break;
            case CONTENT_UPDATE_UNREGISTRATION:
                pushUnregistrationUrlArr.add(isAdm ? pushConfig.getAdmContentUnregistrationUrl() : (isGcm ? pushConfig.getGcmContentUnregistrationUrl() : ""));
                break;
            case BREAKING_NEWS_REGISTRATION:
                // The preference gates registration only, and unregistration ignores it. Example:
                // CONTENT_UPDATE_AND_BREAKING_NEWS_REGISTRATION on ADM with breaking news off
                // gives registrations [ADM content URL, ""] and no unregistrations.
                pushRegistrationUrlArr.add(isBreakingNewsEnabledByUser ? (isAdm ? pushConfig.getAdmBreakingNewsRegistrationUrl() : (isGcm ? pushConfig.getGcmBreakingNewsRegistrationUrl() : "")) : "");
                break;
            case BREAKING_NEWS_UNREGISTRATION:
                pushUnregistrationUrlArr.add(isAdm ? pushConfig.getAdmBreakingNewsUnregistrationUrl() : (isGcm ? pushConfig.getGcmBreakingNewsUnregistrationUrl() : ""));
                break;
            case CONTENT_UPDATE_AND_BREAKING_NEWS_REGISTRATION:
                pushRegistrationUrlArr.add(isAdm ? pushConfig.getAdmContentRegistrationUrl() : (isGcm ? pushConfig.getGcmContentRegistrationUrl() : ""));
                pushRegistrationUrlArr.add(isBreakingNewsEnabledByUser ? (isAdm ? pushConfig.getAdmBreakingNewsRegistrationUrl() : (isGcm ? pushConfig.getGcmBreakingNewsRegistrationUrl() : "")) : "");
                break;
            // All five constants have cases; reaching here would send both lists empty.
            default:
                break;
        }

        // Both lists are always attached, even when empty, together with the token and logging id.
        Intent pushIntent = new Intent(context, BackendPushUpdateService.class);
        pushIntent.putStringArrayListExtra("extraPushRegistrationUrl", pushRegistrationUrlArr);
        pushIntent.putStringArrayListExtra("extraPushUnregistrationUrl", pushUnregistrationUrlArr);
        pushIntent.putExtra("extraUserData", PrefUtils.getLoggingId(context));
        pushIntent.putExtra("extraPushToken", regId);
        context.startService(pushIntent);
    }


    /**
     * Selects which config URLs updateBackEnd sends; only the registration variants consult the
     * breaking-news preference.
     */
    public static enum PushUrl {
        CONTENT_UPDATE, CONTENT_UPDATE_UNREGISTRATION, BREAKING_NEWS_REGISTRATION, BREAKING_NEWS_UNREGISTRATION
        ,
        CONTENT_UPDATE_AND_BREAKING_NEWS_REGISTRATION
    }
}
