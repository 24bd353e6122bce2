/*
 * Builds an article card as a view group: a network image on top, then optional headline, deck and
 * byline text views, then an open/close button, all drawn over a shadow drawable whose padding
 * insets the content. initViews creates the five children in a fixed order and loads drawables and
 * spacing, and resetViewContent reloads the shadow and spacing when an instance is reused.
 * onMeasure stacks child heights in the same order and with the same margins that onLayout uses to
 * place them, so a change to one pass must be mirrored in the other. The text setters show or hide
 * their view by whether the text is null, and both passes skip GONE children. A parent must
 * measure this view with an UNSPECIFIED height.
 */
package com.lorvalor.rainbow.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalor.network.AnimatedImageLoader;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.text.TextAppearanceFabric;
import com.lorvalor.rainbow.util.ThemeHelper;

/**
 * Custom view that shows an embedded article card: media, headline, deck, byline and an open/close button.
 */
public class EmbeddedArticleView extends ViewGroup {
    /**
     * Size 0 with mode UNSPECIFIED, passed wherever a child may take as much height as it wants.
     */
    private static final int MEASURE_SPEC_UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private Drawable shadowDrawable;
    private Drawable openButtonDrawable;
    private Drawable closeButtonDrawable;
    private NetworkAnimatedImageView mediaView;
    private TextView titleView;
    private TextView deckView;
    private TextView bylineView;
    private TextView openButton;
    private int embeddedContentPadding = 0;
    private int titleMarginBottom;
    private int deckMarginBottom;
    private int bylineMarginBottom;
    private int openButtonTopPadding;
    /**
     * Filled from the shadow drawable's own padding and added to the view padding in both measure
     * and layout, so content sits inside the shadow's border.
     */
    private final Rect drawablePadding = new Rect();
    /**
     * Starts true so that setOpenCloseButton(false) in initViews sees a change and sets the
     * button's text and icon; if it started false, that first call would do nothing.
     */
    private boolean isOpen = true;
    /**
     * When true, onMeasure forces the media view to the full content width and derives its height
     * from the expected aspect ratio.
     */
    private boolean upScale;
    /**
     * A field initializer runs after the super constructor, so getContext() already returns the
     * context here.
     */
    private final ThemeHelper themeHelper = new ThemeHelper(getContext());
    private SpannableString openButtonOpenText;
    private SpannableString openButtonCloseText;


    /**
     * @param context The {@link Context} that the View is working in.
     * @param attrs The {@link AttributeSet} the view is based on.
     * @param defStyleAttr Theme style.
     */
    public EmbeddedArticleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This path has no style resource, so 0 is passed.
        initViews(attrs, defStyleAttr, 0);
    }

    /**
     * @param context The {@link Context} that the View is working in.
     * @param attrs The {@link AttributeSet} the view is based on.
     * @param defStyleAttr Theme style.
     * @param defStyleRes Theme style.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmbeddedArticleView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * @param context The {@link Context} that the View is working in.
     */
    public EmbeddedArticleView(final Context context) {
        this(context, null);
    }

    /**
     * @param context The {@link Context} that the View is working in.
     * @param attrs The {@link AttributeSet} the view is based on.
     */
    public EmbeddedArticleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint({"RtlHardcoded"})
    private void initViews(final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        final Context context = getContext();
        final Resources res = context.getResources();
        // Without a background a view group skips onDraw, which paints the shadow card.
        setWillNotDraw(false);

        // Children are added in top-to-bottom order, the same order onMeasure and onLayout walk
        // them.
        mediaView = new NetworkAnimatedImageView(context);
        mediaView.setAdjustViewBounds(true);
        addView(mediaView);

        // The text views start GONE and become visible only once a non-null text is set.
        titleView = new TextView(context);
        titleView.setGravity(Gravity.LEFT);
        titleView.setVisibility(GONE);
        addView(titleView);

        deckView = new TextView(context);
        deckView.setGravity(Gravity.LEFT);

        deckView.setVisibility(GONE);
        addView(deckView);

        bylineView = new TextView(context);
        bylineView.setGravity(Gravity.LEFT);
        bylineView.setVisibility(GONE);
        addView(bylineView);

        closeButtonDrawable = res.getDrawable(2131230876);
        openButtonDrawable = res.getDrawable(2131230919);
        // Both labels carry the same text appearance span over their full length, so swapping the
        // text in setOpenCloseButton keeps the styling.
        openButtonOpenText = new SpannableString(context.getString(2131820814));
        openButtonOpenText.setSpan(TextAppearanceFabric.initWpTextAppearanceSpan(context, 2131886729), 0, openButtonOpenText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        openButtonCloseText = new SpannableString(context.getString(2131820811));
        openButtonCloseText.setSpan(TextAppearanceFabric.initWpTextAppearanceSpan(context, 2131886729), 0, openButtonCloseText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        openButton = new TextView(context);
        openButton.setTextAppearance(context, 2131886729);
        // setCompoundDrawables uses the drawable's current bounds; setOpenCloseButton then
        // replaces this icon using intrinsic bounds.
        openButton.setCompoundDrawables(null, null, res.getDrawable(2131231226), null);
        openButton.setGravity(Gravity.LEFT);
        openButton.setBackgroundResource(2131230854);
        // Because isOpen starts true, this flips it to false and shows the open label and open
        // drawable.
        setOpenCloseButton(false);
        addView(openButton);

        shadowDrawable = res.getDrawable(themeHelper.resolveResource(2131230828));
        // Copies the shadow's padding into drawablePadding; measure and layout read these insets.
        shadowDrawable.getPadding(drawablePadding);

        resetDimens(res);
    }

    /**
     * Reads every spacing value from resources; called from initViews and again from
     * resetViewContent.
     */
    private void resetDimens(Resources res) {
        final int openButtonRequiredTouchSize = res.getDimensionPixelSize(2131165327);
        final int openButtonSidePadding = res.getDimensionPixelSize(2131165326);
        // The same size is used as top and bottom padding, so the button grows by twice that value
        // in height.
        openButton.setPadding(openButtonSidePadding, openButtonRequiredTouchSize, openButtonSidePadding, openButtonRequiredTouchSize);

        embeddedContentPadding = res.getDimensionPixelSize(2131165788);
        titleMarginBottom = res.getDimensionPixelSize(2131165789);
        deckMarginBottom = res.getDimensionPixelSize(2131165785);
        bylineMarginBottom = res.getDimensionPixelSize(2131165776);
        openButtonTopPadding = res.getDimensionPixelSize(2131165549);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int myMeasuredWidth;
        int myMeasuredHeight;
        // Subtracts both view padding and shadow padding; for example, view padding 8 + 8 and
        // shadow padding 4 + 4 leave 24 px less than the spec width.
        final int horizontalPadding = getPaddingLeft() + getPaddingRight() + drawablePadding.left + drawablePadding.right;
        final int verticalPadding = getPaddingTop() + getPaddingBottom() + drawablePadding.top + drawablePadding.bottom;

        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // Any other height mode throws, so this view can only sit in a parent that measures it
        // with unlimited height.
        if (heightSpecMode != MeasureSpec.UNSPECIFIED) {
            throw new UnsupportedOperationException("EmbeddedArticleView cannot support any heightSpecMode other then UNSPECIFIED");
        }

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified width counts as 0, which makes maxWidth 0 below.
        final int widthSpecSize = widthSpecMode == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);

        myMeasuredHeight = 0;

        // Clamped at 0 so padding wider than the spec cannot give a negative width.
        final int maxWidth = Math.max(0, widthSpecSize - horizontalPadding);

        myMeasuredWidth = maxWidth;

        // Without upscale, the media view chooses its own size, bounded by maxWidth in the
        // parent's width mode.
        if (!upScale){
            mediaView.measure(widthSpecMode == MeasureSpec.UNSPECIFIED ? MEASURE_SPEC_UNSPECIFIED : MeasureSpec.makeMeasureSpec(maxWidth,
                widthSpecMode), MEASURE_SPEC_UNSPECIFIED);
        }
        else {
            final float expectedAspectRatio = mediaView.getExpectedAspectRatio();
            // For example, maxWidth 600 with ratio 2.0 gives height 300; a ratio of 0 or below
            // falls back to 1.5, giving 400.
            final int scaledHeight = (int) (maxWidth / (expectedAspectRatio <= 0 ? 1.5f : expectedAspectRatio));

            mediaView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }
        final int measuredMediaViewWidth = mediaView.getMeasuredWidth();
        // A media view measured at width 0 adds no height and leaves the card width at maxWidth.
        if (measuredMediaViewWidth > 0){
            myMeasuredWidth = Math.min(measuredMediaViewWidth, maxWidth);
            myMeasuredHeight += mediaView.getMeasuredHeight();
        }

        myMeasuredHeight += embeddedContentPadding;
        // Text children get AT_MOST the card width minus content padding on both sides, for
        // example 600 - 2 * 16 = 568.
        final int internalWidth = myMeasuredWidth - 2 * embeddedContentPadding;
        final int internalWidthSpec = MeasureSpec.makeMeasureSpec(internalWidth, MeasureSpec.AT_MOST);

        if (titleView.getVisibility() != GONE) {
            titleView.measure(internalWidthSpec, MEASURE_SPEC_UNSPECIFIED);
            myMeasuredHeight += titleView.getMeasuredHeight() + titleMarginBottom;
        }

        if (deckView.getVisibility() != GONE){
            deckView.measure(internalWidthSpec, MEASURE_SPEC_UNSPECIFIED);
            myMeasuredHeight += deckView.getMeasuredHeight() + deckMarginBottom;
        }

        if (bylineView.getVisibility() != GONE){
            bylineView.measure(internalWidthSpec, MEASURE_SPEC_UNSPECIFIED);
            myMeasuredHeight += bylineView.getMeasuredHeight() + bylineMarginBottom;
        }

        // The button is always measured and counted, unlike the text views.
        openButton.measure(internalWidthSpec, MEASURE_SPEC_UNSPECIFIED);
        myMeasuredHeight += openButton.getMeasuredHeight() + openButtonTopPadding;

        // The reported width is the full spec size, while the children were measured against the
        // narrower myMeasuredWidth.
        setMeasuredDimension(widthSpecSize, myMeasuredHeight + verticalPadding);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom){
        final int leftWithPadding = getPaddingLeft();
        final int rightWithPadding = getMeasuredWidth() - getPaddingRight();
        final int topWithPadding = getPaddingTop();
        final int bottomWithPadding = getMeasuredHeight() - getPaddingBottom();
        // The shadow covers the area inside the view padding; children are placed further in by
        // drawablePadding.
        shadowDrawable.setBounds(leftWithPadding, topWithPadding, rightWithPadding, bottomWithPadding);

        final int leftPadded = leftWithPadding + drawablePadding.left;
        final int rightPadded = rightWithPadding - drawablePadding.right;
        final int topPadded = topWithPadding + drawablePadding.top;

        final int mediaWidth = mediaView.getMeasuredWidth();
        // Centers the media horizontally: with leftPadded 10, rightPadded 610 and media width 400,
        // the left edge is 10 + (600 - 400) / 2 = 110.
        final int mediaLeftPadded = leftPadded + (rightPadded - leftPadded - mediaWidth) / 2;
        final int mediaHeight = mediaView.getMeasuredHeight();
        mediaView.layout(mediaLeftPadded, topPadded, mediaLeftPadded+ mediaWidth, topPadded + mediaHeight);

        // The content padding is added below the media even when its height is 0, matching the
        // unconditional addition in onMeasure.
        int currentTop = topPadded + mediaHeight + embeddedContentPadding;
        int currentLeft = leftPadded + embeddedContentPadding;

        if (titleView.getVisibility() != GONE) {
            titleView.layout(currentLeft, currentTop, currentLeft+ titleView.getMeasuredWidth(), currentTop + titleView.getMeasuredHeight());
            // Each next top is the previous child's bottom plus its margin, the same sum onMeasure
            // adds to the height.
            currentTop = titleView.getBottom() + titleMarginBottom;
        }

        if (deckView.getVisibility() != GONE) {
            deckView.layout(currentLeft, currentTop, currentLeft+ deckView.getMeasuredWidth(), currentTop + deckView.getMeasuredHeight());
            currentTop = deckView.getBottom() + deckMarginBottom;
        }

        if (bylineView.getVisibility() != GONE) {
            bylineView.layout(currentLeft, currentTop, currentLeft + bylineView.getMeasuredWidth(), currentTop + bylineView.getMeasuredHeight());
            currentTop = bylineView.getBottom() + bylineMarginBottom;
        }

        // The button's top padding follows whichever text view was laid out last, or the media if
        // all are GONE.
        currentTop += openButtonTopPadding;
        openButton.layout(currentLeft, currentTop, currentLeft + openButton.getMeasuredWidth(), currentTop + openButton.getMeasuredHeight());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Drawn in onDraw, which runs before the children are drawn, so the shadow card appears
        // behind them.
        shadowDrawable.draw(canvas);
    }

    /**
     * Call to reset the view so that it can be recycled as a view holder.
     */
    public final void resetViewContent() {
        // Reloads the shadow through the theme helper and re-reads the spacing, so a reused
        // instance picks up current resources.
        Resources res = getContext().getResources();
        shadowDrawable = res.getDrawable(themeHelper.resolveResource(2131230828));
        resetDimens(res);

        // Integer.MAX_VALUE lifts the width cap; with upscale on, an aspect ratio of
        // Float.MAX_VALUE makes the scaled height truncate to 0 until setImageReservedSpace sets a
        // real ratio.
        mediaView.setMaxWidth(Integer.MAX_VALUE);
        mediaView.setExpectedAspectRatio(Float.MAX_VALUE);
        mediaView.setSizeDirty();
        // Returns the button to its closed state and drops any click listener left by the previous
        // content.
        setOpenCloseButton(false);
        setOpenClickListener(null);
    }

    private Drawable getOpenCloseDrawable() {
        // Returns the icon for the action the button offers: the close drawable while open, the
        // open drawable while closed.
        return isOpen ? closeButtonDrawable : openButtonDrawable;
    }

    /** Set the image to be shown on the media view.
     *
     * @param url Url of the image to be shown.
     * @param imageLoader Loader for the image.
     */
    public final void setImageUrl(final String url, final AnimatedImageLoader imageLoader) {
        mediaView.setImageUrl(url, imageLoader);
    }

    /** Set the image expected size to set the aspect ratio/max size on the ImageView.
     *
     * @param videoWidth Desired width of the ImageView.
     * @param videoHeight Desired height of the ImageView.
     */
    public final void setImageReservedSpace(final int videoWidth, final int videoHeight) {
        mediaView.setMaxWidth(videoWidth);
        // The ratio is width over height in floating point; for example, 1280 x 720 gives about
        // 1.78, which upscale mode divides into the width to get the height.
        mediaView.setExpectedAspectRatio(videoWidth/(videoHeight * 1.0f));
    }

    /**
     * set the state of the open button.
     */
    public void setOpenCloseButton(final boolean isOpen) {
        // Does nothing when the state is unchanged, so repeated calls leave the text and icon as
        // they are.
        if (isOpen != this.isOpen) {
            // While open, the button shows the close label; while closed, it shows the open label.
            openButton.setText(isOpen ? openButtonCloseText : openButtonOpenText);
            this.isOpen = isOpen;
            openButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getOpenCloseDrawable(), null);
        }
    }

    /**
     * @param l click listener for open button.
     */
    public void setOpenClickListener(final OnClickListener l) {
        openButton.setOnClickListener(l);
    }

    /**
     * set the deck text
     */
    public void setDeckText(final CharSequence deckText) {
        deckView.setText(deckText);
        // Only null hides the view; an empty string still leaves it VISIBLE, and its height and
        // margin are counted in measure.
        deckView.setVisibility(deckText == null ? GONE : VISIBLE);
    }

    /**
     * set the headline
     */
    public void setHeadlineText(final CharSequence headline) {
        titleView.setText(headline);
        titleView.setVisibility(headline == null ? GONE : VISIBLE);
    }

    /**
     * set the byline text
     */
    public void setBylineText(final CharSequence byline) {
        bylineView.setText(byline);
        bylineView.setVisibility(byline == null ? GONE : VISIBLE);
    }

    /**
     * If upscale is set to true then this will scale the image to the maxWidth and then determine the height by using
     * the expect aspectRatio;
     */
    public void setUpscale(boolean upscale) {
        // Only stores the flag; it takes effect the next time onMeasure runs.
        this.upScale = upscale;
    }

    /**
     * @return if the embedded image should be upScaled.
     */
    public boolean getUpscale() {
        return upScale;
    }
}
