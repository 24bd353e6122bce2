/*
 * Holds the product and uuid strings for the paywall, writable through setters only.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

public class PaywallData {

    private String product;
    private String uuid;

    public void setProduct(String product) {
        this.product = product;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
