/*
 * Sign-in screen that passes the entered credentials to AuthHelper.signIn and finishes with
 * RESULT_OK only when a signed-in account then exists; otherwise it shows an error and stays open.
 */
package com.lorvalor.android.paywall.auth;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;

/** The sign-in screen; returns RESULT_OK once signed in. */
public class PaywallLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_login);
        // Set first so that cancel, back, or leaving any other way reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        EditText email = findViewById(R.id.pw_login_email);
        EditText password = findViewById(R.id.pw_login_password);
        TextView error = findViewById(R.id.pw_login_error);
        findViewById(R.id.pw_login_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.pw_login_submit).setOnClickListener(v -> {
            PaywallResult result = AuthHelper.getInstance(this).signIn(email.getText().toString(), password.getText().toString());
            // Both checks are needed: a successful result alone is not enough unless
            // WpPaywallHelper also holds a user. PaywallService.getInstance() is null before init.
            if (result.isSuccess() && PaywallService.getInstance().isWpUserLoggedIn()) {
                setResult(RESULT_OK);
                finish();
            } else {
                error.setText(R.string.pw_sign_in_failed);
            }
        });
    }
}
