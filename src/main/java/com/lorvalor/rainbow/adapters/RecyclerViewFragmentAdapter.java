package com.lorvalor.rainbow.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.views.phlick.PhlickHolder;
import com.lorvalor.rainbow.views.phlick.PhlickViewAdapter;
import com.lorvalor.rainbow.views.phlick.UpdatableFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Adapter for easily displaying {@link Fragment}s within a {@link androidx.recyclerview.widget.RecyclerView}.
 * <p/>
 * This adapter takes in a List of {@link NativeContentStub}s and uses them as the backing data set for the
 * fragments to display.  It will automatically recycle and display the requested {@link Fragment}s as items
 * are onscreen. If the {@link Fragment}s contained by this adapter contain state, please use
 * {@link RecyclerViewFragmentAdapter#getSavedStates()} to retrieve the saved {@link Fragment} states. You can then
 * pass in the retrieved saved states into your subclass of this adapter to  maintain the previous fragment states.
 */
public abstract class RecyclerViewFragmentAdapter extends PhlickViewAdapter {

    public static final String SAVED_STATES_KEY = String.valueOf(RecyclerViewFragmentAdapter.class) + ".savedStatesKey";
    public static final String SAVED_STATES = String.valueOf(RecyclerViewFragmentAdapter.class) + ".savedStates";
    public FragmentManager fragmentManager;
    private final List<NativeContentStub> items = new ArrayList<NativeContentStub>();
    private LayoutInflater inflate;
    private SparseArray<String> sectionNames = new SparseArray<String>();
    public HashMap<String, Fragment.SavedState> savedStates = new HashMap<String, Fragment.SavedState>();

    public RecyclerViewFragmentAdapter(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.inflate = LayoutInflater.from(context);
        // Stable ids come from getItemId, so RecyclerView can match holders to items across a full
        // data-set change.
        setHasStableIds(true);
    }

    /**
     * This method MUST return a String identifying the Item held at this position. Used for restoring saved
     * {@link Fragment.SavedState}s.
     */
    protected abstract String getItemTag(int position);

    /**
     * Method called to create the Fragment at the desired position.  The item will contain the backing data.
     *
     * @param position The position of the item in the backing data set to create
     * @param item     The item from the backing data set
     * @return The {@link Fragment} to be added to the {@link #fragmentManager}.
     */
    protected abstract Fragment instantiateFragment(int position, Object item);


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A new container is inflated for every holder and not attached to parent; RecyclerView
        // attaches it itself.
        View container = inflate.inflate(2131493138, parent, false);
        return new PhlickFragmentViewHolder(container);
    }

    @Override
    public final int findPositionForId(long id) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // This must use the same key hash as getItemId. If two keys share a hash, the
                // first matching position wins.
                if (id == items.get(i).makeKey().hashCode()) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhlickFragmentViewHolder vh = (PhlickFragmentViewHolder) holder;
        // The same tag keys both the FragmentManager lookup and savedStates, so getItemTag must
        // return the same string for the same item every time.
        String fragTag = "RecyclerViewFragmentAdapterfragTag:" + getItemTag(position);
        NativeContentStub item = items.get(position);
        Fragment frag = fragmentManager.findFragmentByTag(fragTag);
        if (frag == null) {
            //The fragment we are looking for either does not exist yet, or was removed.  If the fragment was removed
            //we still need to see if we have a saved state we can attach as the initial state.
            frag = instantiateFragment(position, item);
            // Saved state is applied only to a newly created fragment. A fragment still held by
            // the manager keeps its live state.
            Fragment.SavedState savedState = savedStates.get(fragTag);
            if (savedState != null) {
                frag.setInitialSavedState(savedState);
            }
        }

        if (frag instanceof UpdatableFragment) {
            ((UpdatableFragment) frag).onUpdate();
        }

        // onUpdate has already run when a fragment that does not implement PhlickHolder makes this
        // throw.
        if (frag instanceof PhlickHolder) {
            ((PhlickHolder) frag).setQuality(vh.quality);
        } else {
            throw new IllegalArgumentException("fragment must implement PhlickHolder to be used with this class");
        }

        vh.fragment = frag;
        vh.position = position;
        vh.contentTag = fragTag;
        vh.item = item;
        // This is null unless this position starts a new section in sectionNames.
        vh.section = sectionNames.get(position);
        // The last item closes both the list and its section. Any other item closes a section only
        // when the next position has an entry in sectionNames.
        if (position == getItemCount() - 1) {
            vh.isLast = true;
            vh.isLastInASection = true;
        } else {
            vh.isLast = false;
            vh.isLastInASection = sectionNames.get(position + 1) != null;
        }
    }

    @Override
    public final long getItemId(int position) {
        return getItem(position).makeKey().hashCode();
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder vh) {
        PhlickFragmentViewHolder fvh = (PhlickFragmentViewHolder) vh;
        super.onViewAttachedToWindow(fvh);
        // The old fragment under this tag is removed and the removal is executed at once, so the
        // replace below never finds two fragments under one tag.
        Fragment existingFragment = fragmentManager.findFragmentByTag(fvh.contentTag);
        //If a Fragment with this tag is already in the FragmentManager, we need to remove it before continuing
        if (existingFragment != null) {
            FragmentTransaction remove = fragmentManager.beginTransaction();
            remove.remove(existingFragment);
            remove.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(fvh.container.getId(), fvh.fragment, fvh.contentTag);
        // State loss is allowed because attaching can happen after the host has saved its state.
        trans.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Replaces the data set and rebuilds section starts. For names A, A, B (ad), B, C, entries are
     * put only at 3 (B) and 4 (C). The first section never gets an entry, and items with no name
     * are skipped.
     */
    public void setItems(List<NativeContentStub> newItems) {
        String lastSectionName = null;
        this.items.clear();
        this.items.addAll(newItems);
        sectionNames.clear();
        for (int i = 0; i < items.size(); i++) {
            NativeContentStub next = items.get(i);
            String nextName = next.getSectionName();
            if (nextName == null) {
                continue;
            }

            //The first named item starts the first section.
            if (lastSectionName == null) {
                lastSectionName = nextName;
                continue;
            }

            //A new section name starts a new section, unless the item is Ad content
            if (!nextName.equals(lastSectionName)) {
                // An ad with a different name neither starts a section nor changes
                // lastSectionName.
                if (next.isAdContent()) {
                    //ad content stays in the current section
                    continue;
                }
                //we are now running into a new section in the data array
                sectionNames.put(i, RainbowApplication.getFriendlySectionName(nextName));
                lastSectionName = nextName;
            }
        }
        // Saved states are kept only for tags that still belong to an item in the new data set.
        HashSet<String> currentTags = new HashSet<String>();
        for (int i = 0; i < items.size(); i++) {
            currentTags.add("RecyclerViewFragmentAdapterfragTag:" + getItemTag(i));
        }
        savedStates.keySet().retainAll(currentTags);

        // Tells observers the whole data set changed, so every visible holder is rebound.
        notifyDataSetChanged();

    }

    /**
     * @return The item at the position, or null if the position is out of range
     */
    public final NativeContentStub getItem(int position) {
        if (position < 0 || items == null || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public final ArrayList<Bundle> getSavedStates() {
        // The current state of every tagged fragment is captured first, overwriting older entries
        // by tag. Entries for fragments no longer in the manager are kept. Nothing is captured
        // once the manager is destroyed.
        if (fragmentManager != null && fragmentManager.getFragments() != null && !fragmentManager.isDestroyed()) {
            FragmentTransaction savedState = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != null && fragment.getTag() != null) {
                    Fragment.SavedState fragState = fragmentManager.saveFragmentInstanceState(fragment);
                    savedStates.put(fragment.getTag(), fragState);
                }
            }
            savedState.commitAllowingStateLoss();
        }
        // Each bundle carries one state under SAVED_STATES and its tag under SAVED_STATES_KEY, so
        // a subclass can rebuild the map.
        ArrayList<Bundle> savedStateBundles = new ArrayList<Bundle>();
        for (String key : savedStates.keySet()) {
            Fragment.SavedState fragmentSavedState = savedStates.get(key);
            Bundle data = new Bundle();
            data.putParcelable(SAVED_STATES, fragmentSavedState);
            data.putString(SAVED_STATES_KEY, key);
            savedStateBundles.add(data);
        }
        return savedStateBundles;


    }

    @Override
    public final int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    public final List<NativeContentStub> getItems() {
        // This is a copy, so changes to it do not affect the adapter's data.
        return new ArrayList<NativeContentStub>(items);
    }

    public final List<Fragment> getFragments() {
        if (fragmentManager == null) {
            return null;
        }
        // The fragments currently added to the manager.
        return fragmentManager.getFragments();
    }
}
