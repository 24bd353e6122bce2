/*
 * Fetches a live blog feed with GET, decodes the body as UTF-8 and hands it to
 * LiveBlogFeed.parseJson. It has no rewrite annotation and is not an image type, so
 * HurlStackDispatcher sends it direct.
 */
package com.lorvalor.rainbow.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonSyntaxException;
import com.lorvalor.rainbow.model.LiveBlogFeed;

import java.io.UnsupportedEncodingException;

public final class LiveBlogFeedRequest extends JsonRequest<LiveBlogFeed> {

    public LiveBlogFeedRequest(String url, Response.Listener<LiveBlogFeed> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);

    }

    private LiveBlogFeedRequest(int method,
                                String url, Response.Listener<LiveBlogFeed> listener,
                                Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);

    }

    @Override
    public final Response<LiveBlogFeed> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString =
                    new String(response.data, "UTF-8");

            LiveBlogFeed result = LiveBlogFeed.parseJson(jsonString);

            // A null cache entry means Volley does not store this response, so no parsed feed is
            // cached from here.
            return Response.success(result, null);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // Gson syntax errors are wrapped with the URL so the failing feed can be identified.
            return Response.error(new ParseError(new Exception("error while processing: " + getUrl(), e)));
        }
    }

}
