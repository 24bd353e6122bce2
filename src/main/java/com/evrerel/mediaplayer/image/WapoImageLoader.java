/*
 * Lets the player load images into views, or fetch them at sizes given as dimension resource ids.
 */
package com.evrerel.mediaplayer.image;

import android.widget.ImageView;

/** Loads the player's preview and end-screen images. */
public interface WapoImageLoader {
    void loadImage(String imgUri, ImageView imageView);

    void fetchImageWithResourceDimens(String imgUri, int widthResId, int heightResId);

    void loadCenteredImageWithResourceDimens(String imgUri, ImageView imageView, int widthResId, int heightResId);
}
