/*
 * Forwards each overridden Drawable call to the single backing drawable passed to the constructor
 * and returns its result unchanged. The overridden setters write only to mBackingDrawable, so
 * bounds, alpha, tint, state, visibility and theme all live there. The field is protected, so a
 * subclass can override single calls while the rest keep forwarding. Methods marked TargetApi call
 * platform APIs of that level; the annotation only silences lint, so callers must check the SDK
 * level themselves. Drawable methods not overridden here, such as the final setCallback and
 * getBounds, act on the wrapper's own inherited fields.
 */
package com.lorvalor.rainbow.drawables;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WrappingDrawable extends Drawable {

    protected Drawable mBackingDrawable = null;

    /**
     * A null backingDrawable is accepted here, but then every forwarded call throws
     * NullPointerException.
     */
    public WrappingDrawable(Drawable backingDrawable) {
        mBackingDrawable = backingDrawable;
    }


    @Override
    public void draw(@NonNull Canvas canvas) {
        mBackingDrawable.draw(canvas);
    }

    /**
     * Only the backing drawable receives the bounds; super.setBounds is not called, so getBounds
     * on the wrapper does not reflect them.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        mBackingDrawable.setBounds(left, top, right, bottom);
    }

    /**
     * Drawable.getDirtyBounds exists only from API 21, hence the annotation.
     */
    @NonNull
    @Override
    @TargetApi(21)
    public Rect getDirtyBounds() {
        return mBackingDrawable.getDirtyBounds();
    }

    @Override
    public void setChangingConfigurations(int configs) {
        mBackingDrawable.setChangingConfigurations(configs);
    }

    @Override
    public int getChangingConfigurations() {
        return mBackingDrawable.getChangingConfigurations();
    }

    @Override
    public void setDither(boolean dither) {
        mBackingDrawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mBackingDrawable.setFilterBitmap(filter);
    }

    /**
     * Returns the backing drawable's callback, not the one set on the wrapper. invalidateSelf,
     * scheduleSelf and unscheduleSelf below also go through that callback, so redraws reach a view
     * only if it is the backing drawable's callback.
     */
    @Nullable
    @Override
    public Callback getCallback() {
        return mBackingDrawable.getCallback();
    }

    @Override
    public void invalidateSelf() {
        mBackingDrawable.invalidateSelf();
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        mBackingDrawable.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        mBackingDrawable.unscheduleSelf(what);
    }

    @Override
    public void setAlpha(int alpha) {
        mBackingDrawable.setAlpha(alpha);
    }

    @Override
    @TargetApi(19)
    public int getAlpha() {
        return mBackingDrawable.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBackingDrawable.setColorFilter(cf);
    }

    @Override
    @TargetApi(21)
    public void setTint(int tintColor) {
        mBackingDrawable.setTint(tintColor);
    }

    @Override
    @TargetApi(21)
    public void setTintList(@Nullable ColorStateList tint) {
        mBackingDrawable.setTintList(tint);
    }

    @Override
    @TargetApi(21)
    public void setTintMode(@Nullable PorterDuff.Mode tintMode) {
        mBackingDrawable.setTintMode(tintMode);
    }

    @Nullable
    @Override
    @TargetApi(21)
    public ColorFilter getColorFilter() {
        return mBackingDrawable.getColorFilter();
    }

    @Override
    public void clearColorFilter() {
        mBackingDrawable.clearColorFilter();
    }

    @Override
    @TargetApi(21)
    public void setHotspot(float x, float y) {
        mBackingDrawable.setHotspot(x, y);
    }

    @Override
    @TargetApi(21)
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        mBackingDrawable.setHotspotBounds(left, top, right, bottom);
    }


    @Override
    public boolean isStateful() {
        return mBackingDrawable.isStateful();
    }

    /**
     * The result is true when the backing drawable's appearance changed for the new state set,
     * which tells the caller to invalidate.
     */
    @Override
    public boolean setState(@NonNull int[] stateSet) {
        return mBackingDrawable.setState(stateSet);
    }

    @Override
    public int[] getState() {
        return mBackingDrawable.getState();
    }

    @Override
    public void jumpToCurrentState() {
        mBackingDrawable.jumpToCurrentState();
    }


    /**
     * getCurrent and mutate both return whatever the backing drawable returns, not this wrapper,
     * so code that keeps the result loses the wrapping.
     */
    @Override
    public Drawable getCurrent() {
        return mBackingDrawable.getCurrent();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return mBackingDrawable.setVisible(visible, restart);
    }

    @Override
    @TargetApi(19)
    public void setAutoMirrored(boolean mirrored) {
        mBackingDrawable.setAutoMirrored(mirrored);
    }

    @Override
    @TargetApi(19)
    public boolean isAutoMirrored() {
        return mBackingDrawable.isAutoMirrored();
    }

    @Override
    @TargetApi(21)
    public void applyTheme(@NonNull Resources.Theme t) {
        mBackingDrawable.applyTheme(t);
    }


    @Override
    @TargetApi(21)
    public boolean canApplyTheme() {
        return mBackingDrawable.canApplyTheme();
    }


    @Override
    public int getOpacity() {
        return mBackingDrawable.getOpacity();
    }

    @Nullable
    @Override
    public Region getTransparentRegion() {
        return mBackingDrawable.getTransparentRegion();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBackingDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBackingDrawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return mBackingDrawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return mBackingDrawable.getMinimumHeight();
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        return mBackingDrawable.getPadding(padding);
    }


    @Override
    @TargetApi(21)
    public void getOutline(@NonNull Outline outline) {
        mBackingDrawable.getOutline(outline);
    }


    @Override
    public Drawable mutate() {
        return mBackingDrawable.mutate();
    }


    /**
     * The XML attributes configure the backing drawable, not the wrapper, in both inflate
     * overloads.
     */
    @Override
    public void inflate(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs) throws XmlPullParserException, IOException {
        mBackingDrawable.inflate(r, parser, attrs);
    }

    @Override
    public void inflate(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, @Nullable Resources.Theme theme) throws XmlPullParserException, IOException {
        mBackingDrawable.inflate(r, parser, attrs, theme);
    }

    /**
     * Hands out the backing drawable's state, so drawables created from it are built from that
     * state without this wrapper; null when the backing drawable has none.
     */
    @Nullable
    @Override
    public ConstantState getConstantState() {
        return mBackingDrawable.getConstantState();
    }


}
