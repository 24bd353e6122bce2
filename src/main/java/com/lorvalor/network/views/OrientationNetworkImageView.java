/*
 * Loads the portrait or the landscape URL through AnimatedImageLoader. setImageUrls and
 * onConfigurationChanged both call load with an orientation; load picks the URL, cancels the
 * earlier request and starts a new one. currentUrl records the URL last requested and is what
 * keeps stale or repeated loads out.
 */
package com.lorvalor.network.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.lorvalor.network.AnimatedImageLoader;

/** An ImageView showing one of two images, the portrait or the landscape one, after the screen's orientation. */
public class OrientationNetworkImageView extends ImageView {
    private String portraitUrl;
    private String landscapeUrl;
    private String currentUrl;
    private AnimatedImageLoader imageLoader;
    private AnimatedImageLoader.AnimatedImageContainer container;
    private ImageLoadListener imageLoadListener;

    public OrientationNetworkImageView(Context context) {
        super(context);
    }

    public OrientationNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        this.imageLoadListener = listener;
    }

    public void setImageUrls(String portraitUrl, String landscapeUrl, AnimatedImageLoader imageLoader) {
        this.portraitUrl = portraitUrl;
        this.landscapeUrl = landscapeUrl;
        this.imageLoader = imageLoader;
        load(getResources().getConfiguration().orientation);
    }

    /** The url shown for the current orientation. */
    public String getImageUrl() {
        return currentUrl;
    }

    private void load(int orientation) {
        final String url = orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeUrl : portraitUrl;
        // Rotating between orientations whose URLs are equal, or calling again with the same URL,
        // starts no new request; a null URL leaves the current image in place.
        if (imageLoader == null || url == null || url.equals(currentUrl)) return;
        if (container != null) container.cancelRequest();
        // Set before the request, so a late response for the previous URL fails the
        // url.equals(currentUrl) check in the callback.
        currentUrl = url;
        if (imageLoadListener != null) imageLoadListener.onImageStartLoading();
        container = imageLoader.get(url, new AnimatedImageLoader.AnimatedImageListener() {
            @Override
            public void onResponse(AnimatedImageLoader.AnimatedImageContainer response, boolean isImmediate) {
                // Only Bitmap data for the URL that is still current is shown; other data, or an
                // answer for an outdated orientation, is dropped.
                if (response.data instanceof Bitmap && url.equals(currentUrl)) {
                    setImageBitmap((Bitmap) response.data);
                    if (imageLoadListener != null) imageLoadListener.onImageLoad();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors reach the listener even when they belong to an outdated URL.
                if (imageLoadListener != null) imageLoadListener.onImageLoadError(error);
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        load(newConfig.orientation);
    }

    /** Callbacks of an image load. */
    public interface ImageLoadListener {
        void onImageLoad();

        void onImageLoadError(VolleyError error);

        void onImageStartLoading();
    }
}
