/*
 * Contract for storing long values under string keys, with put, get and clear.
 */
package com.lorvalor.rainbow.sync2;

public interface LmtStorage {
    void put(String key, long value);

    long get(String key);

    void clear();
}
