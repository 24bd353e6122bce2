/*
 * Groups the cookie list and the four info objects that make up the response data. The constructor
 * creates each one, so every getter on a new instance returns a usable object.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Resdata {

    @SerializedName("cookies")
    private List<Object> cookies;

    @SerializedName("app_store_data")
    private AppStoreData appStoreData;

    public PageStatus getPageStatus() {
        return pageStatus;
    }

    public void setCookies(List<Object> cookies) {
        this.cookies = cookies;
    }

    public AppStoreData getAppStoreData() {
        return appStoreData;
    }

    public PaywallData getPaywallData() {
        return paywallData;
    }

    public DeviceAppInfo getDeviceAppInfo() {
        return deviceAppInfo;
    }

    private PageStatus pageStatus;

    @SerializedName("paywall_data")
    private PaywallData paywallData;

    @SerializedName("device_app_info")
    private DeviceAppInfo deviceAppInfo;

    public Resdata() {
        pageStatus = new PageStatus();
        cookies = new ArrayList<Object>();
        appStoreData = new AppStoreData();
        paywallData = new PaywallData();
        deviceAppInfo = new DeviceAppInfo();
    }

}
