/*
 * Holds a media item's variants and returns the first whose content type matches video/mp4 in any
 * case, or null if none does.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class VideoInfo {
    private Variant[] variants;

    public Variant getVideoVariant() {
        if (variants != null) {
            for (Variant variant : variants) {
                if (variant.getContentType().equalsIgnoreCase("video/mp4")) {
                    return variant;
                }
            }
        }
        return null;
    }
}
