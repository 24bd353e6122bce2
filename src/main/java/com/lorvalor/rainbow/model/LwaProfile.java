package com.lorvalor.rainbow.model;

import com.lorvalor.android.paywall.newdata.model.DeviceProfile;

import java.util.HashMap;
import java.util.Map;

/** The Login-with-Amazon profile of the device's user. */
public class LwaProfile implements DeviceProfile {
    public String lwaId;
    public String userName;

    @Override
    public Map<String, String> profileToMap() {
        Map<String, String> map = new HashMap<>();
        map.put("lwaId", lwaId);
        map.put("userName", userName);
        return map;
    }
}
