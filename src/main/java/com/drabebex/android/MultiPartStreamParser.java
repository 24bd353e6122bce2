package com.drabebex.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a multipart http response
 */
public final class MultiPartStreamParser {
    private InputStream inputStream;
    private byte[] boundaryBytes;

    public static final class DataStructure {
        byte[] data;
        long offset;
    }

    public MultiPartStreamParser(final InputStream inputStream, final String boundary) {
        this.boundaryBytes = boundary.getBytes();
        this.inputStream = inputStream;
    }

    /**
     * Consumes the input stream until a new line is encountered
     * doesn't close the stream.
     *
     * @return null if eof or a read error is encountered
     */
    private ArrayList<Byte> readToNewLine() {
        ArrayList<Byte> bytes = new ArrayList<>();
        while (true) {
            try {
                int val = inputStream.read();
                if (val == -1) {
                    // At end of stream any partial last line is dropped, not returned.
                    return null;
                }
                if (val == '\n') {
                    return bytes;
                }
                if (val == '\r') {
                    break;
                }
                bytes.add((byte) val);
            } catch (IOException e) {
                return null;
            }
        }
        // we encountered \r, consume \n as well
        try {
            int val = inputStream.read();
            // A lone '\r' also ends a line. The byte after it belongs to the next line, so it is
            // pushed back unless it is '\n' or end of stream.
            if (val != '\n' && val != -1) {
                // need to push it back
                if (!(inputStream instanceof PushbackInputStream)) {
                    // Replacing the field means every later read, including readBytes, sees the
                    // pushed-back byte. The wrapper is created only once, and its one-byte
                    // pushback is enough because at most one byte is pending.
                    inputStream = new PushbackInputStream(inputStream);
                }
                ((PushbackInputStream)inputStream).unread(val);
            }
        } catch (IOException e) {
            // ignore
        }
        return bytes;
    }

    /**
     * @return next data structure
     * @throws IOException error reading
     */
    public final DataStructure next() throws IOException {
        ArrayList<Byte> bytes = readToNewLine();
        boolean boundaryEncountered = false;
        long[] range = null;
        while (bytes != null) {
            Log.d("MultiPartStreamParser", "Line: " + bytes);
            {
                // check if bytes is boundary
                if (isEncounteredBoundary(bytes)) {
                    boundaryEncountered = true;
                    // forget if any previous range was detected
                    range = null;
                }
            }
            {
                byte[] str = new byte[bytes.size()];
                for (int i = 0; i < str.length; ++i) {
                    str[i] = bytes.get(i);
                }
                long[] rng = findRange(new String(str));
                if (rng != null) {
                    range = rng;
                }
            }
            // An empty line after a boundary ends that part's headers, so the body starts at the
            // next byte.
            if (boundaryEncountered && bytes.isEmpty()) {
                // now read next however many bytes range indicates in consecutive stream
                if (range == null) {
                    throw new RuntimeException("missing Content-Range header. Don't know how much to read");
                }
                // The body length is end - start + 1 and must fit in an int. For example,
                // 201716-219254980 gives 219053265 bytes.
                if (range[0] < 0 || range[1] < range[0] || range[1] - range[0] >= Integer.MAX_VALUE) {
                    throw new IOException("invalid Content-Range: " + range[0] + "-" + range[1]);
                }
                try {
                    byte[] buffer = readBytes((int) (range[1] - range[0] + 1)); // inclusive ranges
                    DataStructure ret = new DataStructure();
                    ret.data = buffer;
                    ret.offset = range[0];
                    return ret;
                } catch (IOException e) {
                    throw e;
                }
            }
            bytes = readToNewLine();
        }
        // Null means the stream ended before another complete header block.
        return null;
    }

    /**
     * @param buffer the buffer to fill. The method blocks until the buffer is filled completely.
     * @throws IOException error encountered during read, or end of stream before the buffer is full
     */
    private byte[] readBytes(final int length) throws IOException {
        // Capacity is capped so a large declared range is not allocated up front. The buffer grows
        // only as data actually arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                // End of stream before the declared range is fully read is an error, not a short
                // part.
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private void readFully(byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = inputStream.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    /**
     * @param str is a valid string
     * @return an array of length 2 that contains {start, end} Content-Range header gives back
     */
    private static long[] findRange(final String str) {
        if (str == null || str.length() < "Content-Range: ".length()) {
            return null;
        }
        // Only the first 13 characters are matched, case-insensitively. The colon and the "bytes "
        // unit are never checked, only skipped by position.
        if (!"Content-Range".equalsIgnoreCase(str.substring(0, "Content-Range: ".length()-2))) {
            return null;
        }
        try {
            // example: Content-Range: bytes 201716-219254980/411450268
            String rangeStr = str.substring("Content-Range: bytes ".length());
            // rangeStr is now something like 201716-219254980/411450268
            String[] parts = rangeStr.split("-");
            // parts should have 2 elements: 201716, 219254980/411450268
            long start = Long.valueOf(parts[0]);
            parts = parts[1].split("/");
            // parts should have 2 elements: 219254980, 411450268
            long end = Long.valueOf(parts[0]);
            return new long[]{start, end, };
        } catch (Exception e) {
            // not number, not what we are looking for
            return null;
        }
    }

    /**
     * @param data is a valid and non null reference
     * @return true if data is equal to boundaryBytes
     */
    private boolean isEncounteredBoundary(final List<Byte> data) {
        // A line counts as a boundary only when it matches boundaryBytes byte for byte, with
        // nothing before or after.
        if (data.size() != boundaryBytes.length) {
            return false;
        }
        for (int i = 0; i < data.size(); ++i) {
            if (data.get(i) != boundaryBytes[i]) {
                return false;
            }
        }
        return true;
    }
}
