/*
 * Keeps long values in the private preferences file "LMT_PREF_STORAGE" (mode 0 is MODE_PRIVATE).
 * Every method opens that file by name, so separate instances share the same data.
 */
package com.lorvalor.rainbow.sync2;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPrefLmtStorage implements LmtStorage {
    private final Context context;

    public SharedPrefLmtStorage(Context context) {
        this.context = context;
    }

    public final void put(String key, long value) {
        // A null key is silently ignored, so nothing is written.
        if (key == null) {
            return;
        }
        SharedPreferences.Editor storage = context.getSharedPreferences("LMT_PREF_STORAGE", 0).edit();
        // apply commits in memory at once and writes to disk asynchronously, so a following get
        // already sees the value.
        storage.putLong(key, value).apply();
    }

    public final long get(String key) {
        if (key == null) {
            // Null keys and missing keys both read as 0, so callers cannot tell "never stored"
            // from a stored zero.
            return 0;
        }
        SharedPreferences storage = context.getSharedPreferences("LMT_PREF_STORAGE", 0);
        return storage.getLong(key, 0);
    }

    public final void clear() {
        SharedPreferences.Editor storage = context.getSharedPreferences("LMT_PREF_STORAGE", 0).edit();
        // Removes every key in the file, not only those written by this instance.
        storage.clear().apply();
    }
}
