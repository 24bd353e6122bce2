/*
 * Posts one gzipped log file, unchanged, to a fixed collector URL with a Splunk token header.
 */
package com.lorvalor.android.commons.logger;

import android.util.Log;

import com.evrerel.util.FileUtils;
import com.lorvalor.util.HttpUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Sends a gzipped log file to a Splunk HTTP Event Collector. */
public final class SplunkHECUploader {
    private final String url;
    private final String token;

    public SplunkHECUploader(String url, String token) {
        this.url = url;
        this.token = token;
    }

    public boolean upload_gZipCompressedFile(File file) {
        // Returns true only when HttpUtils.invokeHttpRequest returns a non-null result. A missing
        // URL or token, or any exception while reading or sending, gives false.
        if (url == null || token == null) return false;
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Splunk " + token);
            // The body stays compressed, and this header tells the receiver to inflate it.
            headers.put("Content-Encoding", "gzip");
            return HttpUtils.invokeHttpRequest(new URL(url), "POST", headers, FileUtils.getBytesFromFile(file)) != null;
        } catch (Exception e) {
            Log.e("SplunkHECUploader", "upload_gZipCompressedFile", e);
            return false;
        }
    }
}
