/*
 * Presents an existing HTTPS connection as a new HttpsURLConnection whose overridden methods
 * forward to the wrapped one, so callers holding this object configure, send and read through that
 * same underlying connection. The superclass is built only from the wrapped connection's URL, and
 * the overridden methods never consult its own request or response fields. Streams are the
 * exception to plain forwarding: getOutputStream returns a SafeOutputStream, whose close ignores
 * NetworkOnMainThreadException, and getInputStream returns a SafeInputStreamWrapper around the
 * wrapped stream. The usual URLConnection call order still applies, because the wrapped connection
 * enforces it: settings before connecting, response data after.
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
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class SafeHttpsURLConnectionWrapper extends HttpsURLConnection {

    /**
     * The single connection every overridden method delegates to; it is fixed at construction and
     * never replaced.
     */
    private final HttpsURLConnection _connection;

    /**
     * Needs a non-null connection, because its getURL result seeds the superclass; a null argument
     * fails there with a NullPointerException before the field is set.
     */
    public SafeHttpsURLConnectionWrapper(HttpsURLConnection connection) {
        super(connection.getURL());
        _connection = connection;
    }

    /**
     * Only the wrapped connection opens a socket here; this wrapper's inherited connected flag is
     * never set, so only the wrapped connection's state matters.
     */
    @Override
    public void connect() throws IOException {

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

    /**
     * The wrapped connection returns defaultValue when the header is absent or cannot be parsed as
     * a date.
     */
    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {

        return _connection.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {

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

    /**
     * Each call creates a new wrapper around whatever stream the wrapped connection returns for
     * that call.
     */
    @Override
    public InputStream getInputStream() throws IOException {

        return new SafeInputStreamWrapper(_connection.getInputStream());
    }

    @Override
    public long getLastModified() {

        return _connection.getLastModified();
    }

    /**
     * Each call wraps the wrapped connection's output stream in a new SafeOutputStream, so closing
     * the returned stream closes the underlying one but swallows a NetworkOnMainThreadException
     * thrown by that close.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {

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

    /**
     * Forwarded instead of read from the superclass field set in the constructor, so callers
     * always see the wrapped connection's current URL.
     */
    @Override
    public URL getURL() {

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

        _connection.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {

        _connection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {

        _connection.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {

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

    /**
     * The text is that of the wrapped connection, so the wrapper does not appear in logs.
     */
    @Override
    public String toString() {

        return _connection.toString();
    }

    /**
     * Two wrappers are equal only when their wrapped connections are equal, and a wrapper is never
     * equal to a bare connection, including the one it holds.
     */
    @Override
    public boolean equals(Object o) {

        return (o instanceof SafeHttpsURLConnectionWrapper) && _connection.equals(((SafeHttpsURLConnectionWrapper) o)._connection);
    }

    /**
     * Uses the wrapped connection's hash so that wrappers that are equal under equals above also
     * share a hash code.
     */
    @Override
    public int hashCode() {

        return _connection.hashCode();
    }

    /**
     * Disconnecting acts on the wrapped connection, so every other holder of that connection is
     * affected too.
     */
    @Override
    public void disconnect() {

        if (_connection instanceof HttpURLConnection) ((HttpURLConnection) _connection).disconnect();
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    /**
     * Unlike getInputStream, the error stream is returned unwrapped, so reads from it go straight
     * to the wrapped connection's stream.
     */
    @Override
    public InputStream getErrorStream() {

        if (_connection instanceof HttpURLConnection)
            return ((HttpURLConnection) _connection).getErrorStream();
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    @Override
    public String getRequestMethod() {

        if (_connection instanceof HttpURLConnection)
            return ((HttpURLConnection) _connection).getRequestMethod();
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    /**
     * Called directly, with no type check. On the standard implementation this connects and sends
     * the request if that has not happened yet.
     */
    @Override
    public int getResponseCode() throws IOException {

        return _connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {

        if (_connection instanceof HttpURLConnection)
            return ((HttpURLConnection) _connection).getResponseMessage();
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    /**
     * Must be called before the wrapped connection connects. A ProtocolException from the wrapped
     * connection, for an unknown method or a call after it has connected, passes straight through
     * to the caller.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {

        if (_connection instanceof HttpURLConnection)
            ((HttpURLConnection) _connection).setRequestMethod(method);
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    @Override
    public boolean usingProxy() {

        if (_connection instanceof HttpURLConnection)
            return ((HttpURLConnection) _connection).usingProxy();
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        if (_connection instanceof HttpURLConnection)
            return ((HttpURLConnection) _connection).getInstanceFollowRedirects();
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        if (_connection instanceof HttpURLConnection)
            ((HttpURLConnection) _connection).setInstanceFollowRedirects(followRedirects);
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    /**
     * Requires KitKat (API 19) or newer. With SDK_INT 18, any length throws
     * UnsupportedOperationException instead of being forwarded; with 19 it is forwarded. Callers
     * on older devices must use the int overload below, which has no level check.
     */
    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        if (_connection instanceof HttpURLConnection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            ((HttpURLConnection) _connection).setFixedLengthStreamingMode(contentLength);
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    /**
     * Forwards on every API level, which limits the declared body length to Integer.MAX_VALUE
     * bytes.
     */
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        if (_connection instanceof HttpURLConnection)
            ((HttpURLConnection) _connection).setFixedLengthStreamingMode(contentLength);
        else
            throw new UnsupportedOperationException("Underlying connection doesn't support this operation");
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        _connection.setChunkedStreamingMode(chunkLength);
    }


    /**
     * The TLS accessors below report on the wrapped connection's handshake, so they give a result
     * only after it has connected; before that, the wrapped connection throws.
     */
    @Override
    public String getCipherSuite() {
        return _connection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return _connection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return _connection.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return _connection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return _connection.getLocalPrincipal();
    }


    /**
     * The hostname verifier and socket factory take effect only if set before the wrapped
     * connection connects, because the TLS handshake happens at that point.
     */
    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        _connection.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return _connection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        _connection.setSSLSocketFactory(sf);
    }


    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return _connection.getSSLSocketFactory();
    }
}
