package com.lorvalor.android.paywall.view;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.newdata.webviewinfo.FacebookLoginResult;

/**
 * Hands a sign-in result (e.g. Facebook's access token, extras "accessToken" and "promptType") to
 * the account server's web pages. The account server is not reachable, so the sign-in is refused.
 */
public class PaywallWebviewContainerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookLoginResult login = (FacebookLoginResult) getIntent().getSerializableExtra("accessToken");
        if (PaywallService.getConnector() != null) {
            PaywallService.getConnector().onLoginComplete(null, false);
            PaywallService.getConnector().logW("PaywallWebviewContainerActivity", "sign-in refused, prompt " + getIntent().getStringExtra("promptType") + (login == null ? ", no token" : ""));
        }
        Toast.makeText(getApplicationContext(), R.string.pw_sign_in_failed, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
