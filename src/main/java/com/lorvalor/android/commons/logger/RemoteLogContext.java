/*
 * Lets an implementer supply extra device details as string key-value pairs.
 */
package com.lorvalor.android.commons.logger;

import java.util.Map;

public interface RemoteLogContext {
    Map<String, String> getExtraDeviceInfo();
}
