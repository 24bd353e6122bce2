/*
 * Shows sponsored content through the inherited ArticleFragment behaviour, with the content taken
 * from an ad stub stored in the arguments bundle. onCreate fills the inherited fields from that
 * stub, or from plain URL and section arguments when no stub is stored, and turns off history
 * updates. handleState hides the full-size overlays for house ads after the parent has handled the
 * state.
 */
package com.lorvalor.rainbow.fragments;

import android.os.Bundle;
import android.view.View;

import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.views.ArticleContentView;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

public class SponsoredContentFragment extends ArticleFragment {

    public static SponsoredContentFragment getInstance(AdContentStub nativeContentStub) {
        SponsoredContentFragment fragment = new SponsoredContentFragment();
        Bundle args = new Bundle();
        args.putSerializable (ARG_CONTENT_STUB, nativeContentStub);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canUpdateHistoryEntry = false;
        Bundle args = getArguments();
        nativeContentStub = (NativeContentStub) args.getSerializable(ARG_CONTENT_STUB);
        // With no stub, contentLmt is 0; otherwise the stub's own lmt is copied.
        contentLmt = nativeContentStub == null ? 0 : nativeContentStub.getLmt();
        if(nativeContentStub!=null){
            // The native content URL takes priority, and the generic content URL is used only when
            // it is null. The cast matches stubs stored by getInstance, which accepts only
            // AdContentStub.
            contentUrl = ((AdContentStub) nativeContentStub).getNativeContentUrl();
            if(contentUrl==null){
                contentUrl = nativeContentStub.getContentUrl();
            }
            sectionId = nativeContentStub.getSectionId();
        } else{
            contentUrl = args.getString(ARG_CONTENT_URL);
            sectionId = args.getString(ARG_SECTION_ID);
        }

    }

    @Override
    public final void handleState(final RainbowViewPager.ViewState state){
        super.handleState(state);
        if(null!=nativeContentStub&& nativeContentStub instanceof AdContentStub && ((AdContentStub) nativeContentStub).isHouseAd()){
            // Runs after super.handleState, so for house ads the hiding is applied last.
            for(View view:fullSizeViewOverlay){
                view.setVisibility(View.INVISIBLE);
            }
        }
    }



    @Override
    protected final ArticleContentView.BlockTouchListener getBlockTouchListener(){
        return null;
    }

    @Override
    public void setQuality(int quality) {

    }

}
