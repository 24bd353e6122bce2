/*
 * Adds a bottom gap of brightsDivider pixels under each item, except the last item and the last
 * view of a section, which get no offset.
 */
package com.lorvalor.rainbow.views.phlick;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link RecyclerView.ItemDecoration} that simulates Phlick dividers between adjacent items if it needed.
 */
public final class PhlickMarginsDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap in pixels; it is 0 until set, so no space appears by default.
     */
    int brightsDivider = 0;

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        PhlickViewHolder viewHolder = (PhlickViewHolder)parent.getChildViewHolder(view);
        if(viewHolder.isLast() || viewHolder.isLastSectionView()) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, brightsDivider);
        }
    }
}
