/*
 * Fetches one URL through AnimatedImageLoader and shows the result: a Movie is played through
 * MovieDrawable and a Bitmap is shown as is. setImageUrl and every onLayout lead into
 * loadImageIfNecessary. It compares url and sizeDirty with the live container to decide whether to
 * skip the load or to cancel and request again. Detaching cancels the request and marks the size
 * dirty, so the next layout fetches again.
 */
package com.lorvalor.network.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.lorvalor.network.AnimatedImageLoader;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * An ImageView that loads its image from a URL through AnimatedImageLoader, like Volley's
 * NetworkImageView, and plays animated GIFs. The request is sized to the view unless
 * setIgnoreSizeInRequest(true).
 */
public class NetworkAnimatedImageView extends ImageView {
    /** When true, a detach from the window marks the size dirty so the image is requested again. */
    public boolean needSizeDirty = true;
    /** When true, the URL is fetched as given, not through the image service pattern. */
    public boolean mNoImageRewrite;

    private String url;
    private AnimatedImageLoader imageLoader;
    /**
     * The request for the current URL; cancel sets it to null, which tells loadImageIfNecessary
     * that nothing is pending.
     */
    private AnimatedImageLoader.AnimatedImageContainer container;
    private ImageLoadListener imageLoadListener;
    /**
     * Width over height; a value of 0 or less turns off the placeholder height in onMeasure.
     */
    private float expectedAspectRatio;
    private boolean ignoreSizeInRequest;
    /**
     * Forces the next loadImageIfNecessary past its same-URL check; cleared as soon as a new
     * request starts.
     */
    private boolean sizeDirty;

    public NetworkAnimatedImageView(Context context) {
        super(context);
    }

    public NetworkAnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkAnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the image (GIF or bitmap) read from the stream. */
    public NetworkAnimatedImageView(Context context, InputStream stream) {
        super(context);
        // Buffered and marked at 16384 bytes, so the stream can be rewound for BitmapFactory when
        // Movie decoding does not give an animation.
        InputStream in = new BufferedInputStream(stream, 16384);
        in.mark(16384);
        Movie movie = Movie.decodeStream(in);
        // Only a Movie with a positive duration is kept; a null or zero-duration result falls back
        // to a bitmap decode of the same bytes.
        if (movie != null && movie.duration() > 0) {
            setImageData(movie);
        } else {
            try {
                in.reset();
            } catch (Exception ignored) {
            }
            setImageData(BitmapFactory.decodeStream(in));
        }
    }

    /**
     * Tries to load at once; if the view has no size yet, the attempt returns early and the next
     * onLayout retries.
     */
    public void setImageUrl(String url, AnimatedImageLoader imageLoader) {
        this.url = url;
        this.imageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    public String getImageUrl() {
        return url;
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        this.imageLoadListener = listener;
    }

    public float getExpectedAspectRatio() {
        return expectedAspectRatio;
    }

    public void setExpectedAspectRatio(float expectedAspectRatio) {
        this.expectedAspectRatio = expectedAspectRatio;
    }

    public void setIgnoreSizeInRequest(boolean ignoreSizeInRequest) {
        this.ignoreSizeInRequest = ignoreSizeInRequest;
    }

    /** The next layout requests the image again for the view's new size. */
    public void setSizeDirty() {
        sizeDirty = true;
    }

    void loadImageIfNecessary(final boolean isInLayoutPass) {
        int width = getWidth();
        int height = getHeight();
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; a view that wraps both ways can stay 0×0
        // until it has an image, so it must load anyway.
        boolean fullyWrap = getLayoutParams() != null && getLayoutParams().width == -2 && getLayoutParams().height == -2;
        // A 0×0 view waits for layout to give it a size, unless sizes are ignored or it wraps its
        // content both ways.
        if (!ignoreSizeInRequest && width == 0 && height == 0 && !fullyWrap) {
            return;
        }
        if (TextUtils.isEmpty(url) || imageLoader == null) {
            cancel();
            setImageDrawable(null);
            return;
        }
        // Same URL, a live container and no dirty size: the current request or image already
        // stands, so nothing happens.
        if (container != null && container.mRequestUrl != null && !sizeDirty) {
            if (container.mRequestUrl.equals(url)) return;
        }
        // reRequest means the same URL is fetched again after the size went dirty. The old image
        // then stays and the listener hears onImageReRequested, whereas a new URL clears the image
        // first.
        boolean reRequest = container != null && url.equals(container.mRequestUrl);
        cancel();
        sizeDirty = false;
        if (reRequest && imageLoadListener != null) imageLoadListener.onImageReRequested();
        else if (!reRequest) setImageDrawable(null);
        int maxWidth = ignoreSizeInRequest ? 0 : width;
        int maxHeight = ignoreSizeInRequest ? 0 : height;
        container = imageLoader.get(url, new AnimatedImageLoader.AnimatedImageListener() {
            @Override
            public void onResponse(final AnimatedImageLoader.AnimatedImageContainer response, boolean isImmediate) {
                // An immediate response inside onLayout is posted to the view's queue and replayed
                // as non-immediate, so the drawable changes after the current layout pass.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.data != null) {
                    setImageData(response.data);
                    if (imageLoadListener != null) imageLoadListener.onImageLoad();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (imageLoadListener != null) imageLoadListener.onImageLoadError(error);
            }
        }, maxWidth, maxHeight, mNoImageRewrite, 1);
    }

    private void cancel() {
        if (container != null) {
            container.cancelRequest();
            container = null;
        }
    }

    protected void setImageData(Object data) {
        if (data instanceof Bitmap) {
            setImageBitmap((Bitmap) data);
        } else if (data instanceof Movie) {
            // Movie content is drawn on a software layer; nothing in this class sets the layer
            // type back when a bitmap follows.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setImageDrawable(new MovieDrawable((Movie) data));
        }
    }

    /** Until its image arrives the view is as high as the expected ratio (width / height) gives for its width. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getDrawable() == null && expectedAspectRatio > 0) {
            // Example: a measured width of 300 with ratio 1.5 asks for a height of 200, which
            // resolveSize then fits to heightMeasureSpec.
            setMeasuredDimension(getMeasuredWidth(), resolveSize((int) (getMeasuredWidth() / expectedAspectRatio), heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout runs the load check again, so a size that becomes known, or is marked dirty,
        // leads to a request.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (needSizeDirty) {
            cancel();
            setImageDrawable(null);
            sizeDirty = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    /** Callbacks of an image load. */
    public interface ImageLoadListener {
        void onImageLoad();

        void onImageLoadError(VolleyError error);

        void onImageReRequested();
    }

    public abstract static class AbstractImageLoadListener implements ImageLoadListener {
        @Override
        public void onImageLoad() {
        }

        @Override
        public void onImageLoadError(VolleyError error) {
        }

        @Override
        public void onImageReRequested() {
        }
    }

    /** Draws the current frame of a Movie and keeps redrawing while shown. */
    static final class MovieDrawable extends Drawable {
        private final Movie movie;
        /**
         * Animation time counts from the drawable's creation, so each new MovieDrawable starts at
         * frame zero.
         */
        private final long start = SystemClock.uptimeMillis();

        MovieDrawable(Movie movie) {
            this.movie = movie;
        }

        @Override
        public void draw(Canvas canvas) {
            int duration = movie.duration();
            // Elapsed time wraps modulo the duration to loop; for example, 2500 ms elapsed on a
            // 1000 ms movie shows time 500.
            movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - start) % duration) : 0);
            // The scale factors stretch the movie to the bounds; max(1, …) avoids dividing by zero
            // for a 0-sized movie.
            float sx = getBounds().width() / (float) Math.max(1, movie.width());
            float sy = getBounds().height() / (float) Math.max(1, movie.height());
            canvas.save();
            canvas.scale(sx, sy);
            // The offsets are divided by the scale because the canvas is already scaled, so the
            // frame lands at the bounds' left and top.
            movie.draw(canvas, getBounds().left / sx, getBounds().top / sy);
            canvas.restore();
            if (duration > 0) invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return movie.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return movie.height();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
