package com.lorvalor.rainbow.activities;

import android.app.Activity;
import android.os.Bundle;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;

/**
 * Amazon free-trial sign-up: fetches the store (LWA) profile and verifies the free-trial
 * subscription; RESULT_OK only when the verification succeeds. No store sign-in service is part of
 * this build, so the verification answers unverified.
 */
public class AmazonFTFetchLWAVerifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PaywallResult result = PaywallService.getInstance() == null ? null : PaywallService.verifyFreeTrialSubscriptionImpl(true, true);
        if (result != null) PaywallService.setFreeTrialSubscriptionVerified(result);
        setResult(result != null && result.isSuccess() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
