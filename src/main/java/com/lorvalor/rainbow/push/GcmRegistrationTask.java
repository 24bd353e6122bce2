/*
 * Fetches a GCM instance ID token off the main thread, using the sender id from resources. It
 * reports the outcome on the main thread to a callback: the token on success, otherwise an error
 * message. The callback must be set with setGcmRegistrationCallback before execute, because
 * onPostExecute calls it without a null check.
 */
package com.lorvalor.rainbow.push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.lorvalor.rainbow.R;

import java.io.IOException;

public class GcmRegistrationTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private String message = "";
    private GcmRegistrationCallback gcmRegistrationCallback;

    public GcmRegistrationTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        String registrationId = null;

        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            registrationId = instanceID.getToken(context.getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            // Only IOException is caught; the token stays null, which sends the result to onFail.
            message = e.toString();
        }
        return registrationId;
    }

    @Override
    protected void onPostExecute(String regId) {
        // A null token and an empty token both count as failure.
        if (!TextUtils.isEmpty(regId)) {
            gcmRegistrationCallback.onSuccess(regId);
        } else {
            // message holds the I/O error, or stays "" if none occurred.
            gcmRegistrationCallback.onFail(message);
        }
    }

    public void setGcmRegistrationCallback(GcmRegistrationCallback gcmRegistrationCallback) {
        this.gcmRegistrationCallback = gcmRegistrationCallback;
    }

    public interface GcmRegistrationCallback {

        public void onSuccess(String regID);

        public void onFail(String failMessage);
    }

}
