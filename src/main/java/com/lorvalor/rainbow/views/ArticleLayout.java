/*
 * Hosts an article content view plus a footer of favorite and share controls, and switches between
 * a bright mode and a normal mode. addView and addViewInLayout capture the child with the
 * flowable_list id as list, and onFinishInflate looks up the real share and favorite buttons.
 * updateControlsState finds and wires the footer on its first call, then places and fades it for
 * the current mode and syncs the footer's favorite image. In bright mode, touches outside the
 * footer are taken by this layout. Only the mode survives a save and restore, via SavedState.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.IntDef;

import com.evrerel.flagship.features.audio.views.PodcastArticleView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.adapters.LiveBlogHolder;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.views.rainbowviewpager.ToggleFloatingActionButton;
import com.lorvalor.rainbow.views.selection.SelectionCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ArticleLayout extends FrameLayout {

    /**
     * Limits mode arguments to the two constants at source level only; setMode repeats the check
     * at run time.
     */
    @IntDef({MODE_BRIGHT, MODE_NORMAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {

    }

    public static final int MODE_BRIGHT = 1;
    public static final int MODE_NORMAL = 0;

    @Mode
    private int _mode = MODE_NORMAL;

    /**
     * Height of the bright area, used to place the footer and handed to list. Because it is only
     * read by setMode and updateControlsState, set it before switching to bright mode.
     */
    private int brightHeight;

    /**
     * True from a footer favorite click until its animation ends. While it is set,
     * updateControlsState leaves the footer image and the animation view's enabled flag alone,
     * because the animation changes them itself.
     */
    private boolean isAnimatingFav = false;

    /**
     * Set when a child with the flowable_list id is added. setSelectionCallback, getSelectedText
     * and normal-mode updateControlsState dereference it, so that child must be present before
     * they run.
     */
    public ArticleContentView list;
    /**
     * Footer container; initControlsFooter looks it up by the controls id the first time
     * updateControlsState finds it null.
     */
    public View controls;
    private EventListener eventListener;

    private View favorite;
    private View share;
    /**
     * Favorites Footer image value- for internal use only
     */
    private ImageView favoritesFooter;
    /**
     * To handle the selection of favorite in brightContent Page
     */
    private View actionFavAnimationView;

    /**
     * To handle the action of Share button
     */
    private View actionShareAnimationView;


    public ArticleLayout(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public ArticleLayout(Context context) {
        super(context);
    }

    public ArticleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A child with the flowable_list id that is not an ArticleContentView makes this cast
        // throw ClassCastException. addViewInLayout throws IllegalArgumentException for the same
        // case.
        int childId = child.getId();
        if (childId == R.id.flowable_list) {
            list = (ArticleContentView) child;
        }
        super.addView(child, index, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Normal mode never intercepts. In bright mode, every touch outside the footer's bounds
        // (edges inclusive) is intercepted, so other children don't get it. Example: with the
        // footer at y=900, height 150 and width 1080, a touch at (500,950) passes through and one
        // at (500,300) is taken.
        if (_mode != MODE_BRIGHT) return false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        View controlView = controls;
        boolean isInsideControls = false;
        if (controlView != null) {
            int lx = (int) controlView.getX();
            int rx = (int) (controlView.getX() + controlView.getWidth());
            int ty = (int) controlView.getY();
            int dy = (int) (controlView.getY() + controlView.getHeight());
            isInsideControls = lx <= x && x <= rx && ty <= y && y <= dy;
        }
        return !isInsideControls;
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        int childId = child.getId();
        if (childId == R.id.flowable_list) {
            if (child instanceof ArticleContentView) {
                list = (ArticleContentView) child;
            } else {
                throw new IllegalArgumentException("ListView should be is BrightModeFlowableListView");
            }
        }
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only the mode is stored; brightHeight and the footer state are rebuilt by later calls.
        SavedState ss = new SavedState(_mode, superState);
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            // The restored mode is not pushed to list or the footer here; it only takes effect on
            // the next setMode or updateControlsState call.
            _mode = ss.mode;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public void setMode(@Mode int mode) {
        if (mode != MODE_BRIGHT && mode != MODE_NORMAL) {
            throw new IllegalArgumentException("Unknown mode value. Please use corresponding ArticleLayout's constants");
        }
        _mode = mode;
        // The footer is updated before list gets the new mode. In bright mode list also receives
        // brightHeight and is scrolled to the top.
        updateControlsState();
        if (list != null) {
            list.setMode(_mode);
            if (mode == MODE_BRIGHT) {
                list.setBrightHeight(brightHeight);
                list.scrollToTop();
            }
        }
        invalidate();
    }

    public void setBrightHeight(int brightHeight) {
        this.brightHeight = brightHeight;
    }

    /**
     * updates the footer position and the favorite state
     */
    public final void updateControlsState() {
        // Finds and wires the footer lazily. If the footer still isn't found, positioning is
        // skipped but the favorite sync below still runs.
        if (controls == null) {
            initControlsFooter();
        }

        int y;
        float alpha;
        if (controls != null) {
            // update position
            if (_mode == MODE_BRIGHT) {
                // Bright mode pins the footer's bottom to the bright area's bottom and shows it.
                // Example: brightHeight 1200 and a footer height of 150 give y=1050 and alpha 1.
                // Normal mode parks it at list's bottom edge and makes it fully transparent.
                y = brightHeight - controls.getHeight();
                alpha = 1f;
            } else {
                y = list.getBottom();
                alpha = 0f;
            }
            controls.setY(y);
            controls.setAlpha(alpha);
        }
        // Reads the checked state from whichever of the two toggle types favorite is; any other
        // type counts as unchecked.
        boolean checkedFav = false;
        if (favorite instanceof AnimatedToggleButton) {
            checkedFav = ((AnimatedToggleButton) favorite).isChecked();
        } else if (favorite instanceof ToggleFloatingActionButton) {
            checkedFav = ((ToggleFloatingActionButton) favorite).isChecked;
        }
        if (!isAnimatingFav && actionFavAnimationView != null && favoritesFooter != null) {
            actionFavAnimationView.setEnabled(checkedFav);
            // Picks one of two image resources by checked state, and stores the same state in the
            // animation view's enabled flag for the click handler to read.
            favoritesFooter.setImageResource((checkedFav) ? 2131231012 : 2131231013);
        }

    }

    @Mode
    public int getMode() {
        return _mode;
    }

    private void initControlsFooter() {
        // The animation duration comes from an integer resource and times the footer image swap in
        // the favorite click handler.
        final int materialAnimDuration = getResources().getInteger(2131361810);
        actionShareAnimationView = findViewById(R.id.action_view_share);
        actionFavAnimationView = findViewById(R.id.action_view_fav);
        controls = findViewById(R.id.controls);
        if (controls != null) {
            // The footer background is resolved through ThemeHelper, so it follows the current
            // theme.
            controls.findViewById(R.id.controls_horizontal_container).setBackgroundResource(new ThemeHelper(this.getContext()).resolveResource(2131099692));
            favoritesFooter = controls.findViewById(R.id.favorite);
            // A footer favorite click notifies the listener (its boolean result is ignored),
            // starts the overlay animation, then forwards the click to the real favorite button.
            favoritesFooter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (eventListener != null) {
                        eventListener.onFavoriteButtonClicked();
                    }
                    isAnimatingFav = true;
                    UIUtils.startAnimationMaterial(actionFavAnimationView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            actionFavAnimationView.setVisibility(View.VISIBLE);
                            // After the animation duration, this shows the image opposite to what
                            // updateControlsState would pick for the enabled flag. The flag still
                            // holds the pre-click state at this point, so the footer shows the
                            // toggled state.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    favoritesFooter.setImageResource((actionFavAnimationView.isEnabled()) ? 2131231013 : 2131231012);
                                }
                            }, materialAnimDuration);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimatingFav = false;
                            actionFavAnimationView.setVisibility(View.INVISIBLE);
                            // Flips the enabled flag to the new favorite state and clears
                            // isAnimatingFav, so later updateControlsState calls sync normally
                            // again.
                            actionFavAnimationView.setEnabled(!actionFavAnimationView.isEnabled());
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    favorite.performClick();
                }
            });
            // A share click plays its overlay animation and forwards the click to the share button
            // found in onFinishInflate.
            controls.findViewById(R.id.share).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIUtils.startAnimationMaterial(actionShareAnimationView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            actionShareAnimationView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            actionShareAnimationView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    share.performClick();

                }
            });
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Returns 0 until the footer has been found by updateControlsState.
     */
    public int getFooterHeight() {
        final View controlView = controls;
        if (controlView == null) {
            return 0;
        } else {
            return controlView.getHeight();
        }
    }

    public interface EventListener {
        boolean onFavoriteButtonClicked();
    }

    public void setSelectionCallback(SelectionCallback callback) {
        list.setSelectionCallback(callback);
    }

    public String getSelectedText() {
        return list.getSelectedText();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbinds whatever holder is stored as this view's tag when the view leaves the window.
        // The two type checks are independent.
        if (getTag() instanceof LiveBlogHolder) {
            ((LiveBlogHolder) getTag()).unbind();
        }
        if (getTag() instanceof PodcastArticleView) {
            ((PodcastArticleView) getTag()).unbind();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Carries the mode across instance-state saves. The int is written after the parent state, and
     * the Parcel constructor reads it back in that same order.
     */
    public static final class SavedState extends BaseSavedState {
        public final
        @Mode
        int mode;

        public SavedState(@Mode int mode, Parcelable superState) {
            super(superState);
            this.mode = mode;
        }

        public SavedState(Parcel source) {
            super(source);
            mode = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mode);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each button is looked up only if it isn't already set.
        if (share == null) {
            share = findViewById(R.id.share_button);
        }
        if (favorite == null) {
            favorite = findViewById(R.id.fav_button);
        }
    }
}
