/*
 * Runs a Facebook login as soon as the activity is created and passes the outcome to the paywall
 * web view. onCreate stores the stateCode extra, initializes the SDK if needed, and registers a
 * callback on a new CallbackManager. Only then does it start the login, so the callback is in
 * place before any result arrives. The login result comes back through onActivityResult, which
 * must forward it to the callback manager for onSuccess, onCancel or onError to run. Success and
 * error both open PaywallWebviewContainerActivity with a FacebookLoginResult carrying stateCode;
 * cancel opens nothing, and each of the three paths finishes this activity.
 */
package com.lorvalor.rainbow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.lorvalor.android.paywall.newdata.webviewinfo.FacebookLoginResult;
import com.lorvalor.android.paywall.view.PaywallWebviewContainerActivity;
import com.lorvalor.rainbow.R;

import java.util.Arrays;

public class FacebookLoginActivity extends Activity {

    private static final String TAG = FacebookLoginActivity.class.getSimpleName();
    CallbackManager callbackManager;
    String stateCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Replaces the empty default; getStringExtra returns null when the caller sent no
        // stateCode extra, and that null is then set on the result in launchPaywallWebView.
        stateCode = intent.getStringExtra("stateCode");
        setContentView(R.layout.inbox_host_page);

        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(this);
        // Must exist before login starts, because onActivityResult forwards every result through
        // it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Access Token=" + loginResult.getAccessToken());
                        }

                        FacebookLoginResult facebookLoginResultData = new FacebookLoginResult();
                        facebookLoginResultData.setAccessToken(loginResult.getAccessToken().getToken());
                        facebookLoginResultData.setApplicationId(loginResult.getAccessToken().getApplicationId());
                        // Expiry becomes epoch milliseconds from Date.getTime, or 0 when the token
                        // carries no expiry date.
                        facebookLoginResultData.setExpiry(loginResult.getAccessToken().getExpires() != null ?
                                loginResult.getAccessToken().getExpires().getTime() : 0L);

                        launchPaywallWebView(facebookLoginResultData);


                        // Finishing after startActivity removes this activity from the back stack
                        // once the web view has been started.
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Facebook login cancelled");
                        }
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Facebook login Error");
                        }
                        // An empty result still opens the paywall web view
                        FacebookLoginResult facebookLoginResultData = new FacebookLoginResult();
                        launchPaywallWebView(facebookLoginResultData);

                        finish();
                    }
                });

        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("public_profile", "user_friends"));

    }

    /**
     * Mutates the passed result by stamping stateCode on it. It then sends the whole object, not
     * just the token string, under the accessToken extra with promptType fbLogin.
     */
    private void launchPaywallWebView(FacebookLoginResult facebookLoginResultData) {
        Intent launchPaywallWebviewIntent = new Intent(FacebookLoginActivity.this, PaywallWebviewContainerActivity.class);
        facebookLoginResultData.setStateCode(stateCode);
        launchPaywallWebviewIntent.putExtra("accessToken", facebookLoginResultData);
        launchPaywallWebviewIntent.putExtra("promptType", "fbLogin");
        startActivity(launchPaywallWebviewIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding none of the registered callbacks runs and the activity never
        // finishes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
