/*
 * Turns a raw response stream into a typed result; SimpleHTTP calls it only for a 200 response
 * body.
 */
package com.lorvalor.rainbow.network

import java.io.InputStream

interface InputStreamParser<T> {
    fun parseInputStream(`is`: InputStream): T
}
