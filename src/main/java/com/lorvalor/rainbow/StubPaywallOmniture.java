/*
 * Implements the paywall analytics hooks by forwarding purchase steps to Measurement and the
 * tracking helper, and keeps a meter value that other code can set and read. On a completed
 * purchase, revenue attributes come from the stored IAP item that matches the billing helper's
 * SKU.
 */
package com.lorvalor.rainbow;

import com.lorvalor.android.paywall.PaywallOmniture;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.IAPSubItems;
import com.lorvalor.rainbow.support.ExteriorTrackingLibHelper;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.util.HashMap;
import java.util.Map;

public final class StubPaywallOmniture implements PaywallOmniture {
    public StubPaywallOmniture() {
    }

    public final void trackBuyWithStore(String propValue) {

        // Both calls send fixed argument values; propValue is not passed on.
        Measurement.trackCreatePayment("", "1:00", null, "");
        Measurement.trackAddToCart("", "1:00", null, "");
    }


    /**
     * Called when the user has successfully purchased a subscription.
     */
    public final void trackPurchaseComplete(String purchaseData) {
        Measurement.trackPaymentConfirmed("", "1:00", "", "");
        Measurement.trackPurchase("", "1:00", "", "");

        //IN App Subscription Revenue
        String sku = PaywallService.getBillingHelper().getSubscriptionSKU();
        // The revenue event is sent only when the stored IAP items contain the current
        // subscription SKU.
        IAPSubItems.IAPSubItem item = PaywallService.getConnector().getIAPSubItems().getItem(sku);

        if (item != null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("PAYWALL_PURCHASE_REVENUE", item.price);
            attributes.put("PAYWALL_PURCHASE_CURRENCY", item.currencyCode);
            attributes.put("PAYWALL_PURCHASE_CONTENT", item.title);
            attributes.put("PAYWALL_PURCHASE_CONTENT_ID", item.sku);

            ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(), "PAYWALL_PURCHASE", attributes);
        }
    }

    /**
     * Starts as "1" and is replaced by setMeterValue, for example with "subscribed" by the
     * connector.
     */
    String meterValue = "1";
    final String FREE_TRIAL = "free_trial";

    public final void setMeterValue(String subStatus) {
        meterValue = subStatus;
    }

    public final String getMeterValue() {

        if (Utils.IS_AMAZON_BUILD) {
            // On Amazon builds, a non-premium user whose trial has not expired gets meterValue set
            // to free_trial, and it stays set in the field afterwards.
            if (!RainbowApplication.getInstance().getPaywallConnector().isPremiumUser()) {
                if (!RainbowApplication.getInstance().getPaywallConnector().expiredFreeTrial()) {
                    meterValue = FREE_TRIAL;
                }
            }
        }

        return meterValue;
    }
}
