/*
 * Keeps one lazily created loader that passes image requests to Picasso's shared instance. Each
 * request goes through only while the Context captured when the loader was first created is still
 * reachable. Double-checked locking on mutex creates the instance once, and later getInstance
 * calls ignore their context argument. The context only gates the calls and is never handed to
 * Picasso.
 */
package com.evrerel.mediaplayer.image;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

final public class WapoImageLoaderImpl implements WapoImageLoader {
    private static WeakReference<Context> context;
    private static WapoImageLoaderImpl instance;
    private static final Object mutex = new Object();

    public static WapoImageLoaderImpl getInstance(Context mContext) {
        if (instance == null) {
            synchronized (mutex) {
                if (instance == null) {
                    context = new WeakReference<Context>(mContext);
                    instance = new WapoImageLoaderImpl();
                }
            }
        }
        return instance;
    }

    private static boolean isContextValid() {
        // False if the first caller's context has been collected, and then every load is silently
        // skipped.
        if (context == null || context.get() == null) {
            return false;
        }
        return true;
    }

    @Override
    public void loadImage(String imgUri, ImageView imageView) {
        if (isContextValid()) {
            // Passes no callback, so the caller gets no success or error notice.
            Picasso.get().load(imgUri).into(imageView, null);
        }
    }

    @Override
    public void fetchImageWithResourceDimens(String imgUri, int widthResId, int heightResId) {
        if (isContextValid()) {
            // fetch warms Picasso's cache with the resized image without binding it to any view.
            Picasso.get().load(imgUri).resizeDimen(widthResId, heightResId).fetch();
        }
    }

    @Override
    public void loadCenteredImageWithResourceDimens(String imgUri, ImageView imageView, int widthResId, int heightResId) {
        if (isContextValid()) {
            Picasso.get().load(imgUri).resizeDimen(widthResId, heightResId).centerCrop().into(imageView, null);
        }
    }

    private WapoImageLoaderImpl() {

    }

}
