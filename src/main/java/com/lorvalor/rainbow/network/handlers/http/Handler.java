/*
 * Opens plain-HTTP URLs through Factory.open and hands callers a SafeHttpURLConnectionWrapper
 * around the result instead of the bare connection.
 */
package com.lorvalor.rainbow.network.handlers.http;

import com.lorvalor.rainbow.network.handlers.BaseHttpUrlStreamHandler;
import com.lorvalor.rainbow.network.handlers.SafeHttpURLConnectionWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Handler extends BaseHttpUrlStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        final HttpURLConnection conn = Factory.open(u);
        return new SafeHttpURLConnectionWrapper(conn);
    }
}
