/*
 * Item that can be collected and carries a device id.
 */
package com.elberen.ad.module.collect;

import java.io.Serializable;

public interface CollectItem extends Serializable {

    public void setDeviceId(String deviceIdValue);

    public String getDeviceId();

}
