package com.lorvalor.rainbow;

import com.lorvalor.rainbow.cache.CacheManager;

import java.lang.reflect.Field;

/**
 * Robolectric runs the tests on this application (its Test-prefixed name). The cache's database
 * helper is static and would outlive an earlier test's application in the same JVM, so it is
 * dropped before the app starts.
 */
public class TestRainbowApplication extends RainbowApplication {
    @Override
    public void onCreate() {
        try {
            Field dbHelper = CacheManager.class.getDeclaredField("DbHelper");
            dbHelper.setAccessible(true);
            dbHelper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
