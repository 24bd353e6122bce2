/*
 * Pairs a function label with a Resdata that the constructor creates, so getResdata on a new
 * instance returns a ready object.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

public class AllAppInfo {

    private String forFunction;

    public Resdata getResdata() {
        return resdata;
    }

    public void setForFunction(String forFunction) {
        this.forFunction = forFunction;
    }

    private Resdata resdata;

    public AllAppInfo() {
        resdata = new Resdata();
    }

}
