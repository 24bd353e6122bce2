/*
 * Contract for device descriptions that flatten themselves into string key and value pairs.
 */
package com.lorvalor.android.paywall.newdata.model;

import java.util.Map;

public interface DeviceProfile {
    Map<String, String> profileToMap();
}
