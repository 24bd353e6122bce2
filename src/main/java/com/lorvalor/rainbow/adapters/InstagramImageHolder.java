/*
 * Loads an Instagram item's image into a network image view and sizes the photo slot to match it.
 * Width, height and URL come from imageData when it is present, and otherwise from mediaItem. A
 * first aspect ratio is set from the given dimensions before the load. Once the image has loaded,
 * a callback posted to the view's queue reads the drawable's real size and corrects the ratio if
 * it differs. The caption comes only from imageData.
 */
package com.lorvalor.rainbow.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.views.ProportionalLayout;

import java.lang.ref.WeakReference;

/**
 * ViewHolder for "instagram" style content rendering.  Has an image view.
 */
public final class InstagramImageHolder extends InstagramHolder {


    private final NetworkAnimatedImageView imageView;

    /**
     * Holds the caption from the last getCaption call, null when the item had no imageData.
     */
    CharSequence imageCaption;

    public InstagramImageHolder(View inflateInto) {
        super(inflateInto);
        imageView = (NetworkAnimatedImageView) inflateInto.findViewById(R.id.article_media_image);

    }

    /**
     * Start the media View's loading for this holder
     *
     * @param contentItem data to load
     * @return true if an image is being loaded
     */
    @Override
    protected boolean setMediaContentView(ArticleContentAdapter.InstagramContentItem contentItem) {
        String imageUrl;
        // imageData takes precedence, and mediaItem is only consulted when imageData is null, so
        // it must then be non-null.
        if (contentItem.imageData != null) {
            imageUrl = contentItem.imageData.imageUrl;
        } else {
            imageUrl = ArticleContentAdapter.getImageUrl(contentItem.mediaItem);
        }
        // A blank URL hides the image view and returns false, which makes bindHolder hide the
        // whole photo slot.
        if (imageUrl != null && imageUrl.trim().length() > 0) {
            Integer width;
            if (contentItem.imageData != null) {
                width = contentItem.imageData.imageWidth;
            } else {
                width = contentItem.mediaItem.getImageWidth();
            }
            Integer height;
            if (contentItem.imageData != null) {
                height = contentItem.imageData.imageHeight;
            } else {
                height = contentItem.mediaItem.getImageHeight();
            }

            // If either dimension is missing the ratio stays at Float.MAX_VALUE. For example,
            // width 1080 and height 1350 give 0.8. Height 0 gives Infinity, or NaN when width is
            // also 0, and NaN fails the > 0 check below, so the slot's ratio is left unchanged.
            float aspectRatio = Float.MAX_VALUE;
            if (height != null && width != null) {
                aspectRatio = (float) width / height;
            }

            // Clearing the listener first keeps a listener from an earlier bind of this reused
            // holder from firing while the new one is set up.
            imageView.setImageLoadListener(null);

            if (photoSlot instanceof ProportionalLayout && aspectRatio > 0) {
                ((ProportionalLayout) photoSlot).setAspectRatio(aspectRatio);
            }

            // Weak references keep the load callback from holding the views strongly after the
            // holder is dropped.
            final WeakReference<NetworkAnimatedImageView> imageRef = new WeakReference<>(imageView);
            // Null when the slot is not a ProportionalLayout, and then the posted check below
            // never passes and no resize happens.
            final WeakReference<ProportionalLayout> imagePLRef = (photoSlot instanceof ProportionalLayout) ? new WeakReference<>((ProportionalLayout) photoSlot) : null;
            imageView.setImageLoadListener(new NetworkAnimatedImageView.AbstractImageLoadListener() {
                @Override
                public void onImageLoad() {
                    super.onImageLoad();
                    if (null != imageRef && null != imageRef.get()) {
                        // Posting runs the measurement on the view's message queue, after the load
                        // callback returns.
                        imageRef.get().post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != imageRef && null != imageRef.get() && null != imagePLRef && null != imagePLRef.get()) {
                                    final float oldRatio = imagePLRef.get().getAspectRatio();
                                    final Drawable drawable = imageRef.get().getDrawable();
                                    if (null != drawable) {
                                        final float width = drawable.getMinimumWidth();
                                        final float height = drawable.getMinimumHeight();
                                        // A 600 by 300 drawable gives 2.0, while a zero height
                                        // gives 0, which the next check rejects.
                                        final float newRatio = ((height > 0) ? width / height : 0);
                                        // Relayout happens only on a real change, so an exact
                                        // first guess costs no extra layout pass.
                                        if (oldRatio != newRatio && newRatio > 0) {
                                            imagePLRef.get().setAspectRatio(newRatio);
                                            imagePLRef.get().requestLayout();
                                        }
                                    }
                                }
                            }

                        });
                    }
                }
            });


            // The URL is set after the listener, so the new listener is already in place when the
            // load completes.
            imageView.setImageUrl(imageUrl, RainbowApplication.getInstance().animatedImageLoader);
            imageView.setVisibility(View.VISIBLE);
            return true;
        } else {
            imageView.setVisibility(View.GONE);
            return false;
        }
    }

    @Override
    protected CharSequence getCaption(ArticleContentAdapter.InstagramContentItem contentItem) {
        // Only imageData carries a caption, so items backed by mediaItem alone always get "" and
        // the caption view is hidden.
        imageCaption = (contentItem.imageData != null) ? contentItem.imageData.imageCaption : null;
        return imageCaption == null ? "" : imageCaption;
    }
}
