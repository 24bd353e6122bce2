package com.lorvalor.rainbow.push;

/**
 * Platform-specific push registration, implemented for GCM or ADM.
 */
public abstract class PushManager {
    /**
     * Token issued by the push service this manager wraps.
     */
    public abstract String getRegistrationId();

    public abstract void registerAsync();
}
