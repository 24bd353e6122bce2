package com.lorvalor.rainbow.network;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.lorvalor.network.requests.AnimatedImageRequest;

/**
 * If HTTP request is done using this instance, HurlStackDispatcher should bypass URL rewriting to IS
 */
public final class ImageNoRewriteUrlRequest extends AnimatedImageRequest {

    /**
     * Adds no behaviour to AnimatedImageRequest. Its type alone makes HurlStackDispatcher send it
     * direct instead of through the image rewrite.
     */
    public ImageNoRewriteUrlRequest(String url, Response.Listener<Object> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, int imageMgrFlags, Response.ErrorListener errorListener) {

        super(url, listener, maxWidth, maxHeight, decodeConfig, imageMgrFlags, errorListener);
    }

}
