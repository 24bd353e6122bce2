/*
 * Fetches images through Volley and caches each decoded result in memory. Results are cached under
 * a key made of the size limits, the sample size, the no-rewrite flag and the url. get() first
 * calls the listener immediately with cached data or null, and returns at once when the data was
 * cached. Otherwise it queues an AnimatedImageRequest, or an ImageNoRewriteUrlRequest when
 * noRewrite is set. On success the result is stored in both the cache and the container, and the
 * listener is called again unless the container was canceled. cancelRequest marks the container
 * canceled and cancels the queued request.
 */
package com.lorvalor.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvalor.network.requests.AnimatedImageRequest;
import com.lorvalor.rainbow.network.ImageNoRewriteUrlRequest;

/**
 * Loads images (Bitmap) and animated GIFs (Movie) through Volley, keeping the decoded results in
 * a small memory cache. Like Volley's ImageLoader, get() answers at once (isImmediate=true) with the
 * cached data or null, then again when the request finishes.
 */
public class AnimatedImageLoader {
    private final RequestQueue requestQueue;
    private final LruCache<String, Object> cache;

    public AnimatedImageLoader(RequestQueue requestQueue) {
        // LruCache counts entries by default, so the limit here is 40 results, not a byte size.
        this(requestQueue, 40);
    }

    public AnimatedImageLoader(RequestQueue requestQueue, int maxCachedImages) {
        this.requestQueue = requestQueue;
        this.cache = new LruCache<>(maxCachedImages);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public AnimatedImageContainer get(String requestUrl, AnimatedImageListener listener) {
        return get(requestUrl, listener, 0, 0, 1);
    }

    public AnimatedImageContainer get(String requestUrl, AnimatedImageListener listener, int maxWidth, int maxHeight) {
        return get(requestUrl, listener, maxWidth, maxHeight, 1);
    }

    public AnimatedImageContainer get(String requestUrl, AnimatedImageListener listener, int maxWidth, int maxHeight, int extraSampleSize) {
        return get(requestUrl, listener, maxWidth, maxHeight, false, extraSampleSize);
    }

    /** With noRewrite the url is fetched as given, not through the image service pattern. */
    public AnimatedImageContainer get(final String requestUrl, final AnimatedImageListener listener, int maxWidth, int maxHeight, boolean noRewrite, int extraSampleSize) {
        // Example: maxWidth 200, maxHeight 100, sample 1 and no rewrite give the key
        // "200#100#1#false#" followed by the url, so the same url with other parameters is cached
        // separately.
        final String cacheKey = maxWidth + "#" + maxHeight + "#" + extraSampleSize + "#" + noRewrite + "#" + requestUrl;
        Object cached = cache.get(cacheKey);
        final AnimatedImageContainer container = new AnimatedImageContainer(cached, requestUrl, listener);
        // The listener always hears first with isImmediate true; on a cache miss the container's
        // data is still null.
        if (listener != null) listener.onResponse(container, true);
        if (cached != null) return container;
        Response.Listener<Object> onLoad = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                // The result is cached before the cancel check, so a later get() for the same key
                // is served from memory even when this caller canceled.
                cache.put(cacheKey, response);
                container.data = response;
                // container.listener is the same object as listener, so this null check matches
                // the one made before the immediate call.
                if (!container.canceled && container.listener != null)
                    container.listener.onResponse(container, false);
            }
        };
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!container.canceled && container.listener != null)
                    container.listener.onErrorResponse(error);
            }
        };
        AnimatedImageRequest request = noRewrite
                ? new ImageNoRewriteUrlRequest(requestUrl, onLoad, maxWidth, maxHeight, Bitmap.Config.ARGB_8888, extraSampleSize, onError)
                : new AnimatedImageRequest(requestUrl, onLoad, maxWidth, maxHeight, Bitmap.Config.ARGB_8888, extraSampleSize, onError);
        container.request = request;
        requestQueue.add(request);
        return container;
    }

    /** Answers of get(): data is a Bitmap, a Movie or null while loading. */
    public interface AnimatedImageListener extends Response.ErrorListener {
        void onResponse(AnimatedImageContainer response, boolean isImmediate);
    }

    public static class AnimatedImageContainer {
        public Object data;
        public final String mRequestUrl;
        private final AnimatedImageListener listener;
        private Request<?> request;
        private boolean canceled;

        AnimatedImageContainer(Object data, String requestUrl, AnimatedImageListener listener) {
            this.data = data;
            this.mRequestUrl = requestUrl;
            this.listener = listener;
        }

        public Object getData() {
            return data;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }

        public void cancelRequest() {
            // The flag suppresses both callbacks even if the response is already on its way;
            // request is null when get() was served from the cache.
            canceled = true;
            if (request != null) request.cancel();
        }
    }
}
