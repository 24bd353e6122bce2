/*
 * Describes the device and app for the paywall page as string fields set one by one; nothing reads
 * them back here.
 */
package com.lorvalor.android.paywall.newdata.webviewinfo;

import com.google.gson.annotations.SerializedName;

public class DeviceAppInfo {

    private String freeContentPerMonth;
    /**
     * Gson writes this field under the key _os_info_ rather than its Java name, and app_productid
     * below likewise.
     */
    @SerializedName("_os_info_")
    private String OsInfo;
    @SerializedName("app_productid")
    private String appProductid;
    private String freeContentCount;
    private String deviceid;
    private String appName;
    private String deviceEnc;
    private String deviceType;
    private String storeType;

    public void setAppProductid(String appProductid) {
        this.appProductid = appProductid;
    }

    /**
     * Takes no argument: both this and setDeviceType always write the fixed value android, so each
     * of those fields stays null until its setter is called.
     */
    public void setOsInfo() {
        this.OsInfo = "android";
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setFreeContentCount(String freeContentCount) {
        this.freeContentCount = freeContentCount;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public void setFreeContentPerMonth(String freeContentPerMonth) {
        this.freeContentPerMonth = freeContentPerMonth;
    }

    public void setDeviceType() {
        this.deviceType = "android";
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDeviceEnc(String deviceEnc) {
        this.deviceEnc = deviceEnc;
    }

}
