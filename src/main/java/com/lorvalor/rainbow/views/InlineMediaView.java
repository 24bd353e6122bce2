/*
 * Lays out a network-loaded image with an optional section hat overlapping its top, an optional
 * caption below it, an optional overlay matching the image's size, and a video icon drawn centered
 * over the image. The constructors build the children once through initViews. onMeasure sizes the
 * hat, image, overlay and caption in that order, and onLayout places them from those measured
 * sizes and sets the icon's bounds. The icon is shown only after the image listener callbacks
 * apply the flag stored by setImageUrl. resetContent puts the caption, hat, image sizing, icon
 * flags and overlay back to their starting state so an instance can be reused.
 */
package com.lorvalor.rainbow.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lorvalor.network.AnimatedImageLoader;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.ThemeHelper;

public class InlineMediaView extends ViewGroup implements NetworkAnimatedImageView.ImageLoadListener, OverlayView {
	/**
	 * Size 0 with UNSPECIFIED mode, which lets a child choose its own height.
	 */
	public static final int UNSPECIFIED_MEASURE_SPEC = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

	/**
	 * Set only from the videoIcon style attribute in initViews; its bounds are recomputed on every
	 * onLayout.
	 */
	private Drawable videoIcon = null;
	/**
	 * Read by dispatchDraw; setShowVideoIcon invalidates only when the value actually changes.
	 */
	private boolean showVideoIcon = false;

	private boolean overlayEnabled = false;
	/**
	 * Stored by setImageUrl and applied to showVideoIcon once the image loads or is re-requested.
	 */
	private boolean showVideoIconOnLoad = false;
	/**
	 * When true, onMeasure forces the image to the full available width, with a height taken from
	 * its expected aspect ratio.
	 */
	private boolean upScale = false;
	private NetworkAnimatedImageView mediaImage;
	private TextView caption;
	private TextView sectionHat;
	/**
	 * Inflated against this view for its layout params but not attached; enableOverlay adds and
	 * removes it.
	 */
	private View overlayView;

	/**
	 * Horizontal inset applied to each side of the caption.
	 */
	private int captionSideInset;

	public InlineMediaView(Context context) {
		super(context);

		initViews(null, 0, 0);
	}

	public InlineMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(attrs, 0, 0);
	}

	public InlineMediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(attrs, defStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InlineMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		initViews(attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Children are added in the order image, caption, hat, so the hat draws above the image it
	 * overlaps; the overlay is added later, so it draws above all three.
	 */
	private void initViews(AttributeSet attrs, int defStyle, int defStyleRes) {
		Context context = getContext();
		Resources resources = context.getResources();

		if(attrs != null) {
			TypedArray mediaItemTypedArray = context.obtainStyledAttributes(attrs, R.styleable
					.InlineMediaView, defStyle, defStyleRes);

			if(mediaItemTypedArray.hasValue(R.styleable.InlineMediaView_videoIcon)) {
				videoIcon = mediaItemTypedArray.getDrawable(R.styleable.InlineMediaView_videoIcon);
			}

			// The TypedArray goes back to a shared pool here and must not be read afterwards.
			mediaItemTypedArray.recycle();
		}

		// For the accessibility readers when there is no caption.
		setContentDescription(context.getString(R.string.article_image));

		mediaImage = new NetworkAnimatedImageView(context);
		mediaImage.setAdjustViewBounds(true);
		addView(mediaImage);

		ThemeHelper themeHelper = new ThemeHelper(context);

		caption = new TextView(context);
		caption.setTextAppearance(context, themeHelper.resolveResource(2131886740));
		caption.setGravity(Gravity.START);
		caption.setEllipsize(TextUtils.TruncateAt.END);
		// The caption starts hidden; setCaptionText shows it only for non-empty text.
		caption.setVisibility(View.GONE);
		caption.setPadding(0, resources.getDimensionPixelSize(R.dimen.inline_media_top_padding), 0, 0);

		TypedValue outValue = new TypedValue();
		// Resolving the dimen reference lets it hold a plain float, used as a line spacing
		// multiplier with no extra spacing added.
		context.getResources().getValue(R.dimen.caption_line_spacing_multiplier, outValue, true);
		caption.setLineSpacing(0, outValue.getFloat());

		addView(caption);

		sectionHat = new TextView(context);
		sectionHat.setVisibility(View.GONE);
		sectionHat.setGravity(Gravity.CENTER);
		setSectionHatAppearance(context, R.style.FlowArticleTheme_SectionTextStyle_HatContent_InArticle);
		setSectionHatPadding(
				resources.getDimensionPixelSize(R.dimen.section_article_hat_top_bottom_padding),
				resources.getDimensionPixelSize(R.dimen.section_article_hat_start_end_padding)
		);
		sectionHat.setBackgroundResource(R.drawable.section_hat_bg);
		// MarginLayoutParams are required because onMeasure, onLayout and resetContent cast the
		// hat's params to read or set topMargin.
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                                             ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.in_article_section_hat_padding);
		sectionHat.setLayoutParams(layoutParams);

		addView(sectionHat);

		// Passing this view with attachToRoot false gives the overlay layout params from this
		// parent without adding it as a child.
		overlayView = LayoutInflater.from(context).inflate(R.layout.overlay_youtube, this, false);
		overlayView.setVisibility(GONE);
	}

	private void setSectionHatPadding(int topBottom, int startEnd) {
		sectionHat.setPadding(startEnd, topBottom, startEnd, topBottom);
	}

	@SuppressWarnings("deprecation")
	private void setSectionHatAppearance(Context context, int resId) {
		sectionHat.setTextAppearance(context, resId);
	}

	@SuppressWarnings("unused")
	public void setSectionHatText(CharSequence sectionHatText) {
		this.sectionHat.setText(sectionHatText);
		// Null or empty text hides the hat, and onMeasure and onLayout then skip it.
		this.sectionHat.setVisibility(TextUtils.isEmpty(sectionHatText) ? GONE : View.VISIBLE);
	}

	public void setCaptionText(CharSequence captionText) {
		this.caption.setVisibility(TextUtils.isEmpty(captionText) ? GONE : View.VISIBLE);

		this.caption.setText(captionText);

		// The caption-based description replaces the default only for non-empty text; clearing the
		// caption leaves the last description in place.
		if(!TextUtils.isEmpty(captionText)) {
			setContentDescription(
					getContext().getResources().getString(R.string.article_image_with_caption, captionText));
		}
	}

	@SuppressWarnings("unused")
	public void setCaptionMovementMethod(MovementMethod movementMethod) {
		this.caption.setMovementMethod(movementMethod);
	}

	/**
	 * Method to reset the view back to its initial state.
	 */
	public final void resetContent() {
		Context context = getContext();
		Resources resources = context.getResources();

		setCaptionText(null);
		setCaptionSideInset(0);

		// Image sizing becomes unconstrained; with an aspect ratio of Float.MAX_VALUE the upScale
		// branch of onMeasure computes a height of 0.
		mediaImage.setSizeDirty();
		mediaImage.setMaxWidth(Integer.MAX_VALUE);
		mediaImage.setExpectedAspectRatio(Float.MAX_VALUE);
		mediaImage.setIgnoreSizeInRequest(false);
		mediaImage.needSizeDirty = false;

		setSectionHatText(null);
		// Reapplies the same hat appearance, padding and top margin that initViews sets.
		setSectionHatAppearance(context, R.style.FlowArticleTheme_SectionTextStyle_HatContent_InArticle);
		setSectionHatPadding(
				resources.getDimensionPixelSize(R.dimen.section_article_hat_top_bottom_padding),
				resources.getDimensionPixelSize(R.dimen.section_article_hat_start_end_padding)
		);
		((MarginLayoutParams) sectionHat.getLayoutParams()).topMargin = resources.getDimensionPixelSize(R.dimen
		                                                                                                .in_article_section_hat_padding);

		showVideoIcon = false;
		showVideoIconOnLoad = false;

		// The overlay is removed only if it was enabled, because enableOverlay ignores an
		// unchanged value.
		enableOverlay(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only an UNSPECIFIED height spec is accepted, as in a scrolling parent; any other height
		// mode throws.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		if(heightMode != MeasureSpec.UNSPECIFIED) {
			throw new UnsupportedOperationException(
					"MediaItemView does not support a height of anything other then unspecified");
		}

		int horizontalPaddingAmount = getPaddingLeft() + getPaddingRight();
		int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingAmount;

		// Children never get an EXACTLY width here: EXACTLY or AT_MOST becomes AT_MOST so they may
		// come out narrower than the available width, while UNSPECIFIED passes through.
		int moreConstrainingWidthMode = (widthMode == MeasureSpec.UNSPECIFIED) ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST;

		int sectionHatWidth = 0;
		int sectionHatHeight = 0;
		if(sectionHat.getVisibility() != GONE) {
			// Measure the hat first so we can account for the height since it overhangs.
			sectionHat.measure(MeasureSpec.makeMeasureSpec(availableWidth, moreConstrainingWidthMode),
			                   UNSPECIFIED_MEASURE_SPEC);
			sectionHatWidth = sectionHat.getMeasuredWidth();
			// The top margin counts toward the hat's height because onLayout places the hat that
			// far below the top, over the image; the taller of hat and image sets the content
			// height.
			sectionHatHeight = sectionHat.getMeasuredHeight() + ((MarginLayoutParams) sectionHat.getLayoutParams())
					.topMargin;
		}

		if (!upScale) {
			mediaImage.measure(MeasureSpec.makeMeasureSpec(availableWidth, moreConstrainingWidthMode),
			                   UNSPECIFIED_MEASURE_SPEC);
		} else {
			// Example: availableWidth 600 and an expected ratio of 1.5, from
			// setImageReservedSpace(300, 200), measure the image at exactly 600 by 400.
			int imageHeight = (int) (availableWidth / mediaImage.getExpectedAspectRatio());
			mediaImage.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
			                   MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
		}

		if(overlayEnabled) {
			// Measured exactly to the image's size so that the overlay covers it.
			overlayView.measure(
					MeasureSpec.makeMeasureSpec(mediaImage.getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mediaImage.getMeasuredHeight(), MeasureSpec.EXACTLY)
			);
		}

		int contentWidth = Math.max(sectionHatWidth, mediaImage.getMeasuredWidth());
		int usedWidth = contentWidth;
		// When neither hat nor image has any width, the full available width is used; if a caption
		// is visible, its measured width then replaces it.
		if(usedWidth <= 0) {
			usedWidth = availableWidth;
		}

		int usedHeight = Math.max(mediaImage.getMeasuredHeight(), sectionHatHeight);
		if(caption.getVisibility() != GONE) {
			// The inset is taken off both sides: content width 500 with inset 20 leaves the
			// caption at most 460.
			int availableCaptionWidth = (contentWidth != 0 ? contentWidth : usedWidth) - (captionSideInset * 2);
			caption.measure(MeasureSpec.makeMeasureSpec(availableCaptionWidth, MeasureSpec.AT_MOST),
			                UNSPECIFIED_MEASURE_SPEC);

			if(contentWidth == 0) {
				usedWidth = caption.getMeasuredWidth();
			}

			usedHeight += caption.getMeasuredHeight();
		}

		// Under an EXACTLY spec this equals the spec's size; otherwise it is the used width plus
		// padding.
		int measuredWidth = (widthMode == MeasureSpec.EXACTLY ? availableWidth : usedWidth) +
				horizontalPaddingAmount;
		int measuredHeight = usedHeight + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int xPadding = getPaddingLeft();

		int childTop = getPaddingTop();

		int availableWidth =  getMeasuredWidth() - getPaddingRight() - xPadding;
		int mediaImageMeasuredWidth = mediaImage.getMeasuredWidth();
		// The image is centered horizontally within the padded width and sits at the top padding.
		int childLeft = xPadding + ((availableWidth - mediaImageMeasuredWidth) / 2);

		int mediaImageMeasuredHeight = mediaImage.getMeasuredHeight();
		int childBottom = childTop + mediaImageMeasuredHeight;

		int childRight = childLeft + mediaImageMeasuredWidth;
		mediaImage.layout(childLeft, childTop, childRight, childBottom);

		if(overlayEnabled) {
			overlayView.layout(childLeft, childTop, mediaImage.getRight(), childBottom);
		}

		int intrinsicWidth = videoIcon.getIntrinsicWidth();
		int intrinsicHeight = videoIcon.getIntrinsicHeight();
		// The icon is hidden when the image is smaller than it in either dimension; otherwise it
		// is centered. Example: a 300 by 200 image at 0,0 with a 48 by 48 icon puts the icon at
		// left 126, top 76.
		if (mediaImageMeasuredHeight < intrinsicHeight || mediaImageMeasuredWidth < intrinsicWidth) {
			// if video icon is to big for media item then no show video icon.
			showVideoIcon = false;
		} else {
			int videoExtraYSpace = (mediaImageMeasuredHeight - intrinsicHeight) / 2;
			int videoIconTop = childTop + videoExtraYSpace;

			int videoExtraXSpace = (mediaImageMeasuredWidth - intrinsicWidth) / 2;
			int videoIconLeft = childLeft + videoExtraXSpace;

			int videoIconBottom = videoIconTop + intrinsicHeight;
			int videoIconRight = videoIconLeft + intrinsicWidth;
			videoIcon.setBounds(videoIconLeft, videoIconTop, videoIconRight, videoIconBottom);
		}

		if(sectionHat.getVisibility() != GONE) {
			int topMargin = ((MarginLayoutParams) sectionHat.getLayoutParams()).topMargin;
			int sectionHatWidth = sectionHat.getMeasuredWidth();
			int sectionHatLeft = xPadding + ((availableWidth - sectionHatWidth) / 2);
			childBottom = childTop + sectionHat.getMeasuredHeight() + topMargin;
			sectionHat.layout(sectionHatLeft, childTop + topMargin, sectionHatLeft + sectionHatWidth, childBottom);
			// childBottom becomes the lower of the hat's bottom and the image's bottom, so the
			// caption starts below both.
			childBottom = Math.max(childBottom, childTop + mediaImage.getMeasuredHeight());
		}

		if(caption.getVisibility() != GONE) {
			int captionWidth = caption.getMeasuredWidth();
			// The caption starts from the image's left edge plus the inset, not from the padding.
			childTop = childBottom + 1; // 1 pixel gap below the image and hat.
			childLeft = childLeft + captionSideInset;
			caption.layout(childLeft, childTop, childLeft + captionWidth, childTop + caption.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if(showVideoIcon) {
			videoIcon.draw(canvas);
		}
	}

	public final void setImageReservedSpace(int width, int height) {
		mediaImage.setMaxWidth(width);
		// Example: 640 by 360 gives an expected aspect ratio of about 1.78.
		mediaImage.setExpectedAspectRatio((float) width / height);
	}

	public final void setImageUrl(String url, AnimatedImageLoader imageLoader) {
		setImageUrl(url, imageLoader, false);
	}

	public final void setImageUrl(String url, AnimatedImageLoader imageLoader, boolean showVideoIcon) {
		// The flag is only stored here; the icon shows once onImageLoad applies it, and the
		// listener is registered before the URL so this load's callbacks reach this view.
		showVideoIconOnLoad = showVideoIcon;

		mediaImage.setImageLoadListener(this);
		mediaImage.setImageUrl(url, imageLoader);
	}

	public void setCaptionSideInset(int captionSideInset) {
		// Only a changed inset triggers requestLayout, because the inset affects how the caption
		// is measured.
		if(captionSideInset != this.captionSideInset) {
			this.captionSideInset = captionSideInset;
			requestLayout();
		}
	}

	public void setShowVideoIcon(boolean showVideoIcon) {
		if (this.showVideoIcon != showVideoIcon) {
			this.showVideoIcon = showVideoIcon;
			invalidate();
		}
	}

	@Override
	public View getOverlayView() {
		return overlayView;
	}

	@Override
	public final void enableOverlay(boolean enabled) {
		// Comparing against the current state keeps the overlay from being added twice, since
		// addView throws for a child that already has a parent.
		if(enabled != overlayEnabled) {
			overlayEnabled = enabled;
			if(enabled) {
				overlayView.setVisibility(VISIBLE);
				addView(overlayView);
			} else {
				removeView(overlayView);
			}
		}
	}

	@Override
	public final void onImageLoad() {
		setShowVideoIcon(showVideoIconOnLoad);
	}

	@Override
	public final void onImageLoadError(VolleyError error) {
		// A load error hides the icon whatever flag setImageUrl stored.
		setShowVideoIcon(false);
	}

	@Override
	public final void onImageReRequested() {
		setShowVideoIcon(showVideoIconOnLoad);
	}

	public int getMediaHeight() {
		return mediaImage.getHeight();
	}

	public final void clearImageByDetachFromWindow(boolean needSizeDirty) {
		// Only stores the flag on the image view; resetContent sets it back to false.
		mediaImage.needSizeDirty = needSizeDirty;
	}

	/**
	 * Will scale up small images to fill the available width, with the height taken from the expected aspect ratio.
	 */
	public void setUpScale(boolean upScale) {
		// No layout is requested here, so the change takes effect at the next measure pass.
		this.upScale = upScale;
	}
}
