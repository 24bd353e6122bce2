/*
 * Holds two page status strings, a store error text and a sign-in mode, which have setters only.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

public class PageStatus {

    private String storeErrorStr;
    private String signInMode;

    public void setSignInMode(String signInMode) {
        this.signInMode = signInMode;
    }

    public void setStoreErrorStr(String storeErrorStr) {
        this.storeErrorStr = storeErrorStr;
    }

}
