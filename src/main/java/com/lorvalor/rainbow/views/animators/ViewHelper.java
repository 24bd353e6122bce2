/*
 * Resets a view's alpha, scale, translation and rotation to identity values and centres its pivot
 * on its measured size. It then clears the interpolator and start delay on the view's ViewCompat
 * animator, so a reused view starts from a neutral state.
 */
package com.lorvalor.rainbow.views.animators;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class ViewHelper {

    public static void clear(final View v) {
        ViewCompat.setAlpha(v, 1);
        ViewCompat.setScaleY(v, 1);
        ViewCompat.setScaleX(v, 1);
        ViewCompat.setTranslationY(v, 0);
        ViewCompat.setTranslationX(v, 0);
        ViewCompat.setRotation(v, 0);
        ViewCompat.setRotationY(v, 0);
        ViewCompat.setRotationX(v, 0);
        ViewCompat.setPivotY(v, v.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(v, v.getMeasuredWidth() / 2);
        ViewCompat.animate(v).setInterpolator(null).setStartDelay(0);
    }
}
