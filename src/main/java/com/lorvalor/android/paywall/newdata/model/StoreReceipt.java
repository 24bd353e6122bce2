/*
 * Holds one store purchase receipt and reports whether its expiration time has passed.
 */
package com.lorvalor.android.paywall.newdata.model;

import java.util.Date;

public class StoreReceipt {

    public final String receiptId;
    public final String sku;
    public final Long transactionDate;
    public final Long expirationDate;
    public String token;

    public StoreReceipt(String receiptId, String sku, Long transactionDate, Long expirationDate){

        this.receiptId = receiptId;
        this.sku = sku;
        this.transactionDate = transactionDate;
        this.expirationDate = expirationDate;
    }

    /**
     * A null expiration never counts as expired; otherwise it compares against current epoch
     * milliseconds, and an equal time is not yet expired.
     */
    public boolean isExpired(){
        long currentTime = new Date().getTime();
        return expirationDate!=null && currentTime > expirationDate;
    }
}
