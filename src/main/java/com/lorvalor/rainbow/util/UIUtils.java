/*
 * Static UI helpers with no state beyond the STEP constant. Most view animations go through the
 * private run(), which sets duration and start offset, shows an entering view at start, applies
 * the final visibility at the end and forwards each event to the caller's listener.
 * popUpFromRight, animateFromCurrentPositionToOtherNew and crossfade use property animators
 * instead, so their end values stay on the view. The rest covers date labels, tag lookup, tinted
 * state drawables, bitmap scaling and sampling, and sizing a ListView to its rows.
 */
package com.lorvalor.rainbow.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorvalor.rainbow.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Animation, layout and bitmap helpers shared by the screens. */
public final class UIUtils {
    private UIUtils() {}

    /** Animation listener with empty callbacks; override the ones needed. */
    public abstract static class AnimationCallback implements Animation.AnimationListener {
        @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
    }

    /** Animator listener with empty callbacks; override the ones needed. */
    public abstract static class AnimatorCallback extends AnimatorListenerAdapter {
    }

    /**
     * Shared by the Animation-based helpers; endVisibility decides both whether the view is shown
     * at start and what it is left as at the end, View.VISIBLE for entering and View.GONE for
     * leaving animations.
     */
    private static void run(View view, Animation anim, Animation.AnimationListener listener, long duration, long startOffset, final int endVisibility) {
        anim.setDuration(duration);
        anim.setStartOffset(startOffset);
        // The transform is dropped at the end; the visibility set in onAnimationEnd is what keeps
        // an exiting view hidden instead of snapping back into sight.
        anim.setFillAfter(false);
        final View v = view;
        final Animation.AnimationListener l = listener;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {
                // Only entering animations change visibility at start; an exiting view keeps its
                // current visibility until the end.
                if (endVisibility == View.VISIBLE) v.setVisibility(View.VISIBLE);
                if (l != null) l.onAnimationStart(a);
            }
            @Override public void onAnimationEnd(Animation a) {
                // Applied before the caller's onAnimationEnd, so that listener already sees the
                // final visibility.
                v.setVisibility(endVisibility);
                if (l != null) l.onAnimationEnd(a);
            }
            @Override public void onAnimationRepeat(Animation a) {
                if (l != null) l.onAnimationRepeat(a);
            }
        });
        view.startAnimation(anim);
    }

    public static void fadeIn(View view, Animation.AnimationListener listener, long duration, long startOffset) {
        run(view, new AlphaAnimation(0f, 1f), listener, duration, startOffset, View.VISIBLE);
    }

    /**
     * Fades to transparent, then leaves the view GONE so it stops taking layout space.
     */
    public static void fadeOut(View view, Animation.AnimationListener listener, long duration, long startOffset) {
        run(view, new AlphaAnimation(1f, 0f), listener, duration, startOffset, View.GONE);
    }

    /**
     * Scales x and y from from to to about pivotX (a fraction of the view's width: 0.5 centre, 1
     * right edge) and its vertical centre, with alpha following the same values;
     * AnimationSet(true) makes both share the decelerate interpolator.
     */
    private static Animation scale(float from, float to, float pivotX) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(from, to));
        set.setInterpolator(new DecelerateInterpolator());
        return set;
    }

    /**
     * x values are fractions of the parent's width and y values fractions of the view's own
     * height; e.g. slide(1, 0, 0, 0) starts one parent width to the right.
     */
    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        return new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    /**
     * Duration in ms for every helper that uses it.
     */
    private static final long STEP = 400;

    /** Grows the view from nothing after startOffset ms. */
    public static void popUp(Activity activity, View view, Animation.AnimationListener listener, long startOffset) {
        run(view, scale(0f, 1f, 0.5f), listener, STEP, startOffset, View.VISIBLE);
    }

    /**
     * Shrinks to nothing about the centre while fading, then leaves the view GONE.
     */
    public static void inversePopUp(Activity activity, View view, Animation.AnimationListener listener, long startOffset) {
        run(view, scale(1f, 0f, 0.5f), listener, STEP, startOffset, View.GONE);
    }

    /**
     * Like inversePopUp but collapses toward the right edge (pivotX 1).
     */
    public static void inversePopUpToRight(Activity activity, View view, Animation.AnimationListener listener, long startOffset) {
        run(view, scale(1f, 0f, 1f), listener, STEP, startOffset, View.GONE);
    }

    /** Grows the view out of its right edge. */
    public static void popUpFromRight(Activity activity, View view, AnimatorListenerAdapter listener, long startDelay) {
        // Pivot at the right edge and vertical centre so growth starts there; scale 0 is set
        // before VISIBLE so the view does not appear at full size during startDelay.
        view.setPivotX(view.getWidth());
        view.setPivotY(view.getHeight() / 2f);
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // These scale changes stay on the view after the animation, unlike the run() helpers.
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f), ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f));
        set.setDuration(STEP);
        set.setStartDelay(startDelay);
        if (listener != null) set.addListener(listener);
        set.start();
    }

    /** Slides the view up from below. */
    public static void slideIn(Activity activity, View view, Animation.AnimationListener listener, long startOffset) {
        // Starts one view height below its place and rises into it.
        run(view, slide(0f, 0f, 1f, 0f), listener, STEP, startOffset, View.VISIBLE);
    }

    public static void slideInFromRight(Activity activity, View view, Animation.AnimationListener listener, long startOffset) {
        run(view, slide(1f, 0f, 0f, 0f), listener, STEP, startOffset, View.VISIBLE);
    }

    /**
     * Moves one parent width to the left, then leaves the view GONE.
     */
    public static void slideOutToLeft(Activity activity, View view, Animation.AnimationListener listener, long startOffset) {
        run(view, slide(0f, -1f, 0f, 0f), listener, STEP, startOffset, View.GONE);
    }

    public static void slideInFromLeftAnimation(Activity activity, View view, AnimationCallback listener) {
        run(view, slide(-1f, 0f, 0f, 0f), listener, STEP, 0, View.VISIBLE);
    }

    /**
     * Moves the first view vertically from fromY1 to toY1 and, after delay2 ms, the second from
     * fromY2 to toY2, both over duration ms; the callback hears when both are done.
     */
    public static void animateFromCurrentPositionToOtherNew(View first, View second, float fromY1, float toY1, AnimatorCallback callback,
                                                            long duration, float fromY2, float toY2, long delay2) {
        // Both animators run in one set; setDuration on the set overrides each child's duration,
        // and a2's start delay counts within the set. E.g. duration 300 and delay2 100: the first
        // moves over 0–300 ms, the second over 100–400 ms, and the callback's end arrives at 400
        // ms.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(first, View.TRANSLATION_Y, fromY1, toY1);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(second, View.TRANSLATION_Y, fromY2, toY2);
        a2.setStartDelay(delay2);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(a1, a2);
        set.setDuration(duration);
        if (callback != null) set.addListener(callback);
        set.start();
    }

    /** A short press-like pulse on the view. */
    public static void startAnimationMaterial(View view, Animation.AnimationListener listener) {
        // Grows to 1.2× about the centre over 150 ms, then one reverse repeat brings it back, 300
        // ms in all.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(150);
        pulse.setRepeatCount(1);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setAnimationListener(listener);
        view.startAnimation(pulse);
    }

    /** Shows one view and hides the other with a cross-fade. */
    public static void crossfade(final View show, final View hide, int duration) {
        // Alpha is zeroed before showing so the view does not flash opaque.
        show.setAlpha(0f);
        show.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on the view's reused ViewPropertyAnimator by
        // an earlier animation.
        show.animate().alpha(1f).setDuration(duration).setListener(null);
        hide.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                hide.setVisibility(View.GONE);
                // Alpha goes back to 1 after hiding so the view is opaque when it is next made
                // visible.
                hide.setAlpha(1f);
            }
        });
    }

    public static void sendAccessibilityMessage(View view, String message) {
        if (view == null || message == null) return;
        AccessibilityManager am = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Announces only when accessibility is enabled; a null view or message does nothing.
        if (am != null && am.isEnabled()) view.announceForAccessibility(message);
    }

    public static String getEditionLabel() {
        // Current date in the device's default time zone, with US English weekday and month names,
        // upper-cased and without a year.
        return new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date()).toUpperCase(Locale.US);
    }

    public static String getDateLabel() {
        // Mixed case, with month name, day and a four-digit year.
        return new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(new Date());
    }

    /** Every descendant of the group whose tag equals the given one. */
    public static List<View> getViewsByTag(ViewGroup root, String tag) {
        // Walks depth-first, so a matching group is added before its matching descendants. The
        // root itself is never tested, and tag must be non-null since equals is called on it.
        List<View> views = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (tag.equals(child.getTag())) views.add(child);
            if (child instanceof ViewGroup) views.addAll(getViewsByTag((ViewGroup) child, tag));
        }
        return views;
    }

    /** A drawable per state (pressed, focused, normal), each tinted with its colour. */
    public static Drawable actionStateList(Context context, int pressedRes, int pressedColor, int focusedRes, int focusedColor,
                                           int normalRes, int normalColor) {
        // StateListDrawable takes the first state that matches in insertion order, so pressed wins
        // over focused and the empty set is the fallback for all others.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, tinted(context, pressedRes, pressedColor));
        states.addState(new int[]{android.R.attr.state_focused}, tinted(context, focusedRes, focusedColor));
        states.addState(new int[0], tinted(context, normalRes, normalColor));
        return states;
    }

    private static Drawable tinted(Context context, int res, int color) {
        Drawable d = ContextCompat.getDrawable(context, res);
        if (d == null) return null;
        // mutate gives this drawable its own state, so the colour filter does not spread to other
        // users of the same resource.
        d = d.mutate();
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour.
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static boolean isPortrait(Context context) {
        // A null context gives false; any orientation other than landscape, including undefined,
        // counts as portrait.
        return context != null && context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Scales the bitmap down, keeping its aspect ratio, to fit maxWidth x maxHeight. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // One ratio for both sides keeps the aspect; e.g. 1000 × 600 into 500 × 500 gives min(0.5,
        // 0.83) = 0.5 and a 500 × 300 result.
        float ratio = Math.min((float) maxWidth / w, (float) maxHeight / h);
        // Never enlarges: a bitmap that already fits comes back as the same object.
        if (ratio >= 1f) return bitmap;
        // Sides are rounded and kept at least 1 px; filtering smooths the downscale.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * ratio)), Math.max(1, Math.round(h * ratio)), true);
    }

    public static Bitmap decodeSampledBitmapFromResource(Context context, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only reads the image size into options.
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        int sample = 1;
        // Doubles the sample while one more halving still meets both requested sides; e.g. 2000 ×
        // 1500 with 400 × 300 stops at 4 (500 × 375). A zero or negative request keeps the full
        // size.
        while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /** Placement of a floated item: 1 left, -1 right, 0 none. */
    public static int floatPositionToIntValue(String placement) {
        // Case is ignored; null or any other value gives 0.
        if ("left".equalsIgnoreCase(placement)) return 1;
        if ("right".equalsIgnoreCase(placement)) return -1;
        return 0;
    }

    public static void informNoConnection(Context context, Boolean airplaneMode) {
        if (context == null) return;
        // A null airplaneMode counts as false.
        int text = Boolean.TRUE.equals(airplaneMode) ? R.string.airplane_mode_message : R.string.connectivity_not_detected;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static boolean isViewOnScreen(View view) {
        // True only if the view and all its ancestors are visible and at least part of it lies
        // within the visible window area.
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** Sizes a list inside a scrolling parent to show all of its rows. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        // Rows are measured at most as wide as the list's current width, which is 0 before the
        // list's first layout.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh, with no view to recycle.
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows; e.g. three rows of 100 px with 2 px dividers
        // give 304.
        params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static int generateViewId() {
        // View.generateViewId returns ids that do not clash with those generated at build time for
        // resources.
        return View.generateViewId();
    }
}
