/*
 * Passes every write, flush and close straight to a wrapped output stream and changes only close:
 * a NetworkOnMainThreadException thrown while closing is swallowed, so close returns normally
 * instead of propagating it.
 */
package com.lorvalor.rainbow.network.handlers;

import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.io.OutputStream;

public class SafeOutputStream extends OutputStream {

    private final OutputStream _os;

    @Override
    public void write(int oneByte) throws IOException {
        _os.write(oneByte);
    }

    public SafeOutputStream(OutputStream os) {

        _os = os;
    }

    @Override
    public void close() throws IOException {
        try {
            _os.close();
        } catch (NetworkOnMainThreadException e) {
            return;
        }

    }

    @Override
    public void flush() throws IOException {
        _os.flush();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        _os.write(buffer);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        _os.write(buffer, offset, count);
    }
}
