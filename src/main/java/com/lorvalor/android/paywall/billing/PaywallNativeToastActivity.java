/*
 * Shows a one-time toast whose text depends on the boolean extra, then finishes at once without
 * showing a layout.
 */
package com.lorvalor.android.paywall.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.lorvalor.android.paywall.R;

/** Tells a store subscriber that their subscription now gives full access, then closes. */
public class PaywallNativeToastActivity extends Activity {
    public static final String PARAM_IS_PRIME = "is_prime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as not prime.
        boolean prime = getIntent().getBooleanExtra(PARAM_IS_PRIME, false);
        Toast.makeText(getApplicationContext(), prime ? R.string.pw_native_toast_prime : R.string.pw_native_toast, Toast.LENGTH_LONG).show();
        finish();
    }
}
