/*
 * Keeps two lists indexed by page position: the live fragments, and the saved state of pages that
 * were destroyed. Every add, remove and max-lifecycle change made between startUpdate and
 * finishUpdate goes into one lazily opened transaction. finishUpdate commits that transaction.
 * Only the primary page is allowed to reach RESUMED with its menu visible; every other live page
 * is capped at STARTED. saveState and restoreState carry both lists across recreation inside one
 * Bundle.
 */
package com.lorvalor.rainbow.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that keeps only the fragments near the current page alive, saving the state of the
 * others, and hands out the live fragment of a position.
 */
public abstract class RainbowFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * Opened by whichever of instantiateItem, destroyItem or setPrimaryItem runs first, and
     * committed and cleared in finishUpdate.
     */
    private FragmentTransaction curTransaction;
    /**
     * A null entry means the page at that position has no saved state.
     */
    private final ArrayList<Fragment.SavedState> savedState = new ArrayList<>();
    /**
     * Null where the page is not live; the list may be shorter than the page count.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Cleared when that fragment is destroyed, so it never points at a removed page.
     */
    private Fragment currentPrimaryItem;

    public RainbowFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    /** The live fragment at the position, or null when it is not instantiated. */
    public Fragment getFragment(int position) {
        // The bounds check lets callers pass any position: negative or out-of-range positions give
        // null instead of throwing.
        return position >= 0 && position < fragments.size() ? fragments.get(position) : null;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // Pages are added to the container by its id, so a container without an id could not hold
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Reuses a fragment that is already live, such as one taken back in restoreState, instead
        // of adding a second copy.
        Fragment fragment = getFragment(position);
        if (fragment != null) {
            return fragment;
        }
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        // A page that is re-created gets the state captured in destroyItem when it scrolled away.
        if (position < savedState.size() && savedState.get(position) != null) {
            fragment.setInitialSavedState(savedState.get(position));
        }
        // Pads the list with nulls so set(position) works. For example, size 2 and position 4 add
        // three nulls, making size 5.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start with the menu hidden and capped at STARTED until setPrimaryItem promotes
        // one of them.
        fragment.setMenuVisibility(false);
        fragments.set(position, fragment);
        curTransaction.add(container.getId(), fragment);
        curTransaction.setMaxLifecycle(fragment, androidx.lifecycle.Lifecycle.State.STARTED);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Found by lookup rather than by the position argument. An untracked fragment gives -1 and
        // is only removed.
        int index = fragments.indexOf(fragment);
        if (index >= 0) {
            while (savedState.size() <= index) {
                savedState.add(null);
            }
            // Only an added fragment has state to save; otherwise null is stored and the page
            // later starts fresh.
            savedState.set(index, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
            fragments.set(index, null);
        }
        curTransaction.remove(fragment);
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // Choosing the same fragment again opens no transaction.
        if (fragment != currentPrimaryItem) {
            if (curTransaction == null) {
                curTransaction = fragmentManager.beginTransaction();
            }
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                // Demoting the previous page keeps at most one page resumed at a time.
                curTransaction.setMaxLifecycle(currentPrimaryItem, androidx.lifecycle.Lifecycle.State.STARTED);
            }
            fragment.setMenuVisibility(true);
            curTransaction.setMaxLifecycle(fragment, androidx.lifecycle.Lifecycle.State.RESUMED);
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (curTransaction != null) {
            // Runs the batch at once instead of posting it. Because state loss is allowed, it does
            // not throw when called after the host's state was saved.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The pager matches its child views to pages through each fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // The whole list is written, nulls included, so array index still equals page position.
        state.putParcelableArray("states", savedState.toArray(new Fragment.SavedState[0]));
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                // The key is "f" plus the position, which restoreState parses back to the index.
                fragmentManager.putFragment(state, "f" + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The class loader is needed to unparcel the Fragment.SavedState entries.
            bundle.setClassLoader(loader);
            Parcelable[] states = bundle.getParcelableArray("states");
            savedState.clear();
            fragments.clear();
            if (states != null) {
                for (Parcelable p : states) {
                    savedState.add((Fragment.SavedState) p);
                }
            }
            // the fragment manager re-creates the live fragments itself; take them back as the pages
            for (String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    if (fragment != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Restored pages start with the menu hidden; setPrimaryItem shows the
                        // current page's menu again.
                        fragment.setMenuVisibility(false);
                        fragments.set(index, fragment);
                    }
                }
            }
        }
    }
}
