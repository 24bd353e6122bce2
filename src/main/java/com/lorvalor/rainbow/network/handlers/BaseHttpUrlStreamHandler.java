/*
 * Gives subclassed URL stream handlers one shared OkHttp client through the static Factory, so all
 * of them share its connection pool and timeouts.
 */
package com.lorvalor.rainbow.network.handlers;

import java.net.URLStreamHandler;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public abstract class BaseHttpUrlStreamHandler extends URLStreamHandler {
    /**
     * Connect waits up to 20 seconds, and reads and writes up to 40 seconds each.
     */
    private static final OkHttpClient Client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .build();

    protected static final OkUrlFactory Factory = new OkUrlFactory(Client);
}
