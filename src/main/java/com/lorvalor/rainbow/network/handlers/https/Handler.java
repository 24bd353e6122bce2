/*
 * Opens URLs through Factory.open and wraps each result by its actual type. An HttpsURLConnection
 * gets SafeHttpsURLConnectionWrapper, which keeps the TLS accessors available to callers; any
 * other HttpURLConnection gets SafeHttpURLConnectionWrapper.
 */
package com.lorvalor.rainbow.network.handlers.https;

import com.lorvalor.rainbow.network.handlers.BaseHttpUrlStreamHandler;
import com.lorvalor.rainbow.network.handlers.SafeHttpURLConnectionWrapper;
import com.lorvalor.rainbow.network.handlers.SafeHttpsURLConnectionWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class Handler extends BaseHttpUrlStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        HttpURLConnection conn = Factory.open(u);
        // The check is needed because Factory.open is typed to return a plain HttpURLConnection.
        if (conn instanceof HttpsURLConnection)
            return new SafeHttpsURLConnectionWrapper((HttpsURLConnection) conn);
        else
            return new SafeHttpURLConnectionWrapper(conn);
    }

}
