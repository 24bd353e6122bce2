/*
 * Wraps one SSLSocketFactory taken from a freshly initialised TLS SSLContext and forwards each
 * cipher-suite query and every createSocket overload to it unchanged. The constructor does all the
 * setup, so any method can be called right after construction.
 */
package com.lorvalor.rainbow.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/** The platform's default TLS socket factory (API 21 and later), with the usual certificate checks. */
public class SimpleSSLSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    /**
     * Throws GeneralSecurityException when no TLS SSLContext can be obtained or initialised, so
     * failure surfaces at construction rather than per socket.
     */
    public SimpleSSLSocketFactory() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make JSSE use its defaults: no
        // client certificate, the system trust store and a default SecureRandom.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over the already connected socket s; with autoClose true, closing the TLS socket
     * also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
