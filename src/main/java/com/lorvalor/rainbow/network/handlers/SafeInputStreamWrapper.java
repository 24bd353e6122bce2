/*
 * The wrapper adds no buffering or state of its own; its one extra behaviour sits in close.
 */
package com.lorvalor.rainbow.network.handlers;

import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every read through unchanged. Only close differs: like SafeOutputStream it swallows a
 * NetworkOnMainThreadException raised when the stream is closed on the main thread.
 */
public class SafeInputStreamWrapper extends InputStream {

    private final InputStream _is;

    public SafeInputStreamWrapper(InputStream is) {
        _is = is;
    }

    @Override
    public int read() throws IOException {
        return _is.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return _is.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return _is.read(buffer, offset, count);
    }

    @Override
    public long skip(long n) throws IOException {
        return _is.skip(n);
    }

    @Override
    public int available() throws IOException {
        return _is.available();
    }

    /**
     * mark and reset lock the wrapper instance; whether a marked position can be returned to
     * depends on markSupported of the wrapped stream.
     */
    @Override
    public synchronized void mark(int readLimit) {
        _is.mark(readLimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        _is.reset();
    }

    @Override
    public boolean markSupported() {
        return _is.markSupported();
    }

    /**
     * Only that one exception type is caught; any IOException or other runtime exception from the
     * wrapped close still reaches the caller.
     */
    @Override
    public void close() throws IOException {
        try {
            _is.close();
        } catch (NetworkOnMainThreadException e) {
            // Returning normally lets a close in a finally block finish without masking an
            // exception already in flight.
            return;
        }
    }
}
