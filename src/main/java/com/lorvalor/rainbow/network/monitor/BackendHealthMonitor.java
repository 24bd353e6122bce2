package com.lorvalor.rainbow.network.monitor;

import rx.Observable;

/**
 * Keeps starting a check apart from observing results, which arrive through
 * getBackendHealthObservable.
 */
public interface BackendHealthMonitor<T> {
    /**
     * Runs health check for the specific client.
     */
    void checkBackendHealth();

    /**
     * Returns subscribable data
     */
    Observable<T> getBackendHealthObservable();
}
