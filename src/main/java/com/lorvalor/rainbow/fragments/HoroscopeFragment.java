/*
 * Shows one day's horoscope for the zodiac signs in a horizontally laid out RecyclerView, with a
 * topper image above it, for the content stub passed in the arguments. onCreateView wires the
 * layout manager, animator, shadow decoration, adapter and scroll tracking. onStart then either
 * replays the cached Record or queues a HoroscopeRequest on the application request queue. The
 * response listener picks the record for today and hands it to onData, which caches it and pushes
 * it into the adapter. The PhlickHolder methods switch between the topper-only "bright" mode and
 * the full recycler mode by changing visibility and alpha.
 */
package com.lorvalor.rainbow.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.network.requests.HoroscopeRequest;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.HoroscopeContentStub;
import com.lorvalor.rainbow.model.horoscopes.Astrology;
import com.lorvalor.rainbow.model.horoscopes.Record;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.util.tracking.MeasurementHoroscopes;
import com.lorvalor.rainbow.views.animators.HoroscopeAnimator;
import com.lorvalor.rainbow.views.horoscope.HoroscopeAdapter;
import com.lorvalor.rainbow.views.horoscope.HoroscopeLayoutManager;
import com.lorvalor.rainbow.views.horoscope.HoroscopeShadowDecorator;
import com.lorvalor.rainbow.views.horoscope.SignModel;
import com.lorvalor.rainbow.views.phlick.BrightLayout;
import com.lorvalor.rainbow.views.phlick.PhlickHolder;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class HoroscopeFragment extends ContentFragment implements PhlickHolder {

    /**
     * Bundle key for the content stub; prefixing the class name keeps it apart from keys set by
     * the superclass.
     */
    private static final String PARAM_CONTENT = HoroscopeFragment.class.getSimpleName() + ".content";
    private BrightLayout _brightLayout;
    private NetworkAnimatedImageView topper;
    private RecyclerView horoscopeRecycler;
    private HoroscopeLayoutManager horoscropeLayoutManager;
    private HoroscopeAdapter horoscopeAdapter;
    HoroscopeContentStub _content;

    /**
     * Last record handed to onData, kept on the fragment so a later onStart can redisplay it
     * without another network round trip.
     */
    private Record data;
    /**
     * The request in flight, if any; it is cancelled before a new one is queued and whenever the
     * fragment stops.
     */
    private HoroscopeRequest request;

    /**
     * The stub travels in the arguments bundle rather than a field, so it is restored when the
     * system recreates the fragment; onCreateView and onStart both read it back from there.
     */
    public static HoroscopeFragment createInstance(HoroscopeContentStub content) {
        HoroscopeFragment fragment = new HoroscopeFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131493034, container, false);

        _brightLayout = (BrightLayout) view.findViewById(R.id.bright_layout);
        topper = (NetworkAnimatedImageView) view.findViewById(R.id.horoscope_topper);
        horoscopeRecycler = (RecyclerView) view.findViewById(R.id.horoscope_recycler);

        final Bundle arguments = getArguments();
        // With no arguments or no stub, _content stays null and the topper URL is never set.
        _content = arguments == null ? null : (HoroscopeContentStub) arguments.getParcelable(PARAM_CONTENT);

        if (_content != null && topper != null) {
            topper.setImageUrl(_content.getTopperUrl(), RainbowApplication.getInstance().animatedImageLoader);
        }

        horoscropeLayoutManager = new HoroscopeLayoutManager(0);
        // The layout manager reports the measured cell size, and the adapter needs that width to
        // size its items.
        horoscropeLayoutManager.onCellMeasuredCallback = new HoroscopeLayoutManager.OnCellMeasuredCallback() {
            @Override
            public void onCellMeasuredCallback(final int cellWidth, int cellHeight) {
                // Deferring the update to a posted Runnable keeps the adapter change out of
                // whatever pass reported the measurement.
                horoscopeRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        HoroscopeAdapter adapter = horoscopeAdapter;
                        // Rebinding only when the width actually changed stops a remeasure with
                        // the same width from starting another full rebind.
                        if (adapter.cellWidth != cellWidth) {
                            adapter.cellWidth = cellWidth;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        HoroscopeAnimator itemAnimator = new HoroscopeAnimator(0);
        itemAnimator.setMoveDuration(500);
        horoscopeRecycler.setItemAnimator(itemAnimator);

        HoroscopeShadowDecorator shadowDecorator = new HoroscopeShadowDecorator(requireContext().getResources().getDimensionPixelSize(2131165629), 0);
        shadowDecorator.shadowWidth = requireContext().getResources().getDimensionPixelSize(2131165979);
        shadowDecorator.colors = shadowDecorator.getColors();
        shadowDecorator.positions = shadowDecorator.getPositions();
        // An index of -1 appends the decoration after any already added.
        horoscopeRecycler.addItemDecoration(shadowDecorator, -1);

        horoscopeRecycler.setLayoutManager(horoscropeLayoutManager);
        // Draws children last to first, so with 4 children i = 0 returns 3; earlier items are
        // painted over later ones.
        horoscopeRecycler.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                //reverse order to put next item UNDER on Z axis
                return childCount - i - 1;
            }
        });
        horoscopeAdapter = new HoroscopeAdapter(getActivity());
        horoscopeAdapter.itemClickListener = new HoroscopeAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(int adapterPosition) {
                // The clicked adapter position is mapped to its SignModel, and the sign's order
                // value, not the position, is what gets stored and activated.
                SignModel model = horoscopeAdapter.signList.get(adapterPosition);
                int order = model.order;

                horoscropeLayoutManager.followMainCell = true;
                horoscopeAdapter.setActiveZodiac(order);
                // Persisting the choice lets the next onCreateView restore the same sign as
                // active.
                PrefUtils.setActiveZodiac(order, getActivity());
                FragmentActivity activity = getActivity();
                Measurement.trackAction(activity, Events.EVENT_MENU, null, "page-load", "horoscopes", "horoscopes",
                        "horoscopes", "horoscopes - " + model.name.toLowerCase(), _content);
            }

        };
        horoscopeRecycler.setAdapter(horoscopeAdapter);
        itemAnimator.adapter = horoscopeAdapter;

        int order = PrefUtils.getActiveZodiac(getActivity());
        horoscopeAdapter.setActiveZodiac(order);
        // A fresh measurement object per view means the first-scroll and complete-scroll events
        // are tracked again each time the view is created.
        measurement = new MeasurementHoroscopes();
        horoscopeRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                MeasurementHoroscopes horoscopes = measurement;
                HoroscopeContentStub stub = _content;
                // only track once scrolling has settled (idle state)
                if (newState == 0) {
                    // The flag is cleared before tracking, so this object reports the first scroll
                    // at most once.
                    if (horoscopes.firstScroll) {
                        horoscopes.firstScroll = false;
                        Measurement.trackHoroscopeScroll("horoscopes", stub.getContentUrl(), true, isPreview,
                                "horoscopes", "horoscopes", stub.getSectionName());
                    }
                    if (horoscopes.completeScroll) {
                        // The last item counts as reached when a visible child holds the final
                        // adapter position and its top lies above the recycler's bottom edge; the
                        // complete-scroll event then fires once and its flag is cleared.
                        int lastPosition = recyclerView.getAdapter().getItemCount() - 1;
                        boolean lastItemVisible = false;
                        for (int i = 0; i < recyclerView.getChildCount(); i++) {
                            View child = recyclerView.getChildAt(i);
                            if (recyclerView.getChildViewHolder(child).getAdapterPosition() == lastPosition
                                    && child.getTop() < recyclerView.getHeight()) {
                                lastItemVisible = true;
                                break;
                            }
                        }
                        if (lastItemVisible) {
                            horoscopes.completeScroll = false;
                            Measurement.trackHoroscopeScroll("horoscopes", stub.getContentUrl(), false, isPreview,
                                    "horoscopes", "horoscopes", stub.getSectionName());
                        }
                    }
                }
            }
        });

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Drops any earlier request so two responses cannot race to call onData.
        if (request != null) {
            request.cancel();
        }

        // A cached record is shown again right away and no new request is made.
        if (data != null) {
            onData(data);
            return;
        }

        // The stub is read again from the arguments; without one there is no URL and nothing is
        // loaded.
        final Bundle arguments = getArguments();
        HoroscopeContentStub stub = arguments == null ? null : (HoroscopeContentStub) arguments.getParcelable(PARAM_CONTENT);
        if (stub == null) return;

        request = new HoroscopeRequest(stub.getContentUrl(), _responseListener, _errorListener);
        RainbowApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling on stop keeps a late response from updating the adapter while the fragment is
        // stopped; onStart requests again if no record was cached.
        if (request != null) {
            request.cancel();
        }
    }

    @Override
    public void setMissingBottomPadding(int bottom) {
        // Replaces the bottom extra space, while addExtraSpaceAtEndOfFragment adds to it.
        horoscropeLayoutManager.setExtraSpaceBottom(bottom);
    }

    @Override
    protected FlowableListViewLayout getFlowableListView() {
        return null;
    }

    @Override
    public void scrollToTop() {
        // no-op
    }

    @Override
    public void setQuality(int quality) {

    }

    /* Response handling */

    MeasurementHoroscopes measurement;
    /**
     * Failures are only logged: data stays null, the adapter keeps what it had, and the next
     * onStart tries again.
     */
    private final Response.ErrorListener _errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            String message = error.getMessage();
            Log.w(HoroscopeFragment.class.getSimpleName(), "Horoscope request failed: " + message, error);
        }
    };

    private Response.Listener<Astrology> _responseListener = new Response.Listener<Astrology>() {
        @Override
        public void onResponse(Astrology response) {
            Date today = Calendar.getInstance().getTime();
            Record record = new Record(today);
            // Records must be sorted in Record's comparison order for this search; a miss returns
            // minus the insertion point minus one.
            int index = Collections.binarySearch(response.getRecords(), record);

            if (index < 0) {
                // For a miss, ~index is the insertion point, so one less selects the latest record
                // before today; with records for days 1, 3 and 5 and today being day 4, the search
                // returns -3, ~(-3) is 2, and index 1 picks day 3.
                index = ~index - 1;
            }

            // When today precedes every record, the index becomes -1 and the result is null; an
            // exact match keeps its own index.
            Record result = (index >= 0 && index < response.getRecords().size()) ? response.getRecords().get(index) : null;

            onData(result);
        }
    };

    /**
     * A null record is still cached, which means the next onStart issues a new request, but the
     * adapter is left untouched.
     */
    private void onData(Record item) {
        data = item;
        if (item != null) {
            horoscopeAdapter.update(item);
        }
    }

    /**
     * Cross-fades topper and recycler: at 0 the topper is opaque and the recycler transparent, at
     * 0.25 their alphas are 0.75 and 0.25, and at 1 the roles are reversed; both are made visible
     * for the duration.
     */
    @Override
    public void setBrightToFullTransition(float transitionState, int totalScroll) {
        // apply alpha animation
        topper.setAlpha(1 - transitionState);
        topper.setVisibility(View.VISIBLE);

        horoscopeRecycler.setAlpha(transitionState);
        horoscopeRecycler.setVisibility(View.VISIBLE);
    }

    @Override
    public void turnBrightModeOn(int totalScrollInBrightMode) {
        // Bright mode shows only the topper; the recycler is removed from layout.
        _brightLayout.setMode(1);
        topper.setVisibility(View.VISIBLE);
        horoscopeRecycler.setVisibility(View.GONE);
    }

    @Override
    public void turnFullModeOn() {
        topper.setVisibility(View.GONE);
        horoscopeRecycler.setVisibility(View.VISIBLE);
        _brightLayout.setMode(0);
    }

    @Override
    public void addExtraSpaceAtEndOfFragment(int addToBottom) {
        // Extra space accumulates across calls, so a current 40 plus 60 gives the layout manager
        // 100.
        int currentExtraSpace = horoscropeLayoutManager.extraSpaceBottom;
        Log.d(HoroscopeFragment.class.getSimpleName(), "audioPlayer addExtraSpaceAtEndOfFragment currentExtraSpace " + currentExtraSpace + " spaceForBottom " + addToBottom);
        horoscropeLayoutManager.setExtraSpaceBottom(currentExtraSpace + addToBottom);
    }

    @Override
    public int getSectionColor() {
        return requireContext().getResources().getColor(2131100013);
    }
}
