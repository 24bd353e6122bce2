/*
 * Keeps one text selection across the Selectable views reached by a depth-first walk of the root's
 * children. startSelection clears any earlier selection, finds the view under a screen point,
 * widens the hit to a run of letters and digits and records that view and the word's start as a
 * fixed anchor. extendSelection rebuilds the whole range on each move: it clears every highlight,
 * orders anchor and focus by their place in a fresh walk and selects the views between them. The
 * selected list records what is highlighted, for clearing and for building the text, and the
 * callback is told when a selection starts and ends.
 */
package com.lorvalor.rainbow.views.selection;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection of text across the {@link Selectable} views of a container: a long press selects the
 * word under the finger, a drag extends the selection from that anchor over the paragraphs between.
 */
public class SelectionController {

    private final ViewGroup root;
    private SelectionCallback callback;
    /**
     * Views highlighted now, in walk order; getSelectedText joins their parts in this order.
     */
    private final List<Selectable> selected = new ArrayList<>();
    private Selectable anchor;
    /**
     * The word's start, fixed for the whole drag. If "cat" sits at 4..7 and the finger moves back
     * to offset 1 in the same view, the result is 1..4, so the word itself drops out.
     */
    private int anchorOffset;
    private boolean selecting;

    public SelectionController(ViewGroup root) {
        this.root = root;
    }

    public void setSelectionCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /** Starts a selection with the word at the screen point; false when no text is there. */
    public boolean startSelection(int screenX, int screenY) {
        // Clears the old highlights and, if a selection was active, fires callback.stopSelection
        // before the new one starts.
        stopSelection();
        int[] local = new int[2];
        Selectable target = find(screenX, screenY, local);
        if (target == null) {
            return false;
        }
        CharSequence text = target.getText();
        int offset = target.getOffsetForPosition(local[0], local[1], true);
        if (text == null || offset < 0 || text.length() == 0) {
            return false;
        }
        // An offset equal to the length, a point past the end, is moved to the last character so
        // the word scan starts on a character.
        int start = Math.min(offset, text.length() - 1);
        int end = start;
        // For "hi there" and offset 5, start walks back to 3 and end walks forward to 8, selecting
        // "there".
        while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) {
            start--;
        }
        while (end < text.length() && Character.isLetterOrDigit(text.charAt(end))) {
            end++;
        }
        // If the hit character is not a letter or digit, such as a space, just that one character
        // is selected.
        if (end == start) {
            end = Math.min(text.length(), start + 1);
        }
        anchor = target;
        anchorOffset = start;
        selecting = true;
        target.selectText(start, end);
        selected.add(target);
        if (callback != null) {
            callback.startSelection();
        }
        return true;
    }

    /** Moves the loose end of the selection to the screen point. */
    public void extendSelection(int screenX, int screenY) {
        if (!selecting) {
            return;
        }
        int[] local = new int[2];
        Selectable focus = find(screenX, screenY, local);
        if (focus == null) {
            return;
        }
        int focusOffset = focus.getOffsetForPosition(local[0], local[1], true);
        // Anchor and focus indexes come from one fresh walk; if the anchor is no longer among the
        // children, the selection is left unchanged.
        List<Selectable> all = collect(root, new ArrayList<Selectable>());
        int a = all.indexOf(anchor);
        int f = all.indexOf(focus);
        if (a < 0 || f < 0) {
            return;
        }
        clearHighlights();
        int from = Math.min(a, f);
        int to = Math.max(a, f);
        for (int i = from; i <= to; i++) {
            Selectable s = all.get(i);
            int length = s.getText() == null ? 0 : s.getText().length();
            // For anchor index 2 at offset 4 and focus index 5 at offset 10, view 2 gets
            // 4..length, views 3 and 4 are selected whole and view 5 gets 0..10; with the focus
            // first, the roles of the offsets swap.
            int start = i == from ? (a <= f ? anchorOffset : focusOffset) : 0;
            int end = i == to ? (a <= f ? focusOffset : anchorOffset) : length;
            // Within one view the two offsets are simply put in order.
            if (a == f) {
                start = Math.min(anchorOffset, focusOffset);
                end = Math.max(anchorOffset, focusOffset);
            }
            s.selectText(start, end);
            selected.add(s);
        }
    }

    public CharSequence getSelectedText() {
        StringBuilder builder = new StringBuilder();
        for (Selectable s : selected) {
            CharSequence part = s.getSelectedText_2();
            if (part != null && part.length() > 0) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(part);
            }
        }
        return builder;
    }

    /** Ends the selection and returns the text it held. */
    public CharSequence stopSelection() {
        // The text is read before clearHighlights, which resets each view's range.
        CharSequence text = getSelectedText();
        clearHighlights();
        anchor = null;
        // The callback fires only on a change from active to inactive, so a tap, a reset event and
        // disabling together notify just once.
        if (selecting) {
            selecting = false;
            if (callback != null) {
                callback.stopSelection();
            }
        }
        return text;
    }

    public void copyToClipBoard(String text) {
        ClipboardManager clipboard = (ClipboardManager) root.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * An empty range (0, 0) makes each view drop its highlight.
     */
    private void clearHighlights() {
        for (Selectable s : selected) {
            s.selectText(0, 0);
        }
        selected.clear();
    }

    private Selectable find(int screenX, int screenY, int[] local) {
        for (Selectable s : collect(root, new ArrayList<Selectable>())) {
            // Hidden views are skipped; when views overlap, the first one in walk order wins.
            if (s.getVisibility() != View.VISIBLE) {
                continue;
            }
            int[] loc = new int[2];
            s.getLocationOnScreen(loc);
            // local receives the point relative to the view's top-left corner, which
            // getOffsetForPosition expects.
            if (s.isInside(screenX - loc[0], screenY - loc[1])) {
                local[0] = screenX - loc[0];
                local[1] = screenY - loc[1];
                return s;
            }
        }
        return null;
    }

    private static List<Selectable> collect(ViewGroup group, List<Selectable> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A Selectable's own children are not searched; other ViewGroups are searched
            // depth-first.
            if (child instanceof Selectable) {
                out.add((Selectable) child);
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child, out);
            }
        }
        return out;
    }
}
