/*
 * Base screen for store purchases that picks the SKU, starts the purchase through the billing
 * helper and maps the purchase status onto three hooks the subclass implements. Success tracks the
 * purchase and calls verifyDeviceSub, cancel calls onSkipNowSelectedOnPaywall, and every other
 * status calls showErrorFragment.
 */
package com.lorvalor.android.paywall.billing;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;

/** Runs the store purchase flow for the paywall's subscribe screens. */
public abstract class AbstractBillingActivity extends AppCompatActivity {

    abstract void onSkipNowSelectedOnPaywall();

    abstract void showErrorFragment(String errorMessage);

    abstract void verifyDeviceSub();

    protected String getPurchaseSKU() {
        // The stored SKU comes from the last purchase attempt or from the native paywall's pick;
        // with none stored, the default subscription SKU is used.
        String sku = PaywallService.getBillingHelper().getSubscriptionSKU();
        return sku != null ? sku : AbstractStoreBillingHelper.SKU_SUBSCRIPTION;
    }

    public void startPurchaseFlow() {
        final String sku = getPurchaseSKU();
        PaywallService.getOmniture().trackBuyWithStore(sku);
        // The billing helper stores this SKU before answering. RESULT_ALREADY_OWNED and
        // RESULT_ERROR both reach the error branch.
        PaywallService.getBillingHelper().purchase(this, sku, (status, subscription) -> {
            PaywallService.getConnector().logPurchaseEvent(status, sku);
            if (status == StoreBillingHelper.PurchaseResultStatus.RESULT_OK) {
                onPurchaseComplete();
            } else if (status == StoreBillingHelper.PurchaseResultStatus.RESULT_CANCELED) {
                onSkipNowSelectedOnPaywall();
            } else {
                showErrorFragment(getString(R.string.pw_purchase_error));
            }
        });
    }

    /**
     * The subclass's verifyDeviceSub decides the screen's final result.
     */
    protected void onPurchaseComplete() {
        PaywallService.getOmniture().trackPurchaseComplete(getPurchaseSKU());
        verifyDeviceSub();
    }
}
