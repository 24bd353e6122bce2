/*
 * Contract for opening a URL with request headers and an If-Modified-Since time, then closing it.
 */
package com.lorvalor.rainbow.network;

import java.io.IOException;
import java.util.Map;

public interface HttpConnection {
    HttpResponse openStream(String url, Map<String, String> requestHeaders, long ifModifiedSince) throws IOException;

    void closeStream();
}
