/*
 * Posts the bytes of an already gzip-compressed file to the URL given at construction, marks the
 * body with a gzip Content-Encoding header, and returns the response text, or null when the upload
 * fails.
 */
package com.lorvalor.android.commons.logger;

import android.util.Log;

import com.evrerel.util.FileUtils;
import com.lorvalor.util.HttpUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class SumoHttpUploader {

    private final String url;

    public SumoHttpUploader(String _url) {
        this.url = _url;
    }

    public final String upload_gZipCompressedFile(File file_) {
        String response = null;
        try {
            URL httpURL = new URL(this.url);

            Map<String, String> customHTTPHeaders = new HashMap<>();
            customHTTPHeaders.put("Content-Encoding", "gzip");

            // This is a gzipped file. Just read and send it as is.
            byte[] payload = FileUtils.getBytesFromFile(file_);

            response = HttpUtils.invokeHttpRequest(httpURL, "POST", customHTTPHeaders, payload);
        } catch (Exception e) {
            // An exception from building the URL, reading the file or making the request is
            // logged, not rethrown, so response stays null.
            Log.e("SumoHttpUploader", "upload_gZipCompressedFile ", e);
        }
        return response;
    }
}
