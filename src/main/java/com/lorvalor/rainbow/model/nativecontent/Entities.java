/*
 * Holds the TMediaItem array, and getMedia returns that same array without copying it.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class Entities {
    private TMediaItem[] media;

    public TMediaItem[] getMedia() {
        return media;
    }
}
