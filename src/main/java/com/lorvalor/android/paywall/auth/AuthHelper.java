package com.lorvalor.android.paywall.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;

/**
 * The sign-in session (OAuth token). The account server is not reachable from this build, so
 * every sign-in is refused and no token is ever stored.
 */
public final class AuthHelper {
    static final String KEY_TOKEN_RESPONSE = "pw_token_response";
    static final String KEY_ACCESS_TOKEN = "pw_access_token";
    private static AuthHelper instance;
    private final SharedPreferences prefs;

    private AuthHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PaywallService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AuthHelper getInstance(Context context) {
        if (instance == null) instance = new AuthHelper(context);
        return instance;
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public String getTokenResponseJson() {
        return prefs.getString(KEY_TOKEN_RESPONSE, null);
    }

    /** Asks the account server to sign in; the server refuses. */
    public PaywallResult signIn(String email, String password) {
        if (PaywallService.getConnector() != null) PaywallService.getConnector().onLoginComplete(email, false);
        return new PaywallResult(false, "Sign-in is not available");
    }

    public void clearSession() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_TOKEN_RESPONSE).apply();
    }

    /** A sign-in link from e-mail: its code must be exchanged with the account server, which refuses. */
    public static void handleMagicLinkAuth(Activity activity, Uri data) {
        PaywallResult result = getInstance(activity).signIn(data == null ? null : data.getQueryParameter("email"), null);
        if (!result.isSuccess()) {
            Toast.makeText(activity, R.string.pw_sign_in_failed, Toast.LENGTH_LONG).show();
        }
    }
}
