package com.lorvalor.network.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * A NetworkImageView that adds the ability to specify a Rect Region in the source bitmap to show in this view. The size
 * of the ImageView and the size of the Rectangle can (probably should) have the same aspect ratio. If the image is not
 * big enough for this Rect, parts of the area shown in the ImageView will be empty space. The Region rectangle is
 * specified in an abstract coordinate system, where (0, 0) is in the upper left corner of the image and (1, 1) is the
 * lower right corner. Values are not limited to the range [0, 1].
 *
 */
public class RectNetworkImageView extends NetworkAnimatedImageView {

    private RectF region = new RectF(0, 0, 1, 1);

    public RectNetworkImageView(Context context) {
        super(context);
    }

    public RectNetworkImageView(Context context, InputStream stream) {
        super(context, stream);
    }

    public RectNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the given RectF itself and re-applies the matrix at once when a drawable is present.
     */
    public void setRegion(RectF region) {
        this.region = region;

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            updateMatrix(drawable);
        }
        invalidate();
    }

    /**
     * The matrix depends on the measured size, so it is rebuilt whenever the size changes.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            updateMatrix(drawable);
        }
    }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            updateMatrix(drawable);
        }
    }

    /**
     * Maps the region onto the view. For example, a 200x100 view with region (0.5, 0, 1, 0.5)
     * gives scaled size 400x200. A 1000x500 bitmap then scales by 0.4 and shifts by -200, showing
     * its top-right quarter.
     */
    private void updateMatrix(Drawable drawable) {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int srcWidth, srcHeight;

        Bitmap bm = null;
        if (drawable instanceof BitmapDrawable) {
            bm = ((BitmapDrawable)drawable).getBitmap();
        }

        // Drawables other than bitmaps use their intrinsic size, falling back to the measured size
        // when none is reported.
        if (bm == null) {
            srcWidth = drawable.getIntrinsicWidth() <= 0 ? measuredWidth : drawable.getIntrinsicWidth();
            srcHeight = drawable.getIntrinsicHeight() <= 0 ? measuredHeight : drawable.getIntrinsicHeight();

        }
        else {
            srcWidth = bm.getWidth();
            srcHeight = bm.getHeight();
        }
        // A zero source size would divide by zero in the scale below.
        if (srcWidth == 0 || srcHeight == 0) {
            return;
        }

        float scaledWidth = (measuredWidth / region.width());
        float scaledHeight = (measuredHeight / region.height());

        float xScale = scaledWidth / srcWidth;
        float yScale = scaledHeight / srcHeight;

        float[] matrix = new float[] { xScale, 0, -scaledWidth * region.left, 0, yScale, -scaledHeight * region.top, 0, 0, 1 };
        Matrix imageMatrix = new Matrix();
        imageMatrix.setValues(matrix);
        // This forces MATRIX scaling and replaces any scale type set earlier.
        setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(imageMatrix);
        requestLayout();
    }

    @Override public Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), region);
    }

    /**
     * The restored region is used the next time the matrix is rebuilt, on a size change or a new
     * drawable.
     */
    @Override public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState myState = (SavedState)state;
            super.onRestoreInstanceState(myState.parent);
            region = myState.region;
        }
        else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Parent state is written before the region, and createFromParcel must read them in that same
     * order.
     */
    static class SavedState implements Parcelable {
        public final Parcelable parent;
        public final RectF region;

        private SavedState(Parcelable parent, RectF region) {
            this.parent = parent;
            this.region = region;
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(parent, flags);
            dest.writeParcelable(region, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                ClassLoader classLoader = SavedState.class.getClassLoader();
                Parcelable parent = in.readParcelable(classLoader);
                RectF region = in.readParcelable(classLoader);
                return new SavedState(parent, region);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
