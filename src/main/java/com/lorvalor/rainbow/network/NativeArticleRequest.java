package com.lorvalor.rainbow.network;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonSyntaxException;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.cache.CacheEntry;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;

import java.io.UnsupportedEncodingException;

/**
 * Routed through dataServiceUrlPattern by HurlStackDispatcher.
 */
@DataServiceRequest
public final class NativeArticleRequest extends JsonRequest<NativeContent> {

    private Request.Priority priority;

    public NativeArticleRequest(String url, Response.Listener<NativeContent> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    public final Response<NativeContent> parseNetworkResponse(NetworkResponse response) {
        try {
            boolean needToConstructCache = false;

            // reuse the already parsed content from the cache entry; otherwise parse the body
            // and remember to store the parsed content in a new cache entry
            NativeContent nativeContent;
            // A response served from the cache (no body, or not modified) carries the request's
            // cache entry. Assumes it is a CacheEntry or null. Any other Cache.Entry type throws
            // ClassCastException, which the last catch turns into a ParseError.
            CacheEntry cacheEntry = response.data == null || response.notModified ? (CacheEntry) getCacheEntry() : null;
            if (cacheEntry != null && cacheEntry.binary instanceof NativeContent) {
                nativeContent = (NativeContent) cacheEntry.binary;
            } else {
                nativeContent = NativeContent.parse(new String(response.data, "UTF-8"));
                needToConstructCache = true;
            }

            // NativeContent.parse returning null counts as a failure, not an empty article.
            if (nativeContent != null) {

                Cache.Entry cacheHeader = HttpHeaderParser.parseCacheHeaders(response);
                // Only freshly parsed content is wrapped. Content reused from cache returns the
                // plain header entry. Without cache headers the entry is null and nothing is
                // cached.
                if (cacheHeader != null && needToConstructCache) {
                    cacheEntry = new CacheEntry(cacheHeader);
                    cacheEntry.binary = nativeContent;
                    cacheHeader = cacheEntry;
                }
                return Response.success(nativeContent, cacheHeader);

            } else {
                return Response.error(new ParseError(new Exception("No data found while processing: " + getUrl())));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(new Exception("error while processing: " + getUrl(), e)));
        } catch (Exception e) {
            // Any remaining exception also becomes a ParseError, so parsing failures never escape
            // this method.
            return Response.error(new ParseError(new Exception("unknown error while processing: " + getUrl(), e)));
        }
    }

    @Override
    public final Request.Priority getPriority() {
        // A null priority falls back to Volley's default.
        return priority == null ? super.getPriority() : priority;
    }

    public final void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    /** Drops the cached copy, so the newest answer is fetched. */
    public void setShouldBypassCache(boolean shouldBypassCache) {
        if (shouldBypassCache) {
            RainbowApplication.getInstance().getRequestQueue().getCache().remove(getCacheKey());
        }
    }
}
