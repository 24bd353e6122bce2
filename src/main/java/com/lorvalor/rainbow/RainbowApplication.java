package com.lorvalor.rainbow;

import android.app.Application;

/**
 * The app's Application: it creates and hands out the app-wide objects.
 */
public class RainbowApplication extends Application {

    private static RainbowApplication instance;

    public static RainbowApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
