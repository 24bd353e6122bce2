/*
 * Wraps each drawable set on the view in a CropDrawable that reports a shortened intrinsic height,
 * so the image keeps its full width while anything below the view's height-to-width ratio is cut
 * off. setImageDrawable applies the view's current ratio when the view already has a size.
 * onMeasure updates the ratio from the measure specs before ImageView measures.
 * CropDrawable.setBounds then stretches the wrapped drawable back to its true proportions,
 * anchored at the top, so the extra height falls below the bounds.
 */
package com.lorvalor.network.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lorvalor.rainbow.drawables.WrappingDrawable;

import java.lang.reflect.Field;

/**
 * Special NetworkImageView subclass which always crops the bottom of the image
 * when the image's aspect ratio does not match the aspect ratio of the view.
 */
public final class BottomCropNetworkAnimatedImageView extends NetworkAnimatedImageView {

  public BottomCropNetworkAnimatedImageView(final Context context) {
    super(context);
  }

  /**
   * On SDK levels above 5.1, the private mRecycleableBitmapDrawable field of ImageView is cleared
   * by reflection before wrapping; any failure is only logged, and the drawable is still set.
   */
  @Override public void setImageDrawable(Drawable drawable) {
    // clear ImageView's recycleable bitmap drawable through reflection
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      try {
          Field field = ImageView.class.getDeclaredField("mRecycleableBitmapDrawable");

          if (field != null) {
              field.setAccessible(true);
              field.set(this, null);
          }
      }
      catch (Exception e) {
          Log.e("", "BottomCropNetworkAnimatedImageView$fixMarshMallowImageView Exception in reflection" + e.getMessage());
      }
    }
    // A null drawable stays null, so clearing the image still works.
    CropDrawable backingDrawable = drawable != null ? new CropDrawable(drawable) : null;

    int width = getWidth();
    int height = getHeight();

    // Before layout the size is 0, so the cap is skipped here and onMeasure sets it later.
    if(backingDrawable != null && width > 0 && height > 0) {
      backingDrawable.setMaxAspectRatio( (float)height/width );
    }

    super.setImageDrawable(backingDrawable);
  }

  @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final Drawable drawable = getDrawable();
    if (drawable instanceof CropDrawable) {
      // With UNSPECIFIED height there is no height to fit, so a ratio of 0 restores the full
      // intrinsic height.
      if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
        float height = View.MeasureSpec.getSize(heightMeasureSpec);
        float width = View.MeasureSpec.getSize(widthMeasureSpec);
        float aspectRatio = height / width;
        ((CropDrawable)drawable).setMaxAspectRatio(aspectRatio);
      }
      else {
        ((CropDrawable)drawable).setMaxAspectRatio(0);
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  static final class CropDrawable extends WrappingDrawable {
    private int intrinsicWidthOverride;
    private int intrinsicHeightOverride;

    public CropDrawable(Drawable backingDrawable) {
      super(backingDrawable);

      intrinsicWidthOverride = backingDrawable.getIntrinsicWidth();
      intrinsicHeightOverride = backingDrawable.getIntrinsicHeight();
    }

    public void setMaxAspectRatio(float aspectRatio) {
      // Starts again from the wrapped drawable's height, so repeated calls never shrink an already
      // capped value. Example: a 100x200 image in a square view gets min(200, 100*1.0) = 100.
      intrinsicHeightOverride = mBackingDrawable.getIntrinsicHeight();
      if (aspectRatio > 0) {
        intrinsicHeightOverride = (int) Math.min(intrinsicHeightOverride, intrinsicWidthOverride * aspectRatio);
      }
    }

    @Override public void setBounds(int left, int top, int right, int bottom) {
      int width = right - left;
      int height = bottom - top;

      int newWidth = width;
      // stretch the backing drawable's height so that the cropped part falls below the bounds
      int newHeight = (int)(super.getIntrinsicHeight() * ((float)height/(float) intrinsicHeightOverride));

      // Example: intrinsic 200, capped to 100, bounds 100 high gives 200*(100/100) = 200, so the
      // lower half lies below the view; the width is left unchanged.
      super.setBounds(left, top, left + newWidth, top + newHeight);
    }

    @Override public int getIntrinsicHeight() {
      return intrinsicHeightOverride;
    }

    @Override public int getIntrinsicWidth() {
      return intrinsicWidthOverride;
    }
  }

}
