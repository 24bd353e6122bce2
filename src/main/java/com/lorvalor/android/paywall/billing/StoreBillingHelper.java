package com.lorvalor.android.paywall.billing;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorvalor.android.paywall.newdata.model.Subscription;

/**
 * Billing through the device's store. No store billing client is part of this build, so every
 * purchase answers unpaid (RESULT_ERROR) and only receipts stored earlier are ever cached.
 */
public class StoreBillingHelper extends AbstractStoreBillingHelper {
    static final String KEY_SUBSCRIPTION = "pw_billing_subscription";

    public enum PurchaseResultStatus {
        RESULT_OK, RESULT_CANCELED, RESULT_ERROR, RESULT_ALREADY_OWNED
    }

    public interface PurchaseListener {
        void onPurchaseResult(PurchaseResultStatus status, Subscription subscription);
    }

    public StoreBillingHelper(SharedPreferences preferences) {
        super(preferences);
    }

    /** The stored subscription, if it is for a valid SKU; null otherwise. */
    @Override
    public Subscription cachedSubscription() {
        String json = preferences.getString(KEY_SUBSCRIPTION, null);
        if (json == null) return null;
        Subscription subscription = new Gson().fromJson(json, Subscription.class);
        return subscription != null && isValidSubscriptionSKU(subscription.getStoreSKU()) ? subscription : null;
    }

    @Override
    public void cleanSubscription() {
        preferences.edit().remove(KEY_SUBSCRIPTION).apply();
    }

    /** Starts a store purchase of the SKU; without a store client the answer is unpaid. */
    public void purchase(Activity activity, String sku, PurchaseListener listener) {
        setSubscriptionSKU(sku);
        listener.onPurchaseResult(PurchaseResultStatus.RESULT_ERROR, null);
    }
}
