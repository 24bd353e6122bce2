// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid). No push server stands behind it:
// tokens are issued locally per sender and scope, and kept in the app's preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final long TOKEN_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    private static FirebaseInstanceId instance;
    public final FirebaseApp app;
    private final SharedPreferences prefs;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
        prefs = app.getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseInstanceId(app);
        return instance;
    }

    public static void checkRequiredFirebaseOptions(FirebaseApp app) {
        if (app.getOptions() == null || app.getOptions().gcmSenderId == null)
            throw new IllegalArgumentException("Please set your sender id.");
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || scope == null) throw new IOException("INVALID_PARAMETERS");
        String key = "|T|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            // The newest token issued for any sender and scope becomes the default one, unlike the
            // library, whose default token belongs to the app's own sender.
            prefs.edit().putString(key, token).putLong(key + "|ts", System.currentTimeMillis())
                    .putString("|T|default", token).putLong("|T|default|ts", System.currentTimeMillis()).apply();
        }
        return token;
    }

    public Store.Token getTokenWithoutTriggeringSync() {
        String token = prefs.getString("|T|default", null);
        return token == null ? null : new Store.Token(token, prefs.getLong("|T|default|ts", 0));
    }

    public boolean tokenNeedsRefresh(Store.Token token) {
        return token == null || System.currentTimeMillis() - token.timestamp > TOKEN_TTL_MS;
    }

    /**
     * Unlike the library, no token is fetched in the background. The default token is only
     * cleared, so getTokenWithoutTriggeringSync gives null until getToken issues a new one.
     */
    public void startSync() {
        prefs.edit().remove("|T|default").remove("|T|default|ts").apply();
    }
}
