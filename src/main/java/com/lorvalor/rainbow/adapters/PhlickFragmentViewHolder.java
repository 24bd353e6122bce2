/*
 * Connects a phlick page to the fragment it hosts. Transition, mode, scroll and quality calls are
 * forwarded to the fragment cast to PhlickHolder, while section, position and last-in-list answers
 * come from this holder's own fields. The container gets a generated id when the holder is
 * created.
 */
package com.lorvalor.rainbow.adapters;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.views.phlick.PhlickHolder;
import com.lorvalor.rainbow.views.phlick.PhlickViewHolder;

public final class PhlickFragmentViewHolder extends PhlickViewHolder {
    NativeContentStub item;
    String section, contentTag;
    boolean isLastInASection = false;
    boolean isLast=false;
    public Fragment fragment;
    final View container;
    int position;
    int quality = 100;

    public PhlickFragmentViewHolder(View view) {
        super(view);
        container = view.findViewById(R.id.container);
        // A generated id keeps containers inflated from the same layout from sharing
        // R.id.container.
        container.setId(UIUtils.generateViewId());
    }

    /**
     * The forwarding methods cast without checking, so they need a non-null fragment that
     * implements PhlickHolder.
     */
    @Override
    public void setBrightToFullTransition(float factor, int yOffset) {
        ((PhlickHolder)fragment).setBrightToFullTransition(factor, yOffset);
    }

    @Override
    public void turnBrightModeOn(int yOffset) {
        ((PhlickHolder)fragment).turnBrightModeOn(yOffset);
    }

    @Override
    public void turnFullModeOn() {
        ((PhlickHolder)fragment).turnFullModeOn();
    }

    @Override
    public void scrollToTop() {
        ((PhlickHolder)fragment).scrollToTop();
    }

    @Override
    public int getSectionColor() {
        // Returns 0 unless the fragment is a PhlickHolder that is currently added.
        if(fragment instanceof PhlickHolder){
            return fragment.isAdded() ? ((PhlickHolder)fragment).getSectionColor() : 0;
        }
        return 0;
    }

    @Override
    public boolean isFirstSectionView() {
        // Only a holder with a section name counts as its section's first view.
        return section != null;
    }

    @Override
    public boolean isLastSectionView() {
        return isLastInASection;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public NativeContentStub getItem() {
        return item;
    }

    @Override
    public void setQuality(int quality){
        // Only a changed value is stored and forwarded; with no fragment the value is stored but
        // not forwarded.
        if(this.quality != quality){
            this.quality = quality;
            if(fragment!=null){
                ((PhlickHolder)fragment).setQuality(quality);
            }
        }
    }
}
