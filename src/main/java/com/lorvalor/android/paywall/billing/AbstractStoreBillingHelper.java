/*
 * Shared base for the store billing helpers: keeps the set of valid subscription SKUs statically
 * and the chosen SKU in preferences, and leaves reading and clearing the cached subscription to
 * subclasses.
 */
package com.lorvalor.android.paywall.billing;

import android.content.SharedPreferences;

import com.lorvalor.android.paywall.newdata.model.Subscription;

import java.util.HashSet;
import java.util.Set;

/** SKU bookkeeping shared by the store billing helpers. */
public abstract class AbstractStoreBillingHelper {
    /**
     * Public and mutable; it is the only valid SKU while the valid set is empty, and the fallback
     * purchase SKU.
     */
    public static String SKU_SUBSCRIPTION = "monthly_all_access";
    private static final Set<String> validSubscriptionSKUs = new HashSet<>();
    static final String KEY_SKU = "pw_billing_sku";

    protected final SharedPreferences preferences;

    protected AbstractStoreBillingHelper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void setValidSubscriptionSKUs(Set<String> skus) {
        // Locked because the set is static and shared by every helper and thread.
        synchronized (validSubscriptionSKUs) {
            validSubscriptionSKUs.clear();
            if (skus != null) validSubscriptionSKUs.addAll(skus);
        }
    }

    public static boolean isValidSubscriptionSKU(String sku) {
        synchronized (validSubscriptionSKUs) {
            // Example: with an empty set only "monthly_all_access" passes; after setting
            // {"a","b"}, only "a" and "b" pass and the default no longer does. Null never passes.
            return sku != null && (validSubscriptionSKUs.isEmpty() ? sku.equals(SKU_SUBSCRIPTION) : validSubscriptionSKUs.contains(sku));
        }
    }

    public String getSubscriptionSKU() {
        // Null until setSubscriptionSKU has stored one.
        return preferences.getString(KEY_SKU, null);
    }

    public void setSubscriptionSKU(String sku) {
        preferences.edit().putString(KEY_SKU, sku).apply();
    }

    public abstract Subscription cachedSubscription();

    public abstract void cleanSubscription();
}
