/*
 * Adds nothing to NativeContent; only its class sets it apart from other content.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class UnsupportedNativeContent extends NativeContent {
}
