package com.lorvalor.rainbow.network;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lorvalor.rainbow.RainbowApplication;

/**
 * The annotation sends this request direct, even though it is an ImageRequest.
 */
@NoUrlRewriteRequest
public final class LiveMapImageRequest extends ImageRequest {

    public LiveMapImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
            Response.ErrorListener errorListener) {
        // Decodes as RGB_565: 2 bytes per pixel, no alpha channel.
        super(url, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565, errorListener);
    }

    @Override
    public final Response<Bitmap> parseNetworkResponse(NetworkResponse response) {

        // Return early when there is no response to parse.
        if (response == null) {
            return null;
        }

        // Set the soft TTL to 5 seconds ahead so if there is a request again within that time
        // frame, the cached response is returned without issuing a network request.

        Response<Bitmap> originalResponse = super.parseNetworkResponse(response);
        if (originalResponse.cacheEntry != null) {
            // Only a zero soft TTL is replaced, so a TTL taken from the headers is kept. For a
            // response parsed at t ms, softTtl becomes t + 5000.
            if (originalResponse.cacheEntry.softTtl == 0) {
                originalResponse.cacheEntry.softTtl = System.currentTimeMillis() + 5000;
            }
        }

        return originalResponse;
    }

    @Override
    public final void deliverError(VolleyError error) {
        // After a response has been delivered, later errors are dropped, so the listener never
        // gets an error after a success.
        if (hasHadResponseDelivered()) {
            return;
        }
        super.deliverError(error);
    }

    /** Drops the cached copy, so the newest answer is fetched. */
    public void setShouldBypassCache(boolean shouldBypassCache) {
        if (shouldBypassCache) {
            RainbowApplication.getInstance().getRequestQueue().getCache().remove(getCacheKey());
        }
    }
}
