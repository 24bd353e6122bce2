/*
 * Base fragment for article content. It reads the content URL and section id from its arguments,
 * tracks whether the pager is in preview, and sets the bottom padding of the subclass's flowable
 * list. Padding comes either from setScale or from extra-space values the host emits; each value
 * is added to the current padding and also kept for later scale passes. When the view is
 * destroyed, the root's first child is detached and offered back to a view-pool activity.
 */
package com.lorvalor.rainbow.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.rainbow.activities.IViewPoolActivity;
import com.lorvalor.rainbow.activities.TopBarActivity;
import com.lorvalor.rainbow.views.QualityAdjustableView;
import com.lorvalor.rainbow.views.SweetProgressIndicator;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * This class represent base functionality for every type of article type.
 */
public abstract class ContentFragment extends Fragment implements QualityAdjustableView {

    private static final String TAG = "ContentFragment";

    /**
     * Keys carry the tag as a prefix so they don't clash with other bundle keys; this class reads
     * only the URL and section id.
     */
    protected static final String ARG_CONTENT_URL = TAG + ".arg_content_url";
    protected static final String ARG_SHARE = TAG + ".arg_share";
    protected static final String ARG_SECTION_ID = TAG + ".arg_section_id";
    protected static final String ARG_CONTENT_STUB = TAG + ".arg_content_stub";
    protected static final String ARG_CAN_PAYWALL_ARTICLE = TAG + ".can_paywall_article";
    protected static final String ARG_ENTRY_POINT = TAG + ".entry_point";

    private String contentUrl;
    private String sectionId;
    protected SweetProgressIndicator curtainView;
    /**
     * True while the pager reports the preview state; set through handleState.
     */
    boolean isPreview;
    protected TopBarActivity topbarActivity;
    /**
     * Holds the extra-space subscription. It is cleared rather than unsubscribed, so it can accept
     * a new subscription when the view is created again.
     */
    private CompositeSubscription subscription = new CompositeSubscription();
    /**
     * Last value emitted by the extra-space listener; setScale adds it on top of every padding it
     * computes.
     */
    private int extraSpaceToBeAddedInTablet;
    public boolean isSingleNativeContent;
    protected ExtraSpaceEndOfFragmentListener extraSpaceEndOfFragmentListener;
    protected TabletPagerStateListener tabletPagerStateListener;

    /**
     * Pads the list bottom so scaled content can scroll far enough. Example: height 1000, scale
     * 0.5, scaledOffset 100, offset 50, no extra space gives x = 1000*0.5-100 = 400, then padding
     * = 400/0.5 + 50/0.5 + 0 = 900.
     */
    public void setScale(float offset, float scale, int scaledOffset) {
        View rootView = getView();
        int firstScreenMeasuredHeight = rootView == null ? 0 : rootView.getMeasuredHeight();

        // Before layout, or without a view, the height is 0 and no padding is set.
        if (firstScreenMeasuredHeight > 0) {
            float x = (firstScreenMeasuredHeight *
                    scale) - scaledOffset;
            setMissingBottomPadding((int) ((x / scale) + ((offset /
                    scale) + extraSpaceToBeAddedInTablet)));
        }
    }

    /**
     * Replaces the list's padding rather than adding to it; does nothing while the subclass has no
     * list.
     */
    public void setMissingBottomPadding(int bottomPadding) {
        FlowableListViewLayout flowableListView = getFlowableListView();
        if (flowableListView != null) {
            flowableListView.setScrollableContentBottomPadding(bottomPadding);
        }
    }

    protected abstract FlowableListViewLayout getFlowableListView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate-ContentFragment");
        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("onCreate-ContentFragment " + this);


        // Without arguments, both fields stay null.
        Bundle args = getArguments();
        if (args != null) {
            contentUrl = args.getString(ARG_CONTENT_URL);
            sectionId = args.getString(ARG_SECTION_ID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is set in onAttach only when the host implements it; onAttach runs before
        // this method.
        if (extraSpaceEndOfFragmentListener != null) {
            subscription.add(extraSpaceEndOfFragmentListener.addExtraSpaceAtEndOfFragment().subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Integer extraSpace) {
                    // Padding grows once per emission, but the stored value is replaced, so scale
                    // passes use only the latest amount.
                    addExtraSpaceAtEndOfFragment(extraSpace);
                    extraSpaceToBeAddedInTablet = extraSpace;
                }
            }));
        }
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    @Override
    public void onDestroyView() {
        View rootView = getView();
        // The first child is captured before super.onDestroyView so it can be pooled afterwards.
        View singleDynamicView = null;
        if (rootView instanceof ViewGroup) {
            ViewGroup singleDynamicViewWrapper = (ViewGroup) rootView;
            int childCount = singleDynamicViewWrapper.getChildCount();
            if (childCount > 0) {
                singleDynamicView = singleDynamicViewWrapper.getChildAt(0);
            }
        }
        super.onDestroyView();
        // Drops the extra-space subscription so later emissions no longer touch the destroyed
        // view.
        subscription.clear();
        // The child is detached before it is offered, because an Android view can have only one
        // parent. If the activity keeps no pool, the child is simply dropped.
        if (singleDynamicView != null) {
            ((ViewGroup) rootView).removeViewAt(0);
            Activity activity = getActivity();
            if (activity instanceof IViewPoolActivity) {
                IViewPoolActivity viewPoolActivity = (IViewPoolActivity) activity;
                viewPoolActivity.offer(singleDynamicView);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each listener is picked up only if the host context implements that interface; otherwise
        // its field stays null.
        if (context instanceof ExtraSpaceEndOfFragmentListener) {
            extraSpaceEndOfFragmentListener = ((ExtraSpaceEndOfFragmentListener) context);
        }

        if (context instanceof TabletPagerStateListener) {
            tabletPagerStateListener = ((TabletPagerStateListener) context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a TopBarActivity leaves this null, so callers must check it.
        topbarActivity = activity instanceof TopBarActivity?(TopBarActivity) activity:null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.topbarActivity = null;
        subscription.clear();
    }
    @Override
    public void setQuality(int quality) {

    }

    /**
     * EventBus calls this on the main thread for a registered fragment; it forwards the new pager
     * state.
     */
    public void onEventMainThread(RainbowViewPager.ViewPagerStateChangedEvent event) {
        handleState(event.state);
    }

    public void handleState(RainbowViewPager.ViewState state) {
        isPreview = state == RainbowViewPager.ViewState.PREVIEW;
    }

    /**
     * Adds to the current padding, so repeated emissions build up: padding 200 plus 120 gives 320.
     * Zero space, or no list, leaves the padding unchanged.
     */
    public void addExtraSpaceAtEndOfFragment(int spaceForBottom) {
        FlowableListViewLayout flowableListView = getFlowableListView();
        if (flowableListView != null && spaceForBottom != 0) {
            int currentScrollableContentBottomPadding = flowableListView.getScrollableContentBottomPadding();
            Log.d(TAG, "audioPlayer addExtraSpaceAtEndOfFragment currentScrollableContentBottomPadding " + currentScrollableContentBottomPadding + " spaceForBottom " + spaceForBottom);
            setMissingBottomPadding(currentScrollableContentBottomPadding + spaceForBottom);
        }
    }

    /**
     * Implemented by a host that emits how much room to leave at the end of the content.
     */
    public interface ExtraSpaceEndOfFragmentListener {
        Observable<Integer> addExtraSpaceAtEndOfFragment();
    }

    /**
     * Host-side query for whether the tablet pager is in preview; this class only stores the
     * reference.
     */
    public interface TabletPagerStateListener {
        boolean isTabletInPreview();
    }
}
