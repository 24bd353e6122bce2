/*
 * Immutable result of a backend health check. fallbackURL is null unless given to the two-argument
 * constructor.
 */
package com.lorvalor.rainbow.network.monitor;

public final class BackendHealthStatus {

    public final boolean isHealthy;
    public final String fallbackURL;

    public BackendHealthStatus(boolean isHealthy) {
        this.isHealthy = isHealthy;
        this.fallbackURL = null;
    }

    public BackendHealthStatus(boolean isHealthy, String fallbackURL) {
        this.isHealthy = isHealthy;
        this.fallbackURL = fallbackURL;
    }
}
