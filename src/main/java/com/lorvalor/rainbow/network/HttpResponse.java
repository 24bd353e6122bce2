/*
 * Read side of an opened request: body stream, status code, Last-Modified time and close.
 */
package com.lorvalor.rainbow.network;

import java.io.IOException;
import java.io.InputStream;

public interface HttpResponse {

    InputStream getStream() throws IOException;

    int getCode() throws IOException;

    void close();

    long getLastModified();
}
