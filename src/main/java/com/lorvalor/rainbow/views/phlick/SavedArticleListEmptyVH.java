/*
 * Base holder for saved-article rows that stores the bound position and last-row flag.
 * bindPosition sets them, isFirst checks for position zero, and unbind resets the position to -1,
 * so isFirst is false until the next bind.
 */
package com.lorvalor.rainbow.views.phlick;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SavedArticleListEmptyVH extends RecyclerView.ViewHolder {

    boolean _isLast;
    protected int _pos;

    public SavedArticleListEmptyVH(final View view) {
        super(view);
    }

    public final void bindPosition(final int pos, final boolean isLast) {
        this._pos = pos;
        this._isLast = isLast;
    }

    public final boolean isFirst() {
        return _pos == 0;
    }

    public void unbind() {
        _pos = -1;
        _isLast = false;
    }
}
