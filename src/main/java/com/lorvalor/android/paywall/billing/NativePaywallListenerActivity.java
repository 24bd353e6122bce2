/*
 * Purchase screen started with a SKU extra: it stores the SKU, buys it when online, and finishes
 * with RESULT_OK only if verifyDeviceSubscription then finds an active, verified cached
 * subscription. Errors and an offline device end in a toast and RESULT_CANCELED.
 */
package com.lorvalor.android.paywall.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;

/** Buys the SKU picked on the native paywall and reports RESULT_OK once the purchase is verified. */
public class NativePaywallListenerActivity extends AbstractBillingActivity {
    static final String EXTRA_SKU = "sku";

    public static Intent getPurchaseIntent(Context context, String sku) {
        return new Intent(context, NativePaywallListenerActivity.class).putExtra(EXTRA_SKU, sku);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sku = getIntent().getStringExtra(EXTRA_SKU);
        // Stored so getPurchaseSKU uses it; a missing extra leaves the SKU stored earlier in
        // place.
        if (sku != null) PaywallService.getBillingHelper().setSubscriptionSKU(sku);
        // Default result, so every exit except a verified purchase reports canceled.
        setResult(RESULT_CANCELED);
        // Needs the connector, so PaywallService.init must have run.
        if (PaywallService.getConnector().isOnline()) {
            startPurchaseFlow();
        } else {
            showErrorFragment(getString(com.lorvalor.android.paywall.R.string.pw_error_network));
        }
    }

    @Override
    void onSkipNowSelectedOnPaywall() {
        // Cancel closes the paywall for the app as well as this screen.
        PaywallService.getConnector().paywallClosed();
        finish();
    }

    @Override
    void showErrorFragment(String errorMessage) {
        // Uses the application context because this activity finishes right after showing the
        // toast.
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    void verifyDeviceSub() {
        PaywallResult result = PaywallService.getInstance().verifyDeviceSubscription(false);
        // The result depends on the cached subscription, not on the purchase status alone.
        setResult(result.isSuccess() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
