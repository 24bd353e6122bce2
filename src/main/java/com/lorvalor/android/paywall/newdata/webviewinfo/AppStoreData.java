/*
 * Holds app store purchase details as plain strings, filled one field at a time through setters.
 * There are no getters, so the values can only be read by code that reaches the fields directly,
 * such as Gson, which by default names each JSON key after the Java field because none here
 * carries @SerializedName.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

public class AppStoreData {

    private String sku;
    private String storeEnv;
    private String userId;
    private String appName;
    private String receiptNumber;
    private String receiptInfo;
    private String storeIdEnc;
    private String provisional;
    /**
     * Dates are kept as strings, so no format is checked or converted here; whatever text the
     * caller passes is stored as is, null included.
     */
    private String transactionDate;
    private String storeId;
    private String subscriptionEndDate;
    private String subscriptionStartDate;

    public void setSubscriptionStartDate(String subscriptionStartDate) {
        this.subscriptionStartDate = subscriptionStartDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setStoreEnv(String storeEnv) {
        this.storeEnv = storeEnv;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setStoreIdEnc(String storeIdEnc) {
        this.storeIdEnc = storeIdEnc;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setReceiptInfo(String receiptInfo) {
        this.receiptInfo = receiptInfo;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setSubscriptionEndDate(String subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public void setProvisional(String provisional) {
        this.provisional = provisional;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

}
