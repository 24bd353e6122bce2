/*
 * Implements PushManager for GCM. registerAsync starts a GcmRegistrationTask whose callback either
 * stores the new token and sends it to the backend, or logs the failure remotely. The registration
 * id is read back from preferences, so it reflects only what was last saved there.
 */
package com.lorvalor.rainbow.push;

import android.content.Context;
import android.util.Log;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.util.PrefUtils;

public class GooglePushManager extends PushManager {
    private final Context context;

    public GooglePushManager(Context context) {
        Log.d("PushHelper", "GooglePushManager");
        this.context = context;
    }

    @Override
    public void registerAsync() {
        GcmRegistrationTask googleRegistrationTask = new GcmRegistrationTask(context);
        googleRegistrationTask.setGcmRegistrationCallback(new RegistrationCallback());
        // Returns at once; the callback runs later on the main thread, after the token request
        // finishes.
        googleRegistrationTask.execute();
    }

    @Override
    public String getRegistrationId() {
        // Unlike the ADM manager, this does not ask the service; until a registration succeeds it
        // returns whatever PrefUtils holds.
        return PrefUtils.getPushRegistrationId(context);
    }

    private class RegistrationCallback implements GcmRegistrationTask.GcmRegistrationCallback {
        @Override
        public void onSuccess(String regID) {
            PrefUtils.setPushRegistrationId(context, regID);
            PushHelper.updateBackEnd(context, regID, PushHelper.PushUrl.CONTENT_UPDATE_AND_BREAKING_NEWS_REGISTRATION);
        }

        @Override
        public void onFail(String failMessage) {
            RemoteLog.e("message=\"Push registration failed\", registrationErrorMessage=\"" + failMessage + "\"", context, "push");
        }


    }
}
