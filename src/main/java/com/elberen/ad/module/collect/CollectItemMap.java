package com.elberen.ad.module.collect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link CollectItem} backed by a parameters map. The device id and the
 * creation timestamp are kept as entries of that map, which is serialized
 * under the name "dmap".
 */

public class CollectItemMap implements CollectItem  {

    public static final String KeyAndroidAdModuleTimestamp = "ad_mod_ts";
    public static final String KeyAndroidAdModuleDeviceId = "ad_mod_did";

    private String deviceId;

    @SerializedName("dmap")
    private Map<String, Object> map = new HashMap<String, Object>();

    /**
     * Each item is stamped with its creation time in milliseconds. A map passed to putAll that
     * uses the same key overwrites the stamp.
     */
    public CollectItemMap() {
        map.put(KeyAndroidAdModuleTimestamp, System.currentTimeMillis());
    }

    public void putAll(Map<String, Serializable> map) {
        this.map.putAll(map);
    }

    public void put(String key, Serializable value) {
        this.map.put(key, value);
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.put(KeyAndroidAdModuleDeviceId, deviceId);
    }

    @Override
    public String getDeviceId() {
        try {
            // Returns null when the entry is absent or is not a String, because the failed cast is
            // swallowed.
            return (String)this.map.get(this.KeyAndroidAdModuleDeviceId);
        } catch (Exception e) {}

        return null;
    }


}
