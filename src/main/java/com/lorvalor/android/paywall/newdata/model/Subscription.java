/*
 * Mutable holder for one store receipt: its dates as boxed Long values, its receipt and store
 * identifiers, SKU, state strings and flags for validity, sync, verification and upgrade. Only
 * isActive computes anything: it joins the validity flag with the expiration date checked against
 * the current clock. All other members just store and return what was set.
 */
package com.lorvalor.android.paywall.newdata.model;

/** A store subscription (receipt) as the paywall keeps it. */
public class Subscription {
    /**
     * isActive compares this with System.currentTimeMillis, so it must be in epoch milliseconds;
     * null means no expiry.
     */
    private Long expirationDate;
    private String receiptInfo;
    private String receiptNumber;
    private Long startDate;
    private Long transactionDate;
    private String storeSKU;
    private String storeUID;
    /**
     * Defaults to false, and isActive returns false whenever this is false, whatever the date.
     */
    private boolean validity;
    private boolean synced;
    private boolean verified;
    private String subState;
    private String existingSubType;
    private boolean upgrade;

    public Long getExpirationDate() { return expirationDate; }
    public void setExpirationDate(Long expirationDate) { this.expirationDate = expirationDate; }
    public String getReceiptInfo() { return receiptInfo; }
    public void setReceiptInfo(String receiptInfo) { this.receiptInfo = receiptInfo; }
    public String getReceiptNumber() { return receiptNumber; }
    public void setReceiptNumber(String receiptNumber) { this.receiptNumber = receiptNumber; }
    public Long getStartDate() { return startDate; }
    public void setStartDate(Long startDate) { this.startDate = startDate; }
    public Long getTransactionDate() { return transactionDate; }
    public void setTransactionDate(Long transactionDate) { this.transactionDate = transactionDate; }
    public String getStoreSKU() { return storeSKU; }
    public void setStoreSKU(String storeSKU) { this.storeSKU = storeSKU; }
    public String getStoreUID() { return storeUID; }
    public void setStoreUID(String storeUID) { this.storeUID = storeUID; }
    public boolean getValidity() { return validity; }
    public void setValidity(boolean validity) { this.validity = validity; }
    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
    public boolean isVerified() { return verified; }
    public void setVerified(boolean verified) { this.verified = verified; }
    public String getSubState() { return subState; }
    public void setSubState(String subState) { this.subState = subState; }
    public String getExistingSubType() { return existingSubType; }
    public void setExistingSubType(String existingSubType) { this.existingSubType = existingSubType; }
    public boolean isUpgrade() { return upgrade; }
    public void setUpgrade(boolean upgrade) { this.upgrade = upgrade; }

    /** Valid and not past its expiration date (no date: not expired). */
    public boolean isActive() {
        // The null check runs before unboxing, so a null date cannot throw. With validity true, an
        // expiration 1000 ms ahead gives true, but an expiration equal to now gives false because
        // the comparison is strict.
        return validity && (expirationDate == null || expirationDate > System.currentTimeMillis());
    }
}
