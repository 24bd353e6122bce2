/*
 * Shows one ad as a single image in a flowable list, built from a serialized ad stub. getInstance
 * packs the stub and its URLs into fragment arguments, and onCreate reads the stub back.
 * onCreateView then inflates the layout, attaches a one-row adapter and a scroll listener that
 * reports the first scroll and reaching the bottom, once each. The adapter's getView builds the
 * image view, whose load callbacks switch between the loading curtain, the list and an error text.
 * AdClickListener turns a short touch into a tracked click that opens the ad's click-through URL
 * in a browser.
 */
package com.lorvalor.rainbow.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evrerel.util.Util;
import com.lorvalor.flowout.FlowableListAdapter;
import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.flowout.RecycleDataViewGroup;
import com.lorvalor.network.views.OrientationNetworkImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.activities.BaseMainActivity;
import com.lorvalor.rainbow.activities.TopBarActivity;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ads.AdTracking;
import com.lorvalor.rainbow.views.ContentOverScrollListener;
import com.lorvalor.rainbow.views.ExpandingFlowableListView;
import com.lorvalor.rainbow.views.SweetProgressIndicator;
import com.lorvalor.rainbow.views.phlick.BrightLayout;
import com.lorvalor.rainbow.views.phlick.PhlickHolder;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;
import com.elberen.ad.module.AdRequest;

/**
 * Individual content panel for section layouts. The flow is:
 * - Create view and set custom OverScrollListener (onCreateView)
 * - Begin network request for image (getView)
 */
public class AdFragment extends ContentFragment implements PhlickHolder {

    /**
     * The argument key below is built from ContentFragment's simple name, so it reads
     * "ContentFragment.stub".
     */
    private static final String TAG = ContentFragment.class.getSimpleName();
    private static final String ARG_STUB_URL = TAG + ".stub";

    private BrightLayout brightLayout;
    private ExpandingFlowableListView list;
    TextView error_curtain;
    protected int currentOrientation;
    private AdContentStub stub = null;
    /**
     * Holds 0 or 1, written by turnFullModeOn and turnBrightModeOn and passed to
     * BrightLayout.setMode.
     */
    private int mode = 0;

    /**
     * The stub travels in the arguments as a Serializable, so it survives fragment recreation.
     * adContentStub must be non-null or the first getter throws.
     */
    public static AdFragment getInstance(final AdContentStub adContentStub){
        final AdFragment f = new AdFragment();

        // Save the needed arguments
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT_URL, adContentStub.getContentUrl());
        args.putString(ARG_SHARE, adContentStub.getSharingUrl());
        args.putString(ARG_SECTION_ID, adContentStub.getSectionId());
        args.putSerializable(ARG_STUB_URL, adContentStub);
        f.setArguments(args);

        return f;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment came from getInstance; without arguments, args is null and the next
        // line throws.
        Bundle args = getArguments();
        this.stub = (AdContentStub) args.getSerializable(ARG_STUB_URL);
    }

    /**
     * Create appropriate layout and bind listeners. Does NOT access or touch the cursor list.
     */

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        brightLayout = (BrightLayout) inflater.inflate(R.layout.ad_fragment, container, false);
        list = brightLayout.findViewById(R.id.flowable_list);
        list.setAdapter(new SingletonAdapter());
        // Orientation is captured once per view creation and written nowhere else in this class.
        currentOrientation = requireContext().getResources().getConfiguration().orientation;
        curtainView = brightLayout.findViewById(R.id.curtain_loading);
        error_curtain = brightLayout.findViewById(R.id.ad_image_error);
        //supply an OverScrollListener to the FlowableListView
        final Activity parentActivityForAdTracking = getActivity();
        // Computed once per view; an activity that is not a BaseMainActivity gives an empty view
        // type in the tracking calls.
        final String viewType = parentActivityForAdTracking instanceof BaseMainActivity ? ((BaseMainActivity) parentActivityForAdTracking).getViewType() : "";
        list.setOverScrollListener(new ContentOverScrollListener(topbarActivity));
        list.setOnScrollListener(new RecycleDataViewGroup.OnScrollListener() {

            // These flags belong to this listener instance, and each onCreateView makes a new one,
            // so a recreated view reports both events again.
            private boolean alreadyTrackedScroll = false;
            private boolean alreadyTrackedScrollEnd = false;
            
            @Override
            public final void onScrollStateChanged(final RecycleDataViewGroup recyclerView, final int newState) {
                // The first scroll is tracked before the empty-list check, so it is reported even
                // when the list has no children.
                if (!alreadyTrackedScroll) {
                    AdTracking.trackScrollEvent(parentActivityForAdTracking, AdFragment.this.stub, viewType);
                    alreadyTrackedScroll = true;
                }

                if (list.getChildCount() == 0) {
                    return;
                }
                final View child = list.getChildAt(list.getChildCount() - 1);
                // Gap between the list's padded bottom edge and the last child's bottom. With
                // height 1000, bottom padding 60 and child bottom 940, the gap is 0 and the end is
                // tracked. Only an exact 0 counts, and it is checked only when the scroll state
                // changes.
                final int difference = (list.getHeight() - child.getBottom() - list.getScrollableContentBottomPadding());
                if (difference == 0 && !alreadyTrackedScrollEnd) {
                    AdTracking.trackScrollEndEvent(parentActivityForAdTracking, AdFragment.this.stub, viewType);
                    alreadyTrackedScrollEnd = true;
                }
            }
        });

        brightLayout.setMode(0);

        return brightLayout;
    }
    
    /**
     * Neither quality nor the bright-to-full transition has any effect on the ad page.
     */
    @Override
    public void setQuality(final int quality) {}

    @Override
    public final void setBrightToFullTransition(final float offSet, final int position) {}

    /* Single-item adapter; nothing is ever selected from it */
    final class SingletonAdapter extends BaseAdapter implements FlowableListAdapter {

        private SingletonAdapter() {}

        @Override
        public final int getCount() {
            // Exactly one row: the ad image.
            return 1;
        }

        @Override
        public final Object getItem(final int position) {
            return null;
        }

        @Override
        public final long getItemId(final int position) {
            return 0;
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            // A recycled view is returned as it is, since it already has its listeners and image
            // URLs from its first build.
            if (convertView != null) {
                return convertView;
            }

            final FragmentActivity activity = getActivity();

            final OrientationNetworkImageView oniv = new OrientationNetworkImageView(activity);

            oniv.setLayoutParams(new RecycleDataViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            oniv.setAdjustViewBounds(true);
            // The touch listener captures the stub held at this moment.
            oniv.setOnTouchListener(new AdClickListener(stub));
            // curtainView, list and error_curtain can be null, so each callback checks them before
            // changing visibility.
            oniv.setImageLoadListener(new OrientationNetworkImageView.ImageLoadListener() {
                @Override
                public void onImageLoad() {
                    if(curtainView != null && list != null) {
                        curtainView.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onImageLoadError(VolleyError error) {
                    if(curtainView != null && error_curtain != null) {
                        curtainView.setVisibility(View.GONE);
                        error_curtain.setVisibility(View.VISIBLE);
                    }
                    Log.e(TAG, "Unable to load ad from url: \"" + oniv.getImageUrl() + "\"");
                }

                @Override
                public void onImageStartLoading() {
                    if(curtainView != null) {
                        curtainView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // No image is requested until the preview step is done; before that, the view is
            // returned without a URL and the curtain is left unchanged.
            if (PrefUtils.isPreviewDone(activity)) {
                final String unstretchedAdUrl = stub.getPortraitImageUrl();

                // Both the portrait and the landscape URL must be non-empty. If either is empty,
                // no request is made and the error text replaces the curtain.
                if (!TextUtils.isEmpty(stub.getLandscapeImageUrl()) && !TextUtils.isEmpty(unstretchedAdUrl)) {
                    oniv.setImageUrls(stub.getPortraitImageUrl(), stub.getLandscapeImageUrl(), RainbowApplication.getInstance().animatedImageLoader);
                }else {
                    if (curtainView != null && error_curtain != null) {
                        curtainView.setVisibility(View.GONE);
                        error_curtain.setVisibility(View.VISIBLE);
                    }
                }
            }
            return oniv;
        }
        
        /**
         * Fixed layout hints, the same for every position of this one-row list.
         */
        @Override
        public final int getFloatType(final int position) {
            return 0;
        }
        
        @Override
        public final int getMaxWidth(final int position, final int containerWidth) {
            return -1;
        }
        
        @Override
        public final int getHeaderBreakPosition() {
            return -1;
        }
    }

    @Override
    protected final FlowableListViewLayout getFlowableListView() {
        // Null until onCreateView has run.
        return list;
    }
    
    @Override
    public final void turnBrightModeOn(final int selectedPosition) {
        // The mode is stored even before the view exists; scrolling and the layout change happen
        // only once brightLayout is set.
        mode = 1;
        
        if (brightLayout == null) {
            return;
        }
        
        list.scrollToTop();
        brightLayout.setMode(mode);
    }

    @Override
    public final void turnFullModeOn() {
        mode = 0;
        if (brightLayout != null) {
            brightLayout.setMode(mode);
        }
    }
    
    @Override
    public final int getSectionColor() {
        // Color n/a in an ad section. By convention it's best to return a default value, hence 0.
        return 0;
    }

    @Override
    public final void scrollToTop() {
        if (list != null) {
            list.scrollToTop();
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the stub is all it uses.
     */
    public static final class AdClickListener implements View.OnTouchListener {

        private AdContentStub adContentStub;
        /**
         * Time of the last ACTION_DOWN in milliseconds. It is 0 until one arrives, so an ACTION_UP
         * without a DOWN gives a huge elapsed time and is not a tap.
         */
        long startDown = 0;

        /**
         * @param adContentStub The ad stub that this listener belongs to.
         */
        public AdClickListener(AdContentStub adContentStub) {
            this.adContentStub = adContentStub;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns true for every event except a tap's ACTION_UP. Returning true on
                // ACTION_DOWN keeps the gesture with this view, so its ACTION_UP reaches this
                // listener.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startDown = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        final long timeSince = System.currentTimeMillis() - startDown;
                        // Under 150 ms between down and up counts as a tap. Down at 1000 and up at
                        // 1120 gives 120 and opens the ad; up at 1200 gives 200 and does nothing.
                        if (timeSince < 150) {
                            if (this.adContentStub != null
                                    && this.adContentStub.getClickThruUrl() != null
                                    && ! this.adContentStub.getClickThruUrl().isEmpty() ) {


                                final Context context = view.getContext();
                                final AdContentStub adContentStub = this.adContentStub;
                                // The click's view type comes from the app-wide pager state at the
                                // moment of the click, not from the fragment's activity.
                                final RainbowViewPager.ViewState viewState = RainbowApplication.getInstance().pagerState;
                                if (context != null && adContentStub != null) {
                                    AdRequest adRequest = new AdRequest();
                                    adRequest.setAction(AdRequest.Action.CLICK);
                                    adRequest.viewType = AdTracking.getViewTypeString(viewState);
                                    // The click is tracked before the browser is launched, so it
                                    // is recorded even if no app can open the URL.
                                    AdTracking.setGenericAdInfoAndTrack(context, adRequest, adContentStub);
                                }
                                final Intent i = Util.createBrowserIntent(this.adContentStub.getClickThruUrl(), view.getContext());
                                try {
                                    view.getContext().startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    FirebaseCrashlytics.getInstance().log("User has no app for handle intent. " + i.getDataString());
                                }
                            } else {
                                // A missing stub or an empty click-through URL is logged, and the
                                // tap is otherwise ignored.
                                Log.e(TAG, "Error clicking ad [" + this.adContentStub + "]");
                            }
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            return true;
        }
    }

}
