/*
 * Registry of store product details keyed by SKU, with case-insensitive lookup. insertItem builds
 * an IAPSubItem and stores it under the lowercased SKU, and getItem lowercases its argument the
 * same way. Each IAPSubItem holds final fields only, including price text, currency and ISO 8601
 * duration strings for the subscription, free trial and introductory periods.
 */
package com.lorvalor.android.paywall.newdata.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds IAP information about each of the different products/SKUs. Use to retrieve
 * information about anything from name, to price, to subscription period.
 */
public class IAPSubItems {
    private final Map<String, IAPSubItem> iapSubItemsMap = new HashMap<>();

    public void insertItem(String sku, String title, String price, String currencyCode, String subscriptionPeriod,
                           String freeTrialPeriod, String introductoryPrice, String introductoryPeriod,
                           int introductoryPriceCycles) {
        // Only the key is lowercased; the stored item keeps the caller's casing in its sku field.
        // Inserting "Monthly" and then "monthly" replaces the first entry. A null sku throws from
        // toLowerCase.
        iapSubItemsMap.put(sku.toLowerCase(), new IAPSubItem(sku, title, price, currencyCode, subscriptionPeriod,
                freeTrialPeriod, introductoryPrice, introductoryPeriod, introductoryPriceCycles));
    }

    public IAPSubItem getItem(String sku) {
        // Returns null when no item was inserted for this SKU in any casing. For example, after
        // insertItem("Annual", ...), getItem("ANNUAL") finds it.
        return iapSubItemsMap.get(sku.toLowerCase());
    }

    /**
     * A single product/SKU. Should be treated as an immutable Map Entry.
     */
    public static class IAPSubItem {
        // ISO8601 Duration
        public static final String ONE_MONTH_8601 = "P4W2D";

        /**
         * Keeps the SKU exactly as passed to insertItem, not the lowercased map key.
         */
        public final String sku;
        public final String title;
        public final String price;
        public final String currencyCode;
        public final String subscriptionPeriod; //Duration
        public final String freeTrialPeriod; //Duration
        public final String introductoryPrice;
        public final String introductoryPeriod; //Duration
        public final int introductoryPriceCycles;

        public IAPSubItem(String sku, String title, String price, String currencyCode, String subscriptionPeriod,
                          String freeTrialPeriod, String introductoryPrice, String introductoryPeriod,
                          int introductoryPriceCycles) {
            this.sku = sku;
            this.title = title;
            this.price = price;
            this.currencyCode = currencyCode;
            this.subscriptionPeriod = subscriptionPeriod;
            this.freeTrialPeriod = freeTrialPeriod;
            this.introductoryPrice = introductoryPrice;
            this.introductoryPeriod = introductoryPeriod;
            this.introductoryPriceCycles = introductoryPriceCycles;
        }

        public String getTrialPeriod() {
            if (ONE_MONTH_8601.equals(freeTrialPeriod)) {
                return "1 month";
            }
            // TODO: Actually parse the length of time.
            return "1 month";
        }
    }
}
