/*
 * Abstract holder for PhlickView items. Subclasses report where the item sits within its section
 * and the list, and expose its content stub and section name. They also implement the bright and
 * full display modes and the in-between state, which is driven by a transition position and the
 * container height.
 */
package com.lorvalor.rainbow.views.phlick;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.model.NativeContentStub;

public abstract class PhlickViewHolder extends RecyclerView.ViewHolder implements PhlickHolder {
    public PhlickViewHolder(View itemView) {
        super(itemView);
    }

    public abstract boolean isFirstSectionView();

    public abstract boolean isLastSectionView();

    public abstract boolean isLast();

    public abstract NativeContentStub getItem();

    public abstract String getSection();

    @Override
    public abstract void turnBrightModeOn(int containerHeight);

    @Override
    public abstract void turnFullModeOn();

    @Override
    public abstract void setBrightToFullTransition(float position, final int containerHeight);
}
