package com.lorvalor.rainbow.network.monitor;

import rx.Observable;

/**
 * Source of health status T for one backend client, delivered through an Observable.
 */
public interface BackendHealthChecker<T> {
    /**
     * Health check for the specific client
     *
     * @return an {@link rx.Observable} that emits the health status for the observer
     */
    Observable<T> checkHealth();
}
