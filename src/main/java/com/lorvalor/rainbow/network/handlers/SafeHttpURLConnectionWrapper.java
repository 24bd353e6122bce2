/*
 * Stands in for an HttpURLConnection by forwarding each overridden call to the wrapped connection.
 * The two stream getters are the exception: they return new SafeInputStreamWrapper or
 * SafeOutputStream objects around the delegate's streams. The superclass only receives the URL, so
 * state set through the overridden setters lives on the delegate and the inherited fields keep
 * their defaults. Equality and hashing also follow the delegate, letting wrappers over one
 * connection compare equal.
 */
package com.lorvalor.rainbow.network.handlers;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around an HttpURLConnection that wraps its streams and refuses
 * setFixedLengthStreamingMode(long) on platforms below API 19.
 */

public class SafeHttpURLConnectionWrapper extends HttpURLConnection {
    /**
     * Set once in the constructor and never null there, since the constructor calls
     * connection.getURL() first and a null argument throws NullPointerException.
     */
    private final HttpURLConnection _connection;

    public SafeHttpURLConnectionWrapper(HttpURLConnection connection) {
        // Only the URL reaches the superclass; inherited fields such as doOutput or connected are
        // not updated by the forwarded calls.
        super(connection.getURL());
        _connection = connection;
    }

    @Override
    public void connect() throws IOException {
        // Connects the delegate only; the wrapper's own connected field stays false.
        _connection.connect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return _connection.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        return _connection.getContent();
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        return _connection.getContent(types);
    }

    @Override
    public String getContentEncoding() {
        return _connection.getContentEncoding();
    }

    @Override
    public int getContentLength() {
        return _connection.getContentLength();
    }

    @Override
    public String getContentType() {
        return _connection.getContentType();
    }

    @Override
    public long getDate() {
        return _connection.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return _connection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return _connection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return _connection.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return _connection.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        return _connection.getHeaderField(pos);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // Returns the delegate's header map as is; responses are read from the delegate, never
        // from inherited state.
        return _connection.getHeaderFields();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return _connection.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        _connection.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        return _connection.getHeaderField(key);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return _connection.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        // Returns defaultValue when the header is absent or not a number, as HttpURLConnection
        // defines.
        return _connection.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        return _connection.getHeaderFieldKey(posn);
    }

    @Override
    public long getIfModifiedSince() {
        return _connection.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call wraps whatever the delegate returns in a fresh SafeInputStreamWrapper, so two
        // calls yield two wrapper objects; an IOException from the delegate propagates before any
        // wrapping.
        return new SafeInputStreamWrapper(_connection.getInputStream());
    }

    @Override
    public long getLastModified() {
        return _connection.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Same pattern for output: a new SafeOutputStream around the delegate's stream on every
        // call.
        return new SafeOutputStream(_connection.getOutputStream());
    }

    @Override
    public Permission getPermission() throws IOException {
        return _connection.getPermission();
    }

    @Override
    public String getRequestProperty(String field) {
        return _connection.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        // Reads the delegate's URL rather than the inherited url field captured at construction.
        return _connection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return _connection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        _connection.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        // In the standard URLConnection this value is a default shared by all connections, so
        // setting it here through the delegate reaches beyond this one connection.
        _connection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        _connection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        _connection.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        // A value of 0 leaves the If-Modified-Since header unsent, following URLConnection's rule.
        _connection.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        // Replaces any existing value for the field on the delegate, while addRequestProperty
        // appends another value.
        _connection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        _connection.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // Timeouts are in milliseconds and stored only on the delegate; 0 means no timeout.
        _connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return _connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        _connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return _connection.getReadTimeout();
    }

    @Override
    public String toString() {
        // Prints the delegate, so log output shows the underlying connection rather than the
        // wrapper.
        return _connection.toString();
    }

    @Override
    public boolean equals(Object o) {
        // A wrapper equals another wrapper over an equal delegate, but never the bare delegate
        // itself, since the other object must also be a wrapper.
        return o instanceof SafeHttpURLConnectionWrapper && _connection.equals(((SafeHttpURLConnectionWrapper) o)._connection);
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal wrappers hash alike.
        return _connection.hashCode();
    }

    @Override
    public void disconnect() {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        _connection.disconnect();
    }

    @Override
    public InputStream getErrorStream() {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        return _connection.getErrorStream();
    }

    @Override
    public String getRequestMethod() {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        return _connection.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        // Sends the request on the delegate if it has not been sent yet and returns its status,
        // for example 200 or 404.
        return _connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        return _connection.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        _connection.setRequestMethod(method);
    }

    @Override
    public boolean usingProxy() {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        return _connection.usingProxy();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        return _connection.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
        _connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        // The long overload is refused on API levels below 19 with UnsupportedOperationException,
        // even for small lengths. For example, on API 18 setFixedLengthStreamingMode(1024L)
        // throws, while the int overload accepts the same length.
        if (!(_connection instanceof HttpURLConnection) || Build.VERSION.SDK_INT < 19)
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");

        _connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        if (!(_connection instanceof HttpURLConnection))
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");

        // The int overload has no version check, so lengths up to Integer.MAX_VALUE pass through
        // on every API level.
        _connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        // Forwarded without checks; as with the fixed-length modes, the delegate rejects this once
        // it is connected.
        _connection.setChunkedStreamingMode(chunkLength);
    }
}
