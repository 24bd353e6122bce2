/*
 * Stacks a media area, a caption and a small GIF image vertically inside a FrameLayout, sizing the
 * media area to a width:height ratio. Children are captured into typed fields as they are added
 * and cleared as they are removed. onMeasure finds children by id, while onLayout places them
 * through those fields, so both depend on the children's ids and types matching. The ratio comes
 * from XML attributes or the two setters, which request a new layout. The measured height is the
 * padding plus the tallest media child plus the caption and GIF heights with their vertical
 * margins.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.mediaplayer.views.WapoVideoView;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;

/**
 *  A view that contains a Video View and a preview thumbnail image.
 *
 */
public class RainbowVideoView extends FrameLayout implements ScalableView {
    private static final String TAG = RainbowVideoView.class.getSimpleName();
    /**
     * Set by addViewInternal and read by onLayout, which positions children only through these
     * references.
     */
    private WapoVideoView mVideoView = null;
    private NetworkAnimatedImageView mPreviewImage = null;
    private TextView mCaptionView = null;
    private ImageView mGifImageView = null;
    private FrameLayout videoContainerView = null;


    private float mCurrentScale = 1.0f;
    /**
     * When no attributes are supplied, both parts stay 0, and onMeasure then makes the media area
     * square, with height equal to the available width.
     */
    private int mAspectRatioHeight;
    private int mAspectRatioWidth;

    public RainbowVideoView(Context context) {
        this(context, null);
    }

    public RainbowVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RainbowVideoView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    /**
     * Index 1 of the RainbowVideoView styleable becomes the width (default 16) and index 0 the
     * height (default 9), so unset attributes give 16:9.
     */
    private void initViews(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.RainbowVideoView);
            mAspectRatioWidth = a.getInt(1, 16);
            mAspectRatioHeight = a.getInt(0, 9);
            a.recycle();
        }
    }

    /**
     * Both add paths are overridden because addViewInLayout does not go through addView, and each
     * path must keep the typed child fields current.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        addViewInternal(child);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
                                      boolean preventRequestLayout) {
        final boolean added = super.addViewInLayout(child, index, params, preventRequestLayout);
        addViewInternal(child);
        return added;
    }

    /**
     * The checks run in this order and stop at the first match, so a child lands in at most one
     * field, and a later child of the same kind replaces the earlier one. The id test is reached
     * only when no type matches, and it casts that child to FrameLayout.
     */
    private void addViewInternal(View child) {
        if (child instanceof WapoVideoView) {
            mVideoView = (WapoVideoView) child;
        } else if (child instanceof NetworkAnimatedImageView) {
            mPreviewImage = (NetworkAnimatedImageView) child;
        } else if (child instanceof  TextView) {
            mCaptionView = (TextView) child;
        } else if (child instanceof ImageView) {
            mGifImageView = (ImageView) child;
        } else if (child.getId() == R.id.article_media_wapo_player_container) {
            videoContainerView = (FrameLayout) child;
        }
    }

    @Override
    public void removeView(View child) {
        super.removeView(child);
        removeViewInternal(child);
    }

    @Override
    public void removeViewInLayout(View child) {
        super.removeViewInLayout(child);
        removeViewInternal(child);
    }

    private void removeViewInternal(View child) {
        if (child instanceof WapoVideoView) {
            mVideoView = null;
        } else if (child instanceof NetworkAnimatedImageView) {
            mPreviewImage = null;
        } else if (child instanceof  TextView) {
            mCaptionView = null;
        } else if (child instanceof ImageView) {
            mGifImageView = null;
        }
    }

    @Override
    public void setScale(float scale) {
        if (mCurrentScale != scale) {
            mCurrentScale = scale;
        }
    }

    /**
     * Each setter requests layout only on a real change, since onMeasure derives the media size
     * from both parts.
     */
    public void setAspectRatioWidth(int width) {
        if (mAspectRatioWidth != width) {
            mAspectRatioWidth = width;
            requestLayout();
        }
    }

    public void setAspectRatioHeight(int height) {
        if (mAspectRatioHeight != height) {
            mAspectRatioHeight = height;
            requestLayout();
        }
    }

    /**
     * Width always comes from the spec size. The height spec only caps the media area, never the
     * total height, which is the stacked sum.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxHeight = 0;
        int sumVideoHeight = 0;
        int captionHeight  = 0;

        // vertical padding
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Measure over the children
        int targetWidth = widthSize - getPaddingLeft() - getPaddingRight();


        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Children with other ids are not measured here, and they add no height.
            switch (child.getId()) {
                // The GIF's vertical margins and measured height go into captionHeight, so it
                // stacks below the media like the caption does. Its horizontal margins shrink its
                // width cap.
                case R.id.image_aminated_video_gif: {
                    int gifWidth = targetWidth;
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    if (params instanceof MarginLayoutParams) {
                        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
                        captionHeight += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                        gifWidth -= marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                    }

                    // Gif view is allowed to measure itself up to the available width.
                    child.measure(MeasureSpec.makeMeasureSpec(gifWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                    captionHeight += child.getMeasuredHeight();
                    break;
                }
                case R.id.article_media_wapo_player_view:
                case R.id.video_media_image:
                case R.id.article_media_wapo_player_container: {
                    // Multiplying before dividing keeps precision: a targetWidth of 1080 at 16:9
                    // gives 9*1080/16 = 607 after integer division.
                    int maxChildHeight = mAspectRatioWidth == 0
                            ? targetWidth
                            : mAspectRatioHeight * targetWidth / mAspectRatioWidth;
                    int finalWidth = targetWidth;

                    // Image views won't reduce themselves down if constrained.
                    // Compute the maximum dimensions something with this aspect ratio
                    // can be so it works within our constraints.
                    if (maxChildHeight > heightSize && heightSize > 0) {
                        // A ratio height taller than a nonzero available height is clamped, and
                        // the width shrinks to keep the ratio. For example, heightSize 400 gives
                        // 400*(16/9f) = 711.1, so the child is 711 by 400. A heightSize of 0 skips
                        // the clamp.
                        maxChildHeight = heightSize;
                        finalWidth = (int) (maxChildHeight *
                                ((mAspectRatioHeight == 0 ? 1 : mAspectRatioWidth / (float) mAspectRatioHeight)));
                    }
                    child.measure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY));
                    // Media children share the same top in onLayout, so only the tallest one
                    // counts toward the height.
                    sumVideoHeight = Math.max(child.getMeasuredHeight(), sumVideoHeight);
                    break;
                }

                case R.id.video_caption: {
                    int captionWidth = targetWidth;
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    if (params instanceof MarginLayoutParams) {
                        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) params;
                        captionHeight += marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;
                        // captionWidth equals widthSize only when there is no horizontal padding.
                        // Then the margins shrink the width: 1080 with 16px on each side caps it
                        // at 1048. Otherwise the horizontal margins are zeroed in the child's own
                        // layout params, which onLayout later reads.
                        if (widthSize == captionWidth) {
                            captionWidth -= marginLayoutParams.leftMargin + marginLayoutParams.rightMargin;
                        } else {
                            marginLayoutParams.leftMargin = 0;
                            marginLayoutParams.rightMargin = 0;
                        }
                    }

                    // Caption view is allowed to measure itself up, making targetWidth smaller.
                    child.measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                    captionHeight += child.getMeasuredHeight();
                    break;
                }
                default:
                    break;
            }
        }

        // Example: no padding, a 607px video and a 100px caption with 16px top and bottom margins
        // give 607 + 132 = 739.
        maxHeight += sumVideoHeight + captionHeight;

        setMeasuredDimension(widthSize, maxHeight);
    }

    /**
     * Lays out from the padded corner and ignores the l/t/r/b bounds. One media view is placed
     * first, preferring the video, then the container, then the preview image, with a 1px gap
     * below it. The caption and then the GIF follow, each advancing currentTop.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int currentTop = getPaddingTop();
        int currentLeft = getPaddingLeft();

        if (mVideoView != null && mVideoView.getVisibility() != GONE) {
            mVideoView.layout(currentLeft,
                    currentTop,
                    currentLeft + mVideoView.getMeasuredWidth(),
                    currentTop + mVideoView.getMeasuredHeight());

            currentTop += mVideoView.getMeasuredHeight() + 1;
        }
        else if (videoContainerView != null && videoContainerView.getVisibility() != GONE) {
            videoContainerView.layout(currentLeft,
                    currentTop,
                    currentLeft + videoContainerView.getMeasuredWidth(),
                    currentTop + videoContainerView.getMeasuredHeight());

            currentTop += videoContainerView.getMeasuredHeight() + 1;
        } else if (mPreviewImage.getVisibility() != GONE) {
            mPreviewImage.layout(currentLeft,
                    currentTop,
                    currentLeft + mPreviewImage.getMeasuredWidth(),
                    currentTop + mPreviewImage.getMeasuredHeight());
            currentTop += mPreviewImage.getMeasuredHeight() + 1;
        }

        // When visible, the preview image is always placed at the padded top, so it overlaps
        // whichever media view was laid out above.
        if (mPreviewImage.getVisibility() != GONE) {
            mPreviewImage.layout(currentLeft,
                    getPaddingTop(),
                    currentLeft + mPreviewImage.getMeasuredWidth(),
                    getPaddingTop() + mPreviewImage.getMeasuredHeight());

            if (currentTop == getPaddingTop()) {
                //convert the current top into earliest after the top of the preview image
                currentTop = getPaddingTop() + mPreviewImage.getMeasuredHeight() + 1;
            }
        }

        // The left margin shifts only the caption; the GIF below takes its x from the padding.
        if (mCaptionView != null && mCaptionView.getVisibility() != GONE) {

            // Add marginLeft if caption's already margined in layout XML and margins are reset to 0 in onMeasure().
            ViewGroup.LayoutParams lp = mCaptionView.getLayoutParams();
            if(lp instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) lp;
                currentLeft += marginLayoutParams.leftMargin;
                currentTop += marginLayoutParams.topMargin;
            }

            mCaptionView.layout(currentLeft,
                    currentTop,
                    currentLeft + mCaptionView.getMeasuredWidth(),
                    currentTop + mCaptionView.getMeasuredHeight());
            currentTop += mCaptionView.getMeasuredHeight() + (lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).bottomMargin : 0);
        }

        if (mGifImageView != null && mGifImageView.getVisibility() != GONE) {
            ViewGroup.LayoutParams lp = mGifImageView.getLayoutParams();
            if(lp instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) lp;
                currentTop += marginLayoutParams.topMargin;
            }

            // With a visible video, the GIF's right edge meets the video's right edge minus the
            // right padding.
            if (mVideoView != null && mVideoView.getVisibility() != GONE) {
                mGifImageView.layout(
                        getPaddingLeft() + mVideoView.getMeasuredWidth() - getPaddingRight() - mGifImageView.getMeasuredWidth(),
                        currentTop,
                        getPaddingLeft() + mVideoView.getMeasuredWidth() - getPaddingRight(),
                        currentTop + mGifImageView.getMeasuredHeight());
            } else {
                // Otherwise the GIF is aligned to the right edge of the bitmap as drawn inside the
                // preview. The matrix X scale gives the drawn width, and the start is the centered
                // offset. For example, width 1080, intrinsic 800 and scale 0.75 give 600px drawn
                // and a start of 240, so the GIF ends at paddingLeft + 840 - paddingRight.
                final Drawable drawable = mPreviewImage.getDrawable();
                if (drawable != null) {
                    float[] f = new float[9];
                    mPreviewImage.getImageMatrix().getValues(f);
                    final float scaleX = f[Matrix.MSCALE_X];
                    final int bmpAdjWidth = Math.round(drawable.getIntrinsicWidth() * scaleX);
                    int startPos = (int) ((mPreviewImage.getMeasuredWidth() - bmpAdjWidth) / 2.0f);

                    mGifImageView.layout(getPaddingLeft() + startPos + bmpAdjWidth - getPaddingRight() - mGifImageView.getMeasuredWidth(),
                            currentTop,
                            getPaddingLeft() + startPos + bmpAdjWidth - getPaddingRight(),
                            currentTop + mGifImageView.getMeasuredHeight());
                } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                    // Without a drawable, the GIF is not laid out in this pass; this is logged
                    // only when debug logging is enabled for TAG.
                    Log.d(TAG, "RainbowVideoView drawable null");
                }
            }
        }
    }

    /** Hears the lifecycle of the video shown in this view. */
    public interface VideoListener {
        void videoStarted(RainbowVideoView videoView);

        void videoThumbnailLoaded(RainbowVideoView videoView);

        void videoLoaded(String title, RainbowVideoView videoView);

        void videoSeemsToEnd(RainbowVideoView videoView);
    }
}
