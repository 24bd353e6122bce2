/*
 * Opens an HttpURLConnection with the timeouts given at construction, connects it, and wraps it in
 * a Response that reads the status, body and Last-Modified time from that same connection. Only
 * the most recent connection is kept, so closeStream disconnects whichever openStream call ran
 * last.
 */
package com.lorvalor.rainbow.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class HttpConnectionImpl implements HttpConnection {

    private static final String TAG = "HttpConnectionImpl";
    private final int _connTimeout;
    private final int _readTimeout;

    /**
     * Replaced on every openStream call; stays null until the first one.
     */
    private HttpURLConnection httpConnection;

    public HttpConnectionImpl(int connTimeout, int readTimeout) {
        _connTimeout = connTimeout;
        _readTimeout = readTimeout;
    }

    public final HttpResponse openStream(String url, Map<String, String> requestHeaders, long ifModifiedSince) throws IOException {
        httpConnection = (HttpURLConnection) new URL(url).openConnection();
        httpConnection.setConnectTimeout(_connTimeout);
        httpConnection.setReadTimeout(_readTimeout);
        // A value of zero or less sends no If-Modified-Since header, so the server cannot answer
        // 304 for that request.
        if (ifModifiedSince > 0) {
            httpConnection.setIfModifiedSince(ifModifiedSince);
        }
        httpConnection.connect();
        return new HttpConnectionImpl.Response(httpConnection);
    }

    public final void closeStream() {
        // Guards against closeStream being called before any openStream; a failing disconnect is
        // logged rather than rethrown.
        if (httpConnection != null) {
            try {
                httpConnection.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "closeStream ", e);
            }
        }
    }

    final static class Response implements HttpResponse {
        private final HttpURLConnection _connection;

        private Response(HttpURLConnection connection) {
            this._connection = connection;
        }

        @Override
        public final InputStream getStream() throws IOException {
            return _connection.getInputStream();
        }

        @Override
        public final int getCode() throws IOException {
            return this._connection.getResponseCode();
        }

        @Override
        public final void close() {
            this._connection.disconnect();
        }

        @Override
        public final long getLastModified() {
            return this._connection.getLastModified();
        }
    }

}
