/*
 * An ad event record of the kind AdConstants registers with the ad-event collect URL, carrying
 * device and app details, the ad key and section, and the action. @SerializedName gives several
 * fields short names when Gson serializes them, such as scrsz for screenSize.
 */
package com.elberen.ad.module;

import com.google.gson.annotations.SerializedName;
import com.elberen.ad.module.collect.CollectItem;

public class AdRequest implements CollectItem
{

    /**
     * Set in epoch milliseconds when the object is constructed; there is no setter.
     */
    private long timeStamp = System.currentTimeMillis();

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private String deviceId;
    public String platform;
    public String deviceType;
    public String appName;
    public String osVersion;
    public String section;
    public String key;
    @SerializedName("scrsz")
    public String screenSize;


    /**
     * The only way to set action and actionString, which keeps the two consistent; a null action
     * throws NullPointerException when its string is read.
     */
    public final void setAction(Action action) {
        this.action = action;
        this.actionString = action.actionString;
    }

    private String actionString;
    private Action action;

    @SerializedName("vtype")
    public String viewType;

    @SerializedName("ori")
    public String orientation;

    @SerializedName("fq")
    public Integer frequency;


    /**
     * Each constant carries the lowercase string stored in actionString, for example navaway for
     * NAV_AWAY.
     */
    public enum Action {
        VIEW("view"),
        CLICK("click"),
        NAV_AWAY("navaway"),
        FULL_SCREEN_SCROLL_PERCENT("fullscr_scroll_perc"),
        FULL_SCREEN_SCROLL_COMPLETE_PERCENT("fullscr_scroll_comp_perc");

        final String actionString;

        Action(String action) {
            this.actionString = action;
        }
    }


    @Override
    public String toString() {
        return "AdRequest{" +
                "timeStamp=" + timeStamp +
                ", key='" + key + '\'' +
                ", action=" + action +
                ", actionString='" + actionString + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", platform='" + platform + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", appName='" + appName + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", section='" + section + '\'' +
                '}';
    }

}
