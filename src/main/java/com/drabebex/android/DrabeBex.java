/*
 * syncOrThrow parses the control file into a length, a block size, a data url and one sum per
 * block. It then hashes the cached file in block-size steps to find which new blocks it already
 * holds. Blocks it lacks become merged byte ranges, which are checked against maxSize and fetched
 * by fetch into a presized .part file after the held blocks are copied in. Every block is rehashed
 * before the .part file replaces the cached one.
 */
package com.drabebex.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delta update of a cached file, zsync style. The control file (text) reads
 * "length: N", "blocksize: B", optionally "url: U" (default: the control url less ".drabebex"),
 * then one MD5 (hex) per block of the new file. Blocks the cached file already holds are copied
 * from it; the others are fetched with one HTTP Range request (multipart/byteranges for several).
 * The new file is built in the work dir, checked block by block, then moved over the cached one.
 */
public final class DrabeBex {
    /**
     * Return codes of syncOrThrow; every code but OK leaves the cached file untouched.
     */
    public static final int OK = 0;
    public static final int NO_LOCAL_FILE = 1;
    public static final int TOO_BIG = 2;
    public static final int BAD_CONTROL = 3;
    public static final int CHECK_FAILED = 4;

    /**
     * Bytes that the last sync's range fetch wrote into the .part file; it stays zero when no
     * block had to be fetched.
     */
    private long bytesLoaded;

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    /** Brings destDir/&lt;file name&gt; up to date; 0 on success, another code when a full download is needed. */
    public int syncOrThrow(String ctrlUrl, File destDir, File workDir, Long maxSize) throws IOException {
        bytesLoaded = 0;
        long length = -1;
        int blockSize = -1;
        // Strips the 9-character ".drabebex" suffix to get the default data url, so a.bin.drabebex
        // becomes a.bin; a url line in the control file overrides it.
        String url = ctrlUrl.endsWith(".drabebex") ? ctrlUrl.substring(0, ctrlUrl.length() - 9) : ctrlUrl;
        List<String> sums = new ArrayList<>();
        HttpURLConnection ctrl = open(ctrlUrl);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(ctrl.getInputStream(), "UTF-8"))) {
            if (ctrl.getResponseCode() != 200) return BAD_CONTROL;
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("drabebex")) continue;
                int colon = line.indexOf(':');
                // A line with a colon is a key-value line unless it is exactly 32 hex digits;
                // every other line, colon-free lines included, is taken as a block sum, and
                // unknown keys are ignored.
                if (colon > 0 && !line.matches("[0-9a-fA-F]{32}")) {
                    String key = line.substring(0, colon).trim().toLowerCase();
                    String value = line.substring(colon + 1).trim();
                    if (key.equals("length")) length = Long.parseLong(value);
                    else if (key.equals("blocksize")) blockSize = Integer.parseInt(value);
                    else if (key.equals("url")) url = new URL(new URL(ctrlUrl), value).toString();
                } else {
                    sums.add(line.toLowerCase());
                }
            }
        } finally {
            ctrl.disconnect();
        }
        // The sum count must equal the block count rounded up: length 10000 with blocksize 4096
        // needs exactly 3 sums, and a length of 0 needs none.
        if (length < 0 || blockSize <= 0 || sums.size() != (int) ((length + blockSize - 1) / blockSize)) return BAD_CONTROL;

        String name = url.substring(url.lastIndexOf('/') + 1);
        int q = name.indexOf('?');
        if (q >= 0) name = name.substring(0, q);
        File local = new File(destDir, name);
        if (!local.exists()) return NO_LOCAL_FILE;

        // Maps each block sum of the cached file to the first offset where it occurs; a later
        // duplicate keeps that first offset.
        Map<String, Long> have = new HashMap<>();
        byte[] buf = new byte[blockSize];
        try (RandomAccessFile in = new RandomAccessFile(local, "r")) {
            for (long off = 0; off < in.length(); off += blockSize) {
                // The cached file's final block may be short; it is hashed at its own length, so
                // it matches only a new block of the same length and content.
                int n = (int) Math.min(blockSize, in.length() - off);
                in.seek(off);
                in.readFully(buf, 0, n);
                String sum = md5(buf, n);
                if (!have.containsKey(sum)) have.put(sum, off);
            }
        }
        List<long[]> ranges = new ArrayList<>();
        for (int i = 0; i < sums.size(); i++) {
            if (have.containsKey(sums.get(i))) continue;
            // With length 10000 and blocksize 4096, block 2 gives start 8192 and end min(10000,
            // 12288) - 1 = 9999.
            long start = (long) i * blockSize, end = Math.min(length, start + blockSize) - 1;
            long[] last = ranges.isEmpty() ? null : ranges.get(ranges.size() - 1);
            // Adjacent missing blocks are merged, so missing blocks 1 and 2 become one range
            // 4096-9999.
            if (last != null && last[1] + 1 == start) last[1] = end;
            else ranges.add(new long[]{start, end});
        }
        long needed = 0;
        for (long[] rg : ranges) needed += rg[1] - rg[0] + 1;
        // maxSize caps the bytes to download, not the file size; null means no cap.
        if (maxSize != null && needed > maxSize) return TOO_BIG;

        workDir.mkdirs();
        File part = new File(workDir, name + ".part");
        try (RandomAccessFile out = new RandomAccessFile(part, "rw"); RandomAccessFile in = new RandomAccessFile(local, "r")) {
            // Presizing to the new length lets blocks be written at any offset and cuts a longer
            // leftover .part file down to size.
            out.setLength(length);
            for (int i = 0; i < sums.size(); i++) {
                Long from = have.get(sums.get(i));
                if (from == null) continue;
                int n = (int) Math.min(blockSize, length - (long) i * blockSize);
                in.seek(from);
                in.readFully(buf, 0, n);
                out.seek((long) i * blockSize);
                out.write(buf, 0, n);
            }
            if (!ranges.isEmpty()) fetch(url, ranges, out);
            // Every block is rehashed from the .part file, copied ones included, so a wrong copy
            // or a bad range response fails the sync and leaves the .part file in workDir.
            for (int i = 0; i < sums.size(); i++) {
                int n = (int) Math.min(blockSize, length - (long) i * blockSize);
                out.seek((long) i * blockSize);
                out.readFully(buf, 0, n);
                if (!sums.get(i).equals(md5(buf, n))) return CHECK_FAILED;
            }
        }
        File old = new File(destDir, name + ".old");
        old.delete();
        // The cached file moves aside to .old before the .part file takes its name; if that second
        // rename fails, .old is moved back before throwing.
        if (!local.renameTo(old)) throw new IOException("cannot replace " + local);
        if (!part.renameTo(local)) {
            old.renameTo(local);
            throw new IOException("cannot replace " + local);
        }
        old.delete();
        return OK;
    }

    private void fetch(String url, List<long[]> ranges, RandomAccessFile out) throws IOException {
        StringBuilder header = new StringBuilder("bytes=");
        // "bytes=" is 6 characters, so a comma goes before every range but the first, e.g.
        // bytes=0-4095,8192-9999.
        for (long[] rg : ranges) header.append(header.length() > 6 ? "," : "").append(rg[0]).append('-').append(rg[1]);
        HttpURLConnection c = open(url);
        c.setRequestProperty("Range", header.toString());
        try (InputStream in = c.getInputStream()) {
            int code = c.getResponseCode();
            String type = c.getContentType();
            // A multipart 206 carries one part per range, and each part's data is written at its
            // own offset.
            if (code == 206 && type != null && type.toLowerCase().startsWith("multipart/byteranges")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                MultiPartStreamParser parser = new MultiPartStreamParser(in, "--" + boundary);
                MultiPartStreamParser.DataStructure d;
                while ((d = parser.next()) != null) {
                    out.seek(d.offset);
                    out.write(d.data);
                    bytesLoaded += d.data.length;
                }
            } else if (code == 206 || code == 200) {
                long pos = 0;
                String cr = c.getHeaderField("Content-Range");
                // The start comes from Content-Range, e.g. "bytes 4096-9999/10000" gives 4096; a
                // 200 holds the whole file and is written from offset 0.
                if (code == 206 && cr != null) pos = Long.parseLong(cr.replaceAll("bytes\\s+(\\d+)-.*", "$1"));
                byte[] b = new byte[16384];
                int n;
                out.seek(pos);
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    bytesLoaded += n;
                }
            } else {
                throw new IOException("HTTP " + code + " for " + url);
            }
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        return c;
    }

    private static String md5(byte[] data, int n) {
        try {
            // Only the first n bytes are hashed, so a short last block ignores the stale tail of
            // the shared buffer.
            byte[] d = MessageDigest.getInstance("MD5").digest(java.util.Arrays.copyOf(data, n));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
