/*
 * Fetches a URL with 2500 ms read and connect timeouts and passes the body of a 200 response to an
 * InputStreamParser. Failures after the connection is opened are logged and give null, and the
 * connection and stream are released in the finally block.
 */
package com.lorvalor.rainbow.network

import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.apache.commons.io.IOUtils

class SimpleHTTP<T> {
    private val DEFAULT_HTTP_TIMEOUT = 2500
    private var READ_TIMEOUT = DEFAULT_HTTP_TIMEOUT
    private var CONNECT_TIMEOUT = DEFAULT_HTTP_TIMEOUT

    private val TAG: String

    init {
        TAG = SimpleHTTP::class.java.simpleName
    }

    fun getContentFromURL(fetchURL: String, isp: InputStreamParser<T>?): T? {
        var result: T? = null
        val url = URL(fetchURL)
        val connection = url.openConnection() as HttpURLConnection
        connection.readTimeout = READ_TIMEOUT
        connection.connectTimeout = CONNECT_TIMEOUT
        var `is`: InputStream? = null
        try {
            // Reading responseCode sends the request, so timeouts and connection errors surface
            // here and fall into the catch.
            val responseCode = connection.responseCode
            if (HttpURLConnection.HTTP_OK == responseCode) {
                Log.d(TAG, "Opened Connection And got a 200 Response Code")
                `is` = connection.inputStream

                // A null parser leaves the result null even on a 200.
                result = isp?.parseInputStream(`is`)
            }
        } catch (e: Exception) {
            Log.e(TAG, "SimpleHTTP\$getContentFromURL", e)
        } finally {
            connection.disconnect()
            IOUtils.closeQuietly(`is`)
        }
        return result
    }
}
