/*
 * Inflates the comics layout, reads a ComicsContentStub from the arguments, and loads the topper
 * image plus a vertical list of strips. The bright and full modes swap which of the two views is
 * visible. The transition between them cross-fades the two by alpha. The padding methods add up a
 * bottom inset on the list so content can scroll clear of overlapping UI.
 */
package com.lorvalor.rainbow.fragments.comics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.flowout.FlowableListViewLayout;
import com.lorvalor.network.views.NetworkAnimatedImageView;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.fragments.ContentFragment;
import com.lorvalor.rainbow.model.ComicsContentStub;
import com.lorvalor.rainbow.model.ComicsStrip;
import com.lorvalor.rainbow.views.phlick.BrightLayout;
import com.lorvalor.rainbow.views.phlick.PhlickHolder;

import java.util.List;

/**
 * Comics page: bright mode shows the topper image, full mode the day's strips (title, author,
 * image) that the comics sync stored in the stub.
 */
public class ComicsFragment extends ContentFragment implements PhlickHolder {

    /**
     * The key is prefixed with the class name, keeping it distinct inside the argument bundle.
     */
    private static final String PARAM_CONTENT = ComicsFragment.class.getSimpleName() + ".content";
    private BrightLayout brightLayout;
    private NetworkAnimatedImageView topper;
    private RecyclerView comicsRecycler;
    private int extraSpaceBottom;

    /**
     * The content travels in the arguments bundle, which the framework restores when it re-creates
     * the fragment.
     */
    public static ComicsFragment createInstance(ComicsContentStub content) {
        ComicsFragment fragment = new ComicsFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comics, container, false);
        brightLayout = view.findViewById(R.id.bright_layout);
        topper = view.findViewById(R.id.comics_topper);
        comicsRecycler = view.findViewById(R.id.comics_recycler);

        Bundle arguments = getArguments();
        // Missing arguments or content leave the topper unset and give an adapter with no items.
        ComicsContentStub content = arguments == null ? null : (ComicsContentStub) arguments.getParcelable(PARAM_CONTENT);
        if (content != null && content.getTopperUrl() != null) {
            topper.setImageUrl(content.getTopperUrl(), RainbowApplication.getInstance().animatedImageLoader);
        }
        comicsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets the stub's list as is; getItemCount treats a null list as zero items.
        comicsRecycler.setAdapter(new StripsAdapter(content == null ? null : content.getStrips()));
        return view;
    }

    @Override
    protected FlowableListViewLayout getFlowableListView() {
        return null;
    }

    @Override
    public void setMissingBottomPadding(int bottomPadding) {
        // Stored even while the recycler does not exist yet, so addExtraSpaceAtEndOfFragment can
        // add on top of it.
        extraSpaceBottom = bottomPadding;
        if (comicsRecycler != null) {
            // With clipping off, items scroll into the padded area instead of being cut off at its
            // edge.
            comicsRecycler.setClipToPadding(false);
            comicsRecycler.setPadding(0, 0, 0, bottomPadding);
        }
    }

    @Override
    public void addExtraSpaceAtEndOfFragment(int spaceForBottom) {
        // Adds to the running total: 40 stored plus 20 gives padding 60.
        setMissingBottomPadding(extraSpaceBottom + spaceForBottom);
    }

    @Override
    public void scrollToTop() {
        if (comicsRecycler != null) comicsRecycler.scrollToPosition(0);
    }

    @Override
    public void setBrightToFullTransition(float transitionState, int totalScroll) {
        // At transitionState 0 only the topper shows, at 1 only the list shows, and at 0.5 both
        // are half transparent. Both views are made visible so the cross-fade can be seen.
        topper.setAlpha(1 - transitionState);
        topper.setVisibility(View.VISIBLE);
        comicsRecycler.setAlpha(transitionState);
        comicsRecycler.setVisibility(View.VISIBLE);
    }

    @Override
    public void turnBrightModeOn(int totalScrollInBrightMode) {
        brightLayout.setMode(1);
        topper.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the list takes no layout space in bright mode.
        comicsRecycler.setVisibility(View.GONE);
    }

    @Override
    public void turnFullModeOn() {
        topper.setVisibility(View.GONE);
        comicsRecycler.setVisibility(View.VISIBLE);
        brightLayout.setMode(0);
    }

    @Override
    public int getSectionColor() {
        return requireContext().getResources().getColor(R.color.comic_section_color);
    }

    /**
     * Looks up the three child views once per inflated item, so binding does not search the item's
     * views again.
     */
    static final class StripHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView author;
        final NetworkAnimatedImageView image;

        StripHolder(View view) {
            super(view);
            title = view.findViewById(R.id.comic_title);
            author = view.findViewById(R.id.comic_author);
            image = view.findViewById(R.id.comic_image);
        }
    }

    static final class StripsAdapter extends RecyclerView.Adapter<StripHolder> {
        private final List<ComicsStrip> strips;

        StripsAdapter(List<ComicsStrip> strips) {
            this.strips = strips;
        }

        @NonNull
        @Override
        public StripHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passes false for attachToRoot because RecyclerView attaches the item view itself.
            return new StripHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comics_strip_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull StripHolder holder, int position) {
            // RecyclerView binds only positions below getItemCount, so a null list is never read
            // here.
            ComicsStrip strip = strips.get(position);
            holder.title.setText(strip.getTitle());
            holder.author.setText(strip.getAuthor());
            // Every strip image goes through the application's shared animated image loader.
            holder.image.setImageUrl(strip.getImgUrl(), RainbowApplication.getInstance().animatedImageLoader);
        }

        @Override
        public int getItemCount() {
            return strips == null ? 0 : strips.size();
        }
    }
}
