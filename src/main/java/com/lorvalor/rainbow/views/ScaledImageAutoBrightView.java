package com.lorvalor.rainbow.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lorvalor.network.views.BottomCropNetworkAnimatedImageView;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.nativecontent.ImageItem;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;

/***
 * View optimized for line based images templates.
 * Provides two custom view area: the imageView (bottom cropped image) and the overlayView representing any overlay over image
 */
public class ScaledImageAutoBrightView extends AutoBrightView implements OverlayView {

    private float scale;

    private BottomCropNetworkAnimatedImageView imageView;
    private LineColoredTextView titleView;
    private LineColoredTextView creditTextView;
    private View overlayView;
    private boolean overlayEnabled = false;
    private ColorDrawable mTopLineColor;
    private ColorDrawable mTopLineBottomMargin;
    private ColorDrawable mSectionColor;
    private int mTitleViewTopMargin;
    public ScaledImageAutoBrightView(Context context) {
        super(context);
    }

    public ScaledImageAutoBrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledImageAutoBrightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public ScaledImageAutoBrightView(Context context, String title, ImageItem image,
                                     int sectionColor, int fontColor, int template, float scale) {
        super(context);

        // Must run before setData, which uses the child views that initTemplate creates.
        setTemplateData(image, sectionColor, fontColor, template, scale);
        String url = image.getImageURL();

        setData(title, url, image.getImageWidth(), image.getImageHeight());
    }
    public String getImageUrl() {
        return imageView.getImageUrl();
    }
    /**
     * Getter for the overlayView
     * @return Returns overlayView
     */
    @Override
    public View getOverlayView() {
        return overlayView;
    }
    /**
     * Set the {@link ImageItem} contained within to the specified data.
     *
     * @param image         an {@link ImageItem} to be contained within this view.
     * @param template      the template type on which this view is being instantiated. This determines the styling of the view.
     * @param sectionColor  The color of the containing section as an {@code int}
     * @param fontColor     The color of the text as an {@code int}
     * @param scale         The relative size of the this section
     */
    public final void setTemplateData(ImageItem image, int sectionColor, int fontColor, int template, float scale) {

        this.template = template;
        setSectionColor(sectionColor);
        setFontColor(fontColor);
        // -1 means no section background; because -1 is also the int value of Color.WHITE, an
        // opaque white section color gets no drawable here either.
        mSectionColor = sectionColor != -1 ? new ColorDrawable(sectionColor) : null;
        this.scale = scale;
        setPadding(0, 0, 0, 0);
        initTemplate(image, sectionColor);
    }

    private void initTemplate(ImageItem item, int sectionColor){
        Resources res = getResources();
        String captionShort = "";
        // Templates 5 and 7 always use a white background and black text, whatever colors are
        // passed in.
        if (template == 5 || template == 7) {
            if (item != null) {
                captionShort = item.getImageCaption();
            }
            mSectionColor = new ColorDrawable(Color.WHITE);
            setFontColor(Color.BLACK);
        }
        // Only template 7 gets the colored top line with the white band below it.
        if (template == 7) {
            mTopLineColor = new ColorDrawable(sectionColor);
            mTopLineBottomMargin = new ColorDrawable(Color.WHITE);
        }
        imageView = new BottomCropNetworkAnimatedImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ((NetworkAnimatedImageView) imageView).needSizeDirty = false;
        addView(imageView);
        imageView.setIgnoreSizeInRequest(true);
        titleView = new LineColoredTextView(getContext());

        int titlePaddingTop = (int) (res.getDimensionPixelSize(
                R.dimen.template1_title_padding) * scale);
        int titlePaddingBottom = titlePaddingTop;
        if(template == 5 ) {
            titlePaddingBottom = (int) (res.getDimensionPixelSize(
                    R.dimen.template20_subtitle_bottom_padding) * scale);
        }
        // The top padding is reused for both sides, so only the bottom can differ, and only for
        // template 5.
        titleView.setPadding(titlePaddingTop, titlePaddingTop, titlePaddingTop, titlePaddingBottom);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(
                R.dimen.template10_title_font_size) * (scale == 1.0f ? 1.0f : scale * 2.0f));
        if(template == 5 ) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(
                    R.dimen.template20_subtitle_font_size) * (scale == 1.0f ? 1.0f : scale * 2.0f));
        }
        titleView.setTypeface(WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", getContext()));
        titleView.setTextColor(getFontColor());
        if(template == 5) {
            titleView.setUnderLine(getResources().getDimensionPixelSize(R.dimen.template20_subtitle_underline_height), sectionColor);
        }
        TypedValue tv = new TypedValue();
        res.getValue(R.dimen.template10_title_line_spacing_multiplier, tv, true);
        titleView.setLineSpacing(res.getDimensionPixelSize(R.dimen.template10_title_line_spacing_add),
                tv.getFloat());

        mTitleViewTopMargin = res.getDimensionPixelSize(R.dimen.template10_title_top_margin);

        addView(titleView);

        // Credit view will be added even if item is or item.getImageCaption() is null because
        // the height of the view will be used to make the main content fill available space
        // while the background color is applied from the top of the view to the top of the
        // credit view if it exists.
        if (captionShort == null) {
            captionShort = "";
        }

        creditTextView = new LineColoredTextView(getContext());
        int creditPaddingTop = res.getDimensionPixelSize(R.dimen.template7_credit_line_padding);
        int horizontalPaddingCredit = res.getDimensionPixelSize(R.dimen.template7_credit_side_padding);
        creditTextView.setPadding(horizontalPaddingCredit, creditPaddingTop, 0, 0);
        creditTextView.setText(captionShort);
        creditTextView.setGravity(Gravity.LEFT);
        creditTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(
                R.dimen.template7_credit_font_size));

        creditTextView.setTextColor(res.getColor(R.color.template7_credit_font_color));
        addView(creditTextView);
        // Inflated without attaching, so the overlay stays out of the layout until
        // enableOverlay(true).
        overlayView = LayoutInflater.from(getContext()).inflate(R.layout.video_overlay_view, this, false);
        overlayView.setVisibility(GONE);
    }

    /**
     * Sets the overlayView loaded in xml and adds it to the layout, or removes it
     * @param enable Whether the overlayView should be shown
     */
    @Override
    public final void enableOverlay(boolean enable) {
        // The guard keeps the overlay from being added twice, which would throw because it would
        // already have a parent; it is only in the hierarchy while enabled.
        if (enable != overlayEnabled) {
            overlayEnabled = enable;
            if (enable) {
                overlayView.setVisibility(VISIBLE);
                addView(overlayView);
            } else {
                removeView(overlayView);
            }
        }
    }

    /**
     * Prepares the title, image and expected dimensions that the ImageView should grow to in the view size phase,
     * in order to fill the available width and preserve aspect ratio.
     * @param title The title of the image
     * @param url The URL of the image
     * @param width The nominal "actual" pixel width of the image - actual images may be smaller due to failed requests
     * @param height The nominal "actual" pixel height of the image - actual images may be smaller due to failed requests
     */
    public final void setData(String title, String url, Integer width, Integer height) {

        // The ratio and max width change only when both sizes are positive; otherwise the earlier
        // values stay.
        if (height != null && width != null && width > 0 && height > 0) {
            imageView.setExpectedAspectRatio((float) height / (float) width);
            imageView.setMaxWidth(width);
        }
        imageView.setIgnoreSizeInRequest(true);
        imageView.setImageUrl(url, RainbowApplication.getInstance().animatedImageLoader);
        titleView.setText(title);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Every child size here is derived from the width, so there is nothing to measure against
        // without one.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            throw new UnsupportedOperationException("ScaledImageAutoBrightView does not" +
                    " support an unspecified width measure spec");
        }

        int finalHeightUsed = 0;

        int widthUsed = getPaddingLeft() + getPaddingRight();
        int heightUsed = getPaddingTop() + getPaddingBottom();

        int contentWidth = width - widthUsed;
        int contentHeight = width - heightUsed;

        int widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);

        // Need to measure title first because imageView should get the rest of the height
        titleView.measure(widthSpec, heightSpec);

        // Subtract title's height and margin from height of content
        heightUsed += titleView.getMeasuredHeight() + mTitleViewTopMargin;
        int maxChildContentHeight = contentHeight - (heightUsed - getPaddingTop() - getPaddingBottom());

        imageView.setMaxWidth(contentWidth);
        int aspectHeight = 0;
        float expectedAspectRatio = imageView.getExpectedAspectRatio();
        // With no known ratio the image takes all the height left after the title.
        if (expectedAspectRatio == 0.0f) {
            aspectHeight = maxChildContentHeight;
        } else {
            aspectHeight = (int) (expectedAspectRatio * contentWidth);
        }
        // The image never grows past the space the title leaves, even if its ratio asks for more.
        aspectHeight = Math.min(aspectHeight, maxChildContentHeight);

        widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(aspectHeight, MeasureSpec.EXACTLY);
        imageView.measure(widthSpec, heightSpec);

        // Get credit line height by measuring it
        int creditSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
        int heightUsedSpec = MeasureSpec.makeMeasureSpec(maxChildContentHeight, MeasureSpec.AT_MOST);

        creditTextView.measure(creditSpec, heightUsedSpec);

        // The overlay is sized exactly to the image so it covers it one to one.
        if(overlayEnabled) {
            widthSpec = MeasureSpec.makeMeasureSpec(
                    imageView.getMeasuredWidth(), MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(
                    imageView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            overlayView.measure(widthSpec, heightSpec);
        }

        // Height is the width minus the unused part of the child budget, so the credit line adds
        // nothing. Example: width 1000, no padding, title 200 plus margin 20 gives a 780 budget; a
        // 0.5 ratio gives a 500 image, so 1000 - (780 - 500) = 720, which is 500 + 20 + 200.
        finalHeightUsed += width - (maxChildContentHeight - imageView.getMeasuredHeight());

        setMeasuredDimension(width, finalHeightUsed);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int width = right - paddingRight - left;
        int yOffset = paddingTop;
        int topYOffset = 0;

        // Layout imageView
        int currentOffset = (width - paddingLeft) - imageView.getMeasuredWidth();
        // Centers the child within the space between the left padding and the right edge.
        int xCentered = currentOffset / 2 + paddingLeft;
        yOffset += imageView.getMeasuredHeight();
        int bottomYOffset = yOffset;
        imageView.layout(xCentered, topYOffset + paddingTop, xCentered + imageView.getMeasuredWidth(), bottomYOffset);
        if(overlayEnabled) {
            overlayView.layout(xCentered, topYOffset + paddingTop, xCentered +
                    imageView.getMeasuredWidth(), bottomYOffset);
        }

        // Since the Title View is not drawn from top to bottom, we need to adjust for the title's margin
        yOffset += mTitleViewTopMargin;
        topYOffset = yOffset;

        // Layout titleView
        currentOffset = (width - paddingLeft) - titleView.getMeasuredWidth();
        xCentered = currentOffset / 2 + paddingLeft;
        yOffset += titleView.getMeasuredHeight();
        bottomYOffset = yOffset;

        titleView.layout(xCentered, topYOffset, xCentered + titleView.getMeasuredWidth(), bottomYOffset);

        // The credit line ends at the title's top, so it sits over the bottom of the image and the
        // margin rather than getting its own row.
        creditTextView.layout(0, topYOffset - creditTextView.getMeasuredHeight(),
                creditTextView.getMeasuredWidth(), topYOffset);

        if (mSectionColor != null) {
            int sbTop = topYOffset;
            int sbLeft = paddingLeft;
            int sbRight = width;
            int sbBottom = titleView.getBottom();
            // These templates stretch the background up by the credit height so the caption sits
            // on the white band.
            if (template == 7 || template == 5) {
                sbTop -= creditTextView.getMeasuredHeight();
            }
            mSectionColor.setBounds(sbLeft, sbTop, sbRight, sbBottom);
        }

        // Set the bounds for the background accents
        if (mTopLineColor != null) {

            int rbTop = paddingTop;
            int rbLeft = paddingLeft;
            int rbRight = width;
            // Both accent bands scale with the content width. Example: at 620 px wide the colored
            // line is 15 px and the white band below it 7 px, after int truncation.
            int rbBottom = (int) (rbTop + (width - paddingLeft) * 0.024193548F);
            mTopLineColor.setBounds(rbLeft, rbTop, rbRight, rbBottom);

            int rbBottomTop = rbBottom;
            int rbBottomBottom = (int)(rbBottomTop+ (width - paddingLeft) * 0.012096774F);
            mTopLineBottomMargin.setBounds(rbLeft, rbBottomTop, rbRight, rbBottomBottom);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Painting the section background just before the title puts it over the image, which is
        // added first, and under the title and credit line, which are added later.
        if (mSectionColor != null && child == titleView) {
            mSectionColor.draw(canvas);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after all children, so the accent line covers the top of the image and any
        // overlay.
        if (mTopLineColor != null) {
            mTopLineColor.draw(canvas);
            mTopLineBottomMargin.draw(canvas);
        }
    }

    @Override
    public final void setColors(int sectionColor, int fontColor) {
        super.setColors(sectionColor, fontColor);
        // Same override as in initTemplate, so a color change cannot undo the white background and
        // black text of these templates.
        if (template == 5 || template == 7)   {
            mSectionColor = new ColorDrawable(Color.WHITE);
            setFontColor(Color.BLACK);
        } else {

            // Rebuilt from the stored section color so a -1 drops the background again.
            mSectionColor = getSectionColor() != -1 ?
                    new ColorDrawable(getSectionColor()) : null;
        }
        if (template == 7) {
            mTopLineColor = new ColorDrawable(getSectionColor());
            mTopLineBottomMargin = new ColorDrawable(Color.WHITE);
        }
        if(template == 5) {
            titleView.setUnderLine(getResources().getDimensionPixelSize(R.dimen.template20_subtitle_underline_height), getSectionColor());
        }
        titleView.setTextColor(getFontColor());

        // The new drawables get their bounds in onLayout.
        requestLayout();
        invalidate();
    }

    @Override
    public final boolean hasCustomBackground() {
        return false;
    }
}
