/*
 * Base adapter that PhlickView requires; subclasses map a stub id to an adapter position.
 */
package com.lorvalor.rainbow.views.phlick;

import androidx.recyclerview.widget.RecyclerView;

public abstract class PhlickViewAdapter<T extends PhlickViewHolder> extends RecyclerView.Adapter<T> {

    public abstract int findPositionForId(long arrowStubId);
}
