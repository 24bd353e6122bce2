/*
 * A list view for article content that can take over touches and report one tap or mostly vertical
 * drag to a listener, and can draw its children as a compressed "bright" preview that animates
 * into the real layout. In any mode other than 0, dispatchDraw stacks children from the top and
 * moves each from its stacked offset toward its real top by _transitionProgress. Text crossing the
 * bright height is covered with a theme-colored paint and ended with " ...". When adapter item 0
 * has view type 20 or 21, onLayout first builds separate copies of the type-22 text items with
 * matching rects, and on later layouts moves those copies to where the attached type-22 children
 * now sit.
 */
package com.lorvalor.rainbow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.adapters.ArticleContentAdapter;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.views.selection.SelectableListView;
import com.lorvalor.rainbow.views.selection.SelectableTextView;

import java.util.ArrayList;
import java.util.List;

public class ArticleContentView extends SelectableListView {

    /**
     * Blocking only takes effect while this flag is true and a listener is set; both are reset in
     * onDetachedFromWindow.
     */
    private boolean blockTouch = false;
    private BlockTouchListener blockTouchListener = null;
    /**
     * Makes the listener fire at most once per gesture; rearmed on each intercepted ACTION_DOWN.
     */
    private boolean listenerFired = false;
    private float initialX = 0;
    private float initialY = 0;
    /**
     * Scaled system touch slop, the vertical distance a drag must exceed before it fires the
     * listener.
     */
    private final int touchSlop;
    /**
     * Pushed into ScalableView children; text selection is enabled only when this is exactly 1.
     */
    private float currentScale = 1.0f;
    private Rect bounds = new Rect();
    /**
     * Text views built from the adapter's type-22 items that are not children of this list and are
     * laid out and drawn only by this class; entry i pairs with rects.get(i).
     */
    private final List<TextView> decorTextViews = new ArrayList<>();
    private ThemeHelper themeHelper;

    public boolean getBlockTouch() {
        return blockTouch;
    }

    public BlockTouchListener getBlockTouchListener() {
        return blockTouchListener;
    }

    public ArticleContentView(Context context) {
        this(context, null);
    }

    public ArticleContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArticleContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        themeHelper = new ThemeHelper(getContext());
    }

    public void setBlockTouchListener(BlockTouchListener blockTouchListener) {
        this.blockTouchListener = blockTouchListener;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        return super.addViewInLayout(child, index, params);
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }

    /**
     * Only attached children are rescaled here; views created later get the scale in obtainView.
     * Selection is switched on every call, even when the scale is unchanged.
     */
    public void setCurrentScale(float scale){
        if(currentScale != scale){
            currentScale = scale;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ScalableView){
                    ((ScalableView) child).setScale(scale);
                }
            }
        }
        setSelectionEnable(scale == 1);
    }

    @Override
    public final View obtainView(int position, boolean[] isScrap){
        View child = super.obtainView(position, isScrap);
        if (child instanceof ScalableView){
            ((ScalableView) child).setScale(currentScale);
        }
        else if (child instanceof SelectableTextView){
            ((SelectableTextView) child).setTextIsSelectable(currentScale == 1);
        }
        return child;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (blockTouch && blockTouchListener != null) {
            int action = event.getActionMasked();
            // Taking the gesture on ACTION_DOWN means children never see any of its events while
            // blocking is on.
            if (action == MotionEvent.ACTION_DOWN) {
                listenerFired = false;
                return true;
            }
            return super.onInterceptTouchEvent(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blockTouch && blockTouchListener != null) {
            int action = event.getActionMasked();
            // A cancelled gesture clears the start point; the listener is neither fired nor marked
            // as fired.
            if (action == MotionEvent.ACTION_CANCEL) {
                initialX = 0;
                initialY = 0;
                return false;
            }
            if (event.getPointerCount() > 1) {
                return false;
            }
            if (!listenerFired) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = event.getX();
                        initialY = event.getY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(initialX - event.getX());
                        float dy = Math.abs(initialY - event.getY());
                        //Because this screen has infinity vertical scrolling checking for dy > dx suitable for locking tap on screen
                        if (dy <= dx || dy <= touchSlop) {
                            break;
                        }
                        // fall through
                    case MotionEvent.ACTION_UP:
                        // Fired by a plain tap on ACTION_UP or by a qualifying move; after that,
                        // the rest of the gesture returns false.
                        blockTouchListener.onTouch();
                        listenerFired = true;
                }
                return true;
            }
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing these means a reattached view scrolls normally until blocking is set up again.
        blockTouchListener = null;
        blockTouch = false;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Once the decor text views exist, layouts only move them; until then each layout tries to
        // create them.
        if (decorTextViews.size() > 0) {
            if (!(getAdapter() instanceof ArticleContentAdapter)) {
                throw new IllegalArgumentException("Wrong adapter, should use ArticleContentAdapter");
            }
            int viewCount = getChildCount();
            if (viewCount == 0) {
                return;
            }
            ArticleContentAdapter adapter = (ArticleContentAdapter) getAdapter();
            int contentViewType = adapter.getItemViewType(0);
            View child = getChildAt(0);
            final FlowableListViewLayout.LayoutParams lp = (FlowableListViewLayout.LayoutParams) child.getLayoutParams();
            // Sync is skipped when the first attached child does not have item 0's view type and
            // is also not at the top edge.
            if (lp.viewType != contentViewType && child.getTop() != 0) {
                return;
            }
            int contentPosition = 0;
            // The n-th type-22 child is matched with the n-th stored rect, passing the child index
            // as the adapter position; a decor view is laid out again only when its rect changed.
            for (int i = 0; i < viewCount && contentPosition < rects.size(); i++) {
                int itemViewType = adapter.getItemViewType(i);
                if (itemViewType == 22) {
                    View view = getChildAt(i);
                    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (!rects.get(contentPosition).equals(rect)) {
                        rects.set(contentPosition, rect);
                        decorTextViews.get(contentPosition).layout(rect.left, rect.top, rect.right, rect.bottom);
                    }
                    contentPosition++;
                }
            }

        } else {
            addTextViewIfNeed();
        }
    }

    @Override
    public final void layoutChildren() {
        super.layoutChildren();
    }

    /**
     * 0 draws children normally; any other value uses the bright drawing in dispatchDraw.
     */
    private int _mode = 0;
    /**
     * Bottom limit of the bright area; 0 makes addTextViewIfNeed use the view's own height
     * instead.
     */
    private int _brightHeight = 0; // Don't know the size yet.
    /**
     * Ranges over 0..1: 0 draws everything at its stacked offset, 1 at its real layout position.
     */
    private float _transitionProgress = 0;
    private Paint paint;
    private final List<Rect> rects = new ArrayList<>();

    public void setBrightHeight(int brightHeight) {
        _brightHeight = brightHeight;
    }

    /**
     * The progress is clamped and reaching 1 returns to normal drawing: 1.3 becomes 1 and sets
     * mode 0, while -0.2 becomes 0 and sets mode 1.
     */
    public void setBrightToFullTransition(float progress) {
        sh.stopSelection();
        _transitionProgress = Math.min(1, Math.max(0, progress)); //clamp between 0 and 1
        if (_transitionProgress == 1) {
            _mode = 0;
        } else {
            _mode = 1;
        }
        invalidate();
    }

    /**
     * Forces the progress to match the mode, so mode 0 means fully expanded and any other mode
     * means fully stacked.
     */
    public void setMode(int mode) {
        _mode = mode;
        if (_mode == 0) {
            _transitionProgress = 1;
        } else {
            _transitionProgress = 0;
        }
        invalidate();
    }

    private void addTextViewIfNeed() {
        if (!(getAdapter() instanceof ArticleContentAdapter)) {
            throw new IllegalArgumentException("Wrong adapter, should use ArticleContentAdapter");
        }
        ArticleContentAdapter adapter = (ArticleContentAdapter) getAdapter();
        int contentViewType = adapter.getItemViewType(0);
        // Decor text is only built when item 0 has view type 20 or 21.
        if (contentViewType != 20 && contentViewType != 21) {
            return;
        }
        int viewCount = getChildCount();
        if (viewCount == 0) {
            return;
        }
        int heightOfTopView = getChildAt(0).getHeight();
        // Space left below the top view inside the bright area, which the decor text has to fill.
        int height = (_brightHeight == 0 ? getHeight() : _brightHeight) - heightOfTopView;
        int firstTextHeight = 0;
        // Records the bounds of attached type-22 children until their summed height covers that
        // space, using the child index as the adapter position.
        for (int i = 0; i < viewCount; i++) {
            int itemViewType = adapter.getItemViewType(i);
            if (itemViewType == 22) {
                View view = getChildAt(i);
                Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                rects.add(rect);
                firstTextHeight += view.getHeight();
                if (height <= firstTextHeight) {
                    break;
                }
            }
        }
        // Builds a new view for each type-22 adapter item until their heights cover the space. For
        // example, with bright height 1000 and a top view of 600, the target is 400; texts of 150,
        // 200 and 100 sum to 150, 350 and 450, so the loop stops after the third.
        for (int i = 0, decorTextHeight = 0; i < adapter.getCount(); i++) {
            int itemViewType = adapter.getItemViewType(i);
            if (itemViewType == 22) {
                TextView view = (TextView) adapter.getView(i, null, this);
                Rect rect = null;
                if (rects.size() > decorTextViews.size()) {
                    rect = rects.get(decorTextViews.size());
                }
                // Full list width exactly; a height spec of 0 is UNSPECIFIED, so the text takes
                // its natural height.
                view.measure(MeasureSpec.makeMeasureSpec(getRight() - getLeft(),
                        MeasureSpec.EXACTLY),
                        0);
                int top = getBottom() - getTop();
                if (rect == null) {
                    // An item without a recorded rect is placed at the list's bottom edge, with
                    // its measured height.
                    rect = new Rect(0, top,
                            getRight() - getLeft(), top + view.getMeasuredHeight());
                    rects.add(rect);
                }
                view.layout(rect.left, rect.top, rect.right, rect.bottom);
                decorTextViews.add(view);
                decorTextHeight += view.getHeight();
                if (height <= decorTextHeight) {
                    break;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Normal drawing in mode 0 or with no children; otherwise the kind of item 0 picks the
        // bright drawing path.
        if (_mode == 0 || getChildCount()<=0) {
            super.dispatchDraw(canvas);
            return;
        }
        if (!(getAdapter() instanceof ArticleContentAdapter)) {
            throw new IllegalArgumentException("Wrong adapter, should use ArticleContentAdapter");
        }
        ArticleContentAdapter adapter = (ArticleContentAdapter) getAdapter();
        if (adapter.getCount() > 0) {
            int itemViewType = adapter.getItemViewType(0);
            if (itemViewType == 20 || itemViewType == 21) {
                // translate and fade bottom stuff if the first view is an image.
                // specifically, icons and newline text and clock.
                drawWithBrightItem(canvas);
            } else {
                drawWithoutBrightItem(canvas, adapter);
            }
        }
    }

    /**
     * viewTop is the stacked offset of the next child; drawing stops once it reaches the bright
     * height.
     */
    private void drawWithoutBrightItem(Canvas canvas, ArticleContentAdapter adapter) {
        // translate and fade bottom stuff if the first view is NOT an image.
        int viewTop = 0;
        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (viewTop >= _brightHeight) {
                break; // No need to draw anything below the clipped line.
            }
            View child = getChildAt(i);
            int drawCount = canvas.save();
            // This is where we translate below the "bright line" if necessary.
            float translateY = viewTop + (child.getTop() - viewTop) * _transitionProgress;
            canvas.translate(child.getLeft(), translateY);
            child.draw(canvas); // Draw it!
            int turtleItem = ((FlowableListViewLayout.LayoutParams) child.getLayoutParams()).viewType;
            // How far the next child is stacked depends on this one's type: types 20, 2, 4, 8 and
            // 9 add three quarters of their media or slot height, type 13 adds half, types 10 and
            // 22 add the full height, and any other type adds nothing.
            switch (turtleItem) {
                case 20:
                case 2:
                case 4:
                    int mediaHeight = child instanceof InlineMediaView ? ((InlineMediaView) child).getMediaHeight() : child.getHeight();
                    viewTop += mediaHeight * 3 / 4;
                    break;
                case 10:
                    viewTop += child.getHeight();
                    break;
                case 13:
                    viewTop += child.getHeight() / 2;
                    break;
                case 22:
                    // Text that would reach past the bright height, less a dimension resource,
                    // gets its cut-off part covered and an ellipsis added.
                    if (viewTop + child.getHeight() > _brightHeight - getResources().getDimensionPixelSize(2131165304) && child instanceof TextView) {
                        ellipsizeText((TextView) child, canvas, translateY);
                    }
                    viewTop += child.getHeight();
                    break;
                case 9:
                    View videoSlot = child.findViewById(R.id.video_media_slot);
                    viewTop += videoSlot == null ? child.getHeight() * 3 / 4 : videoSlot.getHeight() * 3 / 4;
                    break;
                case 8:
                    viewTop += (child.getHeight() * 3 / 4);
                    break;
            }

            canvas.restoreToCount(drawCount);

        }
    }

    /**
     * Children are stacked with their full heights, and the bottom of the last type 20 or 21 media
     * is kept as _actualBottom. The decor text views are then drawn from there, and any part of
     * the bright area left unfilled is covered.
     */
    private void drawWithBrightItem(Canvas canvas) {
        int currentTop = 0;
        View animatedView = null;
        int _actualBottom = 0;
        final int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (currentTop >= _brightHeight) {
                break; // No need to draw anything below the clipped line.
            }
            View child = getChildAt(i);
            if (i == 0) {
                animatedView = child;
            }
            int drawCount = canvas.save();
            // This is where we translate below the "bright line" if necessary.
            float translateY = currentTop + (child.getTop() - currentTop) * _transitionProgress;
            canvas.translate(child.getLeft(), translateY);
            child.draw(canvas); // Draw it!

            // Mark the actual bottom of the image.
            int itemViewType = ((FlowableListViewLayout.LayoutParams) child.getLayoutParams()).viewType;
            if (itemViewType == 20 || itemViewType == 21) {
                int imageHeight = (child instanceof InlineMediaView ? ((InlineMediaView) child).getMediaHeight() : child.getHeight());
                _actualBottom = currentTop + imageHeight;
            }
            currentTop += child.getHeight();
            canvas.restoreToCount(drawCount);
        }

        initPaint();
        int template = -1;
        if (animatedView instanceof AutoBrightView) {
            AutoBrightView view = (AutoBrightView) animatedView;
            template = view.getTemplate();
        }
        // template stays -1 when the first child is not an AutoBrightView, which counts as full
        // width.
        boolean isFromFullWidth = (template == 4 || template == -1);

        if (isFromFullWidth && decorTextViews.size() > 0) {
            // A fully opaque strip under the media that shrinks with progress: bright height 1000
            // at progress 0.5 gives 1000 * 0.02 * 0.5 = 10 px.
            float shadowDelta = _brightHeight * 0.02f * (1 - _transitionProgress);
            paint.setAlpha(255);
            float shadowBottom = _actualBottom + shadowDelta;
            canvas.drawRect(0, _actualBottom, canvas.getWidth(), shadowBottom, paint);
            _actualBottom = (int) shadowBottom;
        }
        float filledHeight = _actualBottom;

        for (int i = 0; i < decorTextViews.size(); i++) {
            TextView decorTextView = decorTextViews.get(i);
            int drawCount = canvas.save();
            // Each decor text moves from just under the running bottom to its own laid-out top.
            float top = _actualBottom + (decorTextView.getTop() - _actualBottom) * _transitionProgress;
            canvas.translate(decorTextView.getLeft(), top);
            decorTextView.draw(canvas);
            if (_actualBottom + decorTextView.getHeight() > _brightHeight - getResources().getDimensionPixelSize(2131165304)) {
                ellipsizeText(decorTextView, canvas, top);
            }
            _actualBottom += decorTextView.getHeight();
            // On-screen bottom of the last decor text drawn, used to decide whether a gap is left
            // to cover.
            filledHeight = top + decorTextView.getHeight();
            canvas.restoreToCount(drawCount);
        }

        // Clear the lower part of the canvas if it isn't already cleared.
        // This happens when the ArticleContentAdapter top-view is an InlineMediaView
        // and the next element below it has a height less than what is required to reach the bottom of the view.
        if (filledHeight < _brightHeight) {
            // The cover fades as the transition goes on: progress 0.5 gives alpha 127.
            paint.setAlpha((int) (255 * (1 - _transitionProgress)));
            canvas.drawRect(0, filledHeight, canvas.getWidth(), _brightHeight, paint);
        }
    }

    private void ellipsizeText(TextView view, Canvas canvas, float top) {
        initPaint();
        paint.setAlpha((int) (255 * (1 - _transitionProgress)));
        // Cut-off point in the text view's own coordinates: bright height 1000, translated top 800
        // and a dimension of 40 give 160.
        int _bottomFadePoint = (int) (_brightHeight - top - getResources().getDimensionPixelSize(2131165304));
        int lineToBeClearedFrom = -1;
        int lineCount = view.getLineCount();
        // The last line whose bounds contain the cut-off point decides where covering starts;
        // lines holding only a newline are skipped.
        for (int l = 0; l < lineCount; l++) {
            view.getLineBounds(l, bounds);
            if (bounds.top <= _bottomFadePoint && _bottomFadePoint <= bounds.bottom) {
                // no need to parse and hide newline characters
                if (!lineIsOnlyNewLine(l, view)) {
                    // If the cut-off point is at or below this line's layout bottom, the line
                    // stays whole and covering starts on the next one.
                    if (_bottomFadePoint >= view.getLayout().getLineBottom(l)) {
                        // Clear from the NEXT line.
                        lineToBeClearedFrom = l + 1;
                    } else {
                        lineToBeClearedFrom = l;
                    }
                }
            }
        }
        if (lineToBeClearedFrom >= 0) {
            // Covers the bounds of the starting line only; when that index equals the line count,
            // nothing is covered but the ellipsis is still added.
            if (lineToBeClearedFrom != lineCount) {
                view.getLineBounds(lineToBeClearedFrom, bounds);
                canvas.drawRect(bounds, paint);
            }
            // Don't split the line if the line is beginning at the top point
            if (lineToBeClearedFrom != 0) {
                lineToBeClearedFrom = lineToBeClearedFrom - 1;
                int ltl = view.getLayout().getLineEnd(lineToBeClearedFrom);
                int ltls = view.getLayout().getLineStart(lineToBeClearedFrom);
                // The ellipsis starts 3 characters before the line end when the line is long
                // enough: start 40 and end 60 give offset 57, while start 40 and end 42 keep
                // offset 42.
                ltl = ltl - 3;
                if (ltls < ltl) {
                    lineToBeClearedFrom = ltl;
                } else {
                    lineToBeClearedFrom = ltl + 3;
                }
                float x = view.getLayout().getPrimaryHorizontal(lineToBeClearedFrom);
                int line = view.getLayout().getLineForOffset(lineToBeClearedFrom);
                int baseline = view.getLineBounds(line, bounds);
                // Covers the line from the ellipsis position to the right, then draws the ellipsis
                // on that line's baseline.
                bounds.left = (int) (x + view.getPaddingLeft());
                bounds.right += view.getPaddingLeft();
                canvas.drawRect(bounds, paint);
                bounds.bottom = baseline;
                TextPaint textPaint = view.getPaint();
                Paint withNewColor = new Paint(textPaint);
                withNewColor.setColor(getResources().getColor(themeHelper.resolveResource(2131099731)));
                // The ellipsis sits on the line's baseline in view coordinates, using the text's own paint with
                // a theme color.
                canvas.drawText(" ...", bounds.left, bounds.bottom, withNewColor);
            }
        }
    }

    /**
     * True only when the line holds at most one character and that character is '\n'; a line
     * starting at the end of the text returns false.
     */
    private static boolean lineIsOnlyNewLine(int lineToBeClearedFrom, TextView view) {
        Layout lineLayout = view.getLayout();
        int ltls = lineLayout.getLineStart(lineToBeClearedFrom);
        if ((lineLayout.getLineEnd(lineToBeClearedFrom) - ltls) > 1) {
            return false;
        }
        CharSequence text = view.getText();
        return text.length() > ltls && text.charAt(ltls) == '\n';
    }


    /**
     * Created once and shared; callers set its alpha before each use, so the last alpha set
     * carries over.
     */
    private void initPaint() {
        if (paint != null) {
            return;
        }
        this.paint = new Paint();
        paint.setColor(getContext().getResources().getColor(themeHelper.resolveResource(2131099692)));
    }

    /**
     * Called at most once per gesture while touch blocking is on.
     */
    public interface BlockTouchListener {
        void onTouch();
    }
}
