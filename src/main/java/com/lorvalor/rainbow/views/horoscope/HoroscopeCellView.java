/*
 * Shows a sign as an image frame with a text container stacked below it, and morphs between
 * collapsed and expanded states. At progress 0 the cell is collapsed: image only, using the small
 * region and aspect ratio, with the date visible. At progress 1 it is expanded: text shown, with
 * the large region and aspect ratio. setTransitionProgress sets the state and, between the ends,
 * blends the image region and the frame's aspect ratio. onMeasure and onLayout then size the frame
 * first and place the text container under it. The date label may resize its text only while fully
 * collapsed.
 */
package com.lorvalor.rainbow.views.horoscope;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvalor.network.views.RectNetworkImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.views.ProportionalLayout;

public class HoroscopeCellView extends FrameLayout {

    /**
     * Package-visible children are assigned in onFinishInflate and filled in by HoroscopeAdapter
     * during binding.
     */
    HoroscopeDateTextView _dates;

    RectNetworkImageView _image;

    TextView _title;

    TextView _text;

    private ProportionalLayout _imageFrame;

    private View _textContainer;

    ThemeHelper _themeHelper;

    /**
     * Size before the latest size change, exposed through getPrevWidth and getPrevHeight.
     */
    private int _prevWidth;
    private int _prevHeight;

    /**
     * Clamped to 0..1 by setTransitionProgress. onMeasure and the date resize check test it
     * against exactly 0 and 1.
     */
    private float _progress = 1.0f;

    /**
     * Goes false when the frame's aspect ratio changes, so onLayout re-measures the frame if no
     * measure pass ran in between.
     */
    private boolean _isImgFrameMeasured = false;

    /**
     * Stored so a resizer set before onFinishInflate still reaches the date view once it exists.
     */
    private HoroscopeDateTextView.TextResizable _textResizable;

    /**
     * Must be set before setTransitionProgress, which reads its regions and aspect ratios.
     */
    SignModel _model;

    public HoroscopeCellView(Context context) {
        super(context);
        init(context);
    }

    public HoroscopeCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoroscopeCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HoroscopeCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Every constructor reaches init; the two-argument one does so through the three-argument
        // one.
        _themeHelper = new ThemeHelper(context);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        _imageFrame = (ProportionalLayout) findViewById(R.id.sing_image_frame);
        _image = (RectNetworkImageView) findViewById(R.id.sign_image);
        _dates = (HoroscopeDateTextView) findViewById(R.id.sign_date);
        _textContainer = findViewById(R.id.sign_text_container);
        _title = (TextView) findViewById(R.id.sign_title);
        _text = (TextView) findViewById(R.id.sign_text);

        if (_textResizable != null) {
            _dates.setTextResizable(_textResizable);
        }

        // Resizing is allowed only when fully collapsed, so in-between progress never changes the
        // date text size.
        _dates.setCanResize(new HoroscopeDateTextView.CanResize() {
            @Override public boolean canResize() {
                return _progress == 0;
            }
        });

        ThemeHelper themeHelper = new ThemeHelper(getContext());
        _textContainer.setBackgroundResource(themeHelper.resolveResource(2131099692));
        _title.setTextAppearance(getContext(), themeHelper.resolveResource(2131886776));
        _dates.setTextAppearance(getContext(), 2131886776);
        _text.setTextAppearance(getContext(), themeHelper.resolveResource(2131886776));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The frame gets the cell's width as EXACTLY unless the width is UNSPECIFIED. Its height
        // is always UNSPECIFIED, so its own aspect ratio decides its height.
        int imageFrameWidthMeasureSpec = (widthMode == MeasureSpec.UNSPECIFIED) ?
                widthMeasureSpec :
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

        int imageFrameHeightMeasureSpec = (heightMode != MeasureSpec.UNSPECIFIED) ?
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) :
                heightMeasureSpec;

        measureImageFrame(imageFrameWidthMeasureSpec, imageFrameHeightMeasureSpec);

        int height = _imageFrame.getMeasuredHeight();
        // Expanded: the text container gets the height the frame leaves, in the parent's mode;
        // e.g. heightSize 900 with a 600px frame leaves 300. Collapsed: it is re-measured at its
        // previous size. In between, it is not re-measured.
        if (_progress == 1.0f) {
            int availableheight = Math.max(0, heightSize - height);
            measureChild(_textContainer, widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(availableheight, heightMode));
        } else if (_progress == 0) {
            measureChild(_textContainer, MeasureSpec.makeMeasureSpec(_textContainer.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_textContainer.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        int prefWidth = _imageFrame.getMeasuredWidth();
        int prefHeight = height;

        // Only the expanded cell counts the text container in its preferred height; otherwise the
        // preferred height is the frame's alone.
        if (_progress == 1.0f) {
            prefHeight += _textContainer.getMeasuredHeight();
        }

        int prefWidth1 = _textContainer.getMeasuredWidth();
        int maxWidth = Math.max(prefWidth, prefWidth1);
        int newWidth;
        int newHeight;

        // EXACTLY takes the given size, AT_MOST caps the preferred size, and UNSPECIFIED uses the
        // preferred size as it is.
        if (widthMode == MeasureSpec.EXACTLY) {
            newWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            newWidth = Math.min(widthSize, maxWidth);
        } else {
            newWidth = maxWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            newHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            newHeight = Math.min(heightSize, prefHeight);
        } else {
            newHeight = prefHeight;
        }

        setMeasuredDimension(newWidth, newHeight);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stores only the old size; the new one is available from getWidth and getHeight.
        _prevWidth = oldw;
        _prevHeight = oldh;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // After an aspect-ratio change with no measure pass in between, the frame is measured here
        // at the cell's full width so it lays out at the new ratio.
        if (!_isImgFrameMeasured) {
            measureImageFrame(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        int imgFrameHeight = _imageFrame.getMeasuredHeight();
        _imageFrame.layout(0, 0,
                _imageFrame.getMeasuredWidth(), imgFrameHeight);
        // The frame sits at the top-left and the text container directly below it, each at its own
        // measured width.
        _textContainer.layout(0, imgFrameHeight,
                _textContainer.getMeasuredWidth(), imgFrameHeight + _textContainer.getMeasuredHeight());
    }

    private void measureImageFrame(int meesureSpecWidth, int measureSpecHeight) {
        measureChild(_imageFrame, meesureSpecWidth, measureSpecHeight);
        _isImgFrameMeasured = true;
    }

    /**
     * Clears the flag before changing the ratio, so the next onLayout re-measures the frame if
     * onMeasure has not run.
     */
    private void setImageAspectRation(float ar) {
        _isImgFrameMeasured = false;
        _imageFrame.setAspectRatio(ar);
    }

    public void setTransitionProgress(float progress) {
        // Values outside 0..1 are clamped; e.g. 1.3 becomes 1 and takes the expanded branch.
        _progress = Math.max(0.0f, Math.min(1f, progress));

        // The date fades out while the title and text fade in.
        _dates.setAlpha((1 - _progress));
        _text.setAlpha(progress);
        _title.setAlpha(progress);

        if (_progress == 1f) {
            _textContainer.setVisibility(VISIBLE);
            _image.setRegion(_model.largeImage);
            setImageAspectRation(_model.largeAr);
        } else if (_progress == 0f) {
            _textContainer.setVisibility(GONE);
            _image.setRegion(_model.smallImage);
            setImageAspectRation(_model.smallAr);
        } else {
            _textContainer.setVisibility(VISIBLE);
            final Drawable drawable = _image.getDrawable();
            // With no drawable loaded, only the aspect ratio is blended and the region stays as it
            // was; e.g. smallAr 1.0 and largeAr 2.0 at progress 0.5 give 1.5.
            if (drawable == null) {
                float ar = _model.smallAr + (_model.largeAr - _model.smallAr) * progress;
                setImageAspectRation(ar);
                return;
            }
            final float drawableWidth = drawable.getIntrinsicWidth();
            final float drawableHeight = drawable.getIntrinsicHeight();

            RectF smallRegion = _model.smallImage;
            RectF largeRegion = _model.largeImage;

            // Each edge moves linearly from the small region to the large one. The frame's ratio
            // then comes from the region's pixel size in the drawable; e.g. a 1000x800 drawable
            // with a region 1.0 wide and 0.5 high gives 1000/400 = 2.5.
            float region_left = smallRegion.left + (largeRegion.left - smallRegion.left) * progress;
            float region_top = smallRegion.top + (largeRegion.top - smallRegion.top) * progress;
            float region_right = smallRegion.right + (largeRegion.right - smallRegion.right) * progress;
            float region_bottom = smallRegion.bottom + (largeRegion.bottom - smallRegion.bottom) * progress;
            float newWidth = (region_right - region_left) * drawableWidth;
            float newHeight = (region_bottom - region_top) * drawableHeight;

            _image.setRegion(new RectF(region_left, region_top, region_right, region_bottom));
            // A zero or negative size, as from a drawable reporting an intrinsic size of -1, keeps
            // the previous ratio.
            if (newHeight > 0 && newWidth > 0) {
                setImageAspectRation(newWidth / newHeight);
            }
        }
    }

    public int getPrevWidth() {
        return _prevWidth;
    }

    public int getPrevHeight() {
        return _prevHeight;
    }

    /**
     * Works before or after inflation; without a date view yet, onFinishInflate applies the stored
     * resizer.
     */
    public void setTextResizable(HoroscopeDateTextView.TextResizable resizable) {
        _textResizable = resizable;
        if (_dates != null) {
            _dates.setTextResizable(resizable);
        }
    }
}
