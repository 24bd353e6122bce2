package com.lorvalor.rainbow.sync2.strategy;

import com.lorvalor.rainbow.model.SyncerTimingBean;

/**
 * Implemented by process strategies that expose per-step timing, which the section sync copies
 * into its own timing bean.
 */
public interface SyncerTimingBeanStrategy {

    SyncerTimingBean getSyncerTimingBean();
}
