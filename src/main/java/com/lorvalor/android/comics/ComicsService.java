/*
 * Builds one Retrofit client for the comics API on an OkHttp stack. The stack has an optional
 * bearer-token header on every request, an optional disk cache, and a Gson parser whose strip
 * deserializer is given the screen size. The built interface, an IO scheduler and a day formatter
 * are exposed as public fields.
 */
package com.lorvalor.android.comics;

import android.content.Context;
import android.graphics.Point;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorvalor.android.comics.model.ComicStrip;
import com.lorvalor.android.comics.model.ComicsDeserializer;
import com.lorvalor.android.comics.services.ComicsApiService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Client of the comics service: strips grouped by day ("yyyy-MM-dd" keys), each strip in the image
 * format that best fits the screen width.
 */
public class ComicsService {
    /** Image formats of a strip, narrowest first; the first one at least as wide as the screen is taken. */
    public static final String[] BUNDLE_CONFIG = {"small", "medium", "large", "xlarge"};
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes of HTTP cache.
     */
    private static final long CACHE_SIZE = 5 * 1024 * 1024;

    /**
     * SimpleDateFormat is not thread-safe, so sharing this one instance across threads needs
     * outside locking.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public final ComicsApiService comicsServiceApi;
    public final Scheduler scheduler = Schedulers.io();

    public ComicsService(String serviceUrl, final String token, Point screenSize, boolean useCache, Context context) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // A null or empty token adds no interceptor, so requests go out without an Authorization
        // header.
        if (token != null && !token.isEmpty()) {
            client.addInterceptor(chain -> {
                Request request = chain.request().newBuilder().header("Authorization", "Bearer " + token).build();
                return chain.proceed(request);
            });
        }
        if (useCache && context != null) {
            // The cache lives in the app's cache folder under "comics" and is set up only when a
            // context is given.
            client.cache(new Cache(new File(context.getCacheDir(), "comics"), CACHE_SIZE));
        }
        // Response dates are parsed as "yyyy-MM-dd", and every ComicStrip goes through
        // ComicsDeserializer.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .registerTypeAdapter(ComicStrip.class, new ComicsDeserializer(screenSize))
                .create();
        // Retrofit rejects a base URL whose path does not end in "/". The RxJava adapter lets the
        // API methods return RxJava types.
        comicsServiceApi = new Retrofit.Builder()
                .baseUrl(serviceUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ComicsApiService.class);
    }
}
