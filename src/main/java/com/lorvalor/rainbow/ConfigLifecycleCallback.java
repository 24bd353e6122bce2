/*
 * Callback interface that receives the new Config when configuration is updated.
 */
package com.lorvalor.rainbow;

import com.lorvalor.rainbow.model.Config;

public interface ConfigLifecycleCallback {

  void configUpdated(Config config);
}
