package com.elberen.ad.module.adservice;

/**
 * Callback required when ad methods are called from the main thread.
 */
public interface ResultCallback<T> {
}
