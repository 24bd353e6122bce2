/*
 * Fetches search results, decodes the UTF-8 body into an org.json JSONObject and builds a
 * SearchResult from it. A successful result carries the cache entry parsed from the HTTP headers,
 * so Volley may cache it as the server allows. A null result becomes a ParseError.
 */
package com.lorvalor.rainbow.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.JsonSyntaxException;
import com.lorvalor.rainbow.model.SearchResult;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class SearchResultsRequest extends JsonRequest<SearchResult> {

    public SearchResultsRequest(String url, Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    private SearchResultsRequest(int method, String url, Response.Listener<SearchResult> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    @Override
    public final Response<SearchResult> parseNetworkResponse(NetworkResponse response) {
        try {
            // A response with null data throws NullPointerException, which ends in the final
            // catch.
            String jsonString =
                    new String(response.data, "UTF-8");
            // A malformed body throws JSONException here, which only the final catch handles, and
            // it is reported as an unknown error.
            JSONObject json = new JSONObject(jsonString);

            SearchResult searchResult = SearchResult.parse(json);
            if (searchResult != null) {

                return Response.success(searchResult, HttpHeaderParser.parseCacheHeaders(response));

            } else {
                return Response.error(new ParseError(new Exception("No data found while processing: " + getUrl())));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(new Exception("error while processing: " + getUrl(), e)));
        } catch (Exception e) {
            return Response.error(new ParseError(new Exception("unknown error while processing: " + getUrl(), e)));
        }
    }
}
