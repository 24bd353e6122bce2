package com.elberen.ad.module.collect;

/** A page view sent to the page-view collector, stamped with its creation time. */
public class PageViewCollectItem implements CollectItem {

    private long timeStamp = System.currentTimeMillis();
    private String deviceId;

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }
}
