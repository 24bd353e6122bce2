/*
 * Obtains a Firebase messaging token off the main thread and hands it to a PushListener. register
 * starts a RegisterFCM task; its background step creates a FirebaseApp if none exists, requests a
 * token for the sender id, and after an IOException falls back to the cached token. onPostExecute
 * then forwards only a non-empty token to onRegistered on the main thread.
 */
package com.evrerel.android.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Store;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class FcmRegistrar implements DeviceRegistrar {

    @Override
    public void register(Context context, PushListener listener, String senderId) {
        // Results arrive later through the listener, not as a return value.
        new RegisterFCM(listener).execute(senderId);
    }

    static final class RegisterFCM extends AsyncTask<String, Void, String> {

        /**
         * Held weakly so a pending task does not keep the listener alive; the task gives up with
         * an empty result when it has been cleared.
         */
        private WeakReference<PushListener> listenerRef;

        RegisterFCM(PushListener listener) {
            listenerRef = new WeakReference<>(listener);
        }



        @Override
        protected String doInBackground(String... params) {
            String appId = params[0];
            // A null id returns null, and onPostExecute ignores null and empty results alike.
            if (appId == null) return null;
            if(listenerRef==null || listenerRef.get() == null){
                Log.e("Push", "Cannot register to FCM, context missing");
                return "";
            }
            String senderId = appId;

            // Setup runs only when no FirebaseApp exists yet; on failure the listener gets
            // onRegistrationError, and the empty result keeps onRegistered from firing.
            if(FirebaseApp.getApps(listenerRef.get().getAppContext()).isEmpty()){
                try{
                    FirebaseOptions options;
                    FirebaseOptions.Builder builder =
                            new FirebaseOptions.Builder();
                    builder.applicationId = Preconditions.checkNotEmpty("com.evrerel.android.push",
                            "ApplicationId must be set.");
                    builder.gcmSenderId = senderId;
                    options = new FirebaseOptions(builder.applicationId, builder.apiKey,
                            builder.databaseUrl, builder.gaTrackingId, builder.gcmSenderId, builder.storageBucket, builder.projectId, null);
                    FirebaseApp.initializeApp(listenerRef.get().getAppContext(), options);
                }catch (Exception e){
                    Log.e("Push", "FCM Registration Error:" + e.getMessage());
                    if(listenerRef == null || listenerRef.get() == null){
                        Log.e("Push", "PushListener is null, cannot call listener.onRegistrationError");
                    } else {
                        listenerRef.get().onRegistrationError(e.getMessage());
                    }
                    return "";
                }
            }

            try {
                String token;
                // This call blocks on the network, so it belongs in doInBackground.
                token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                return token;
            } catch (IOException err) {
                err.printStackTrace();
            }

            // Fall back to the cached token, starting a sync if it needs refreshing
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            FirebaseInstanceId.checkRequiredFirebaseOptions(instance.app);
            Store.Token cachedToken = instance.getTokenWithoutTriggeringSync();
            // A stale cached token starts a background sync but is still returned now;
            // getTokenOrNull gives null when nothing is cached.
            if (instance.tokenNeedsRefresh(cachedToken)) {
                instance.startSync();
            }
            return Store.Token.getTokenOrNull(cachedToken);

        }

        @Override
        protected void onPostExecute(String registrationId) {
            super.onPostExecute(registrationId);
            if (registrationId == null || registrationId.isEmpty()) return;
            if(listenerRef == null || listenerRef.get() == null){
                Log.e("Push", "PushListener is null, cannot call listener.OnRegistered");
                return;
            }

            listenerRef.get().onRegistered(registrationId);
        }
    }
}
