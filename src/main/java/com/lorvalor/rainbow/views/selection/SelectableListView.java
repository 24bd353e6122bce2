/*
 * Turns touch gestures on this list into a text selection held by one SelectionController whose
 * root is this view. A long press asks the controller to select the word at the raw screen point,
 * and if that works dragSelecting is set: the rest of the gesture is intercepted and each move
 * extends the selection until UP or CANCEL. A later tap ends the selection. The view listens on
 * the default EventBus while attached, so a SelectionResetEvent also clears the selection.
 */
package com.lorvalor.rainbow.views.selection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.views.QualityFlowableListViewLayout;

import de.greenrobot.event.EventBus;

/**
 * Article list whose paragraphs can be selected across rows: a long press starts a selection, a
 * drag extends it, a tap ends it. Selection follows the text-selection setting.
 */
public class SelectableListView extends QualityFlowableListViewLayout {

    /**
     * Public, so outside code can reach the same selection state; it searches this list's children
     * for Selectable views.
     */
    public final SelectionController sh = new SelectionController(this);
    private boolean selectionEnabled = true;
    /**
     * True from a successful long press until that gesture's UP or CANCEL; while set, touch events
     * go to the selection and not to the list.
     */
    private boolean dragSelecting;
    private final GestureDetector gestureDetector;

    public SelectableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Raw screen coordinates are passed because the controller compares them with each
                // child's getLocationOnScreen.
                if (isSelectionEnabled() && sh.startSelection((int) e.getRawX(), (int) e.getRawY())) {
                    dragSelecting = true;
                    performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap with no active selection returns false, so the list handles it as usual.
                if (sh.isSelecting()) {
                    sh.stopSelection();
                    return true;
                }
                return false;
            }
        });
    }

    public void setSelectionEnable(boolean enable) {
        selectionEnabled = enable;
        // Turning selection off also ends an active one, which fires the callback's stopSelection.
        if (!enable) {
            sh.stopSelection();
        }
    }

    private boolean isSelectionEnabled() {
        // Both the flag and the preference must allow it; the preference is read on every long
        // press, so a changed setting applies to the next one.
        return selectionEnabled && PrefUtils.isTextSelectionEnabled(getContext());
    }

    public void setSelectionCallback(SelectionCallback callback) {
        sh.setSelectionCallback(callback);
    }

    public String getSelectedText() {
        // Never null: with nothing selected the controller returns an empty builder, so this gives
        // "".
        return sh.getSelectedText().toString();
    }

    @Override
    public View obtainView(int position, boolean[] isScrap) {
        return super.obtainView(position, isScrap);
    }

    @Override
    public void layoutChildren() {
        super.layoutChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector is fed here, before children handle the event, so a long press is seen even
        // over a child that would consume it.
        gestureDetector.onTouchEvent(ev);
        if (dragSelecting) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragSelecting = false;
            }
            // Returning true takes the rest of the gesture from the children, so the moves reach
            // onTouchEvent below.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragSelecting) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                // Points that are not over a Selectable are ignored by the controller, so the
                // selection keeps its last extent.
                sh.extendSelection((int) ev.getRawX(), (int) ev.getRawY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragSelecting = false;
            }
            return true;
        }
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The check prevents a second registration if the view is attached again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * EventBus delivers to onEventMainThread methods on the main thread, which the view updates
     * need.
     */
    public void onEventMainThread(SelectionResetEvent event) {
        sh.stopSelection();
    }
}
