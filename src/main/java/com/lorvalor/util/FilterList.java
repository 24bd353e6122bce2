/*
 * Items are checked one at a time with allowItem. Rejected items are dropped silently, except in
 * set, which stores null in their place. backingList is public, so writes made to it directly, or
 * through subList, iterator or listIterator, skip the filter.
 */
package com.lorvalor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A functional list that can have a filter applied to it as its being added to (general lists
 * do not implement an add filter). Except for adds, all functions delegate right to a backing
 * {@link List}.
 *
 * @param <T> The type for the list.
 */
public final class FilterList<T> implements List<T> {

    /**
     * May be null, which makes every add, addAll and set accept all items.
     */
    private final ItemFilter<T> filter;
    public final List<T> backingList = new ArrayList<>();

    public FilterList(ItemFilter<T> filter) {
        super();
        this.filter = filter;
    }

    @Override
    public final void add(int index, T object) {
        // A rejected item is dropped without an exception, and the list keeps its size.
        if (filter == null || filter.allowItem(object)) {
            backingList.add(index, object);
        }
    }

    @Override
    public final boolean add(T object) {
        // Short-circuits, so a rejected item returns false without touching the backing list.
        return (filter == null || filter.allowItem(object)) && backingList.add(object);
    }

    @Override
    public final boolean addAll(int index, Collection<? extends T> collection) {
        // Empty input returns false before the filter is consulted; a null collection throws
        // NullPointerException here.
        if (collection.isEmpty()) {
            return false;
        }
        if (filter == null) {
            return backingList.addAll(index, collection);
        }
        // The index advances only on accepted items, which keeps their order. Inserting [a, b, c]
        // at 2 with b rejected puts a at 2 and c at 3.
        for (T object : collection) {
            if (filter.allowItem(object)) {
                backingList.add(index, object);
                index++;
            }
        }
        // Returns true whenever the collection was non-empty, even if the filter rejected every
        // item.
        return true;
    }

    @Override
    public final boolean addAll(Collection<? extends T> collection) {
        if (collection.isEmpty()) {
            return false;
        }
        if (filter == null) {
            return backingList.addAll(collection);
        }
        for (T object : collection) {
            if (filter.allowItem(object)) {
                backingList.add(object);
            }
        }
        return true;
    }

    @Override
    public final void clear() {
        backingList.clear();
    }

    @Override
    public final boolean contains(Object object) {
        return backingList.contains(object);
    }

    @Override
    public final boolean containsAll(Collection<?> collection) {
        return backingList.containsAll(collection);
    }

    @Override
    public final T get(int index) {
        return backingList.get(index);
    }

    @Override
    public final int indexOf(Object object) {
        return backingList.indexOf(object);
    }

    @Override
    public final boolean isEmpty() {
        return backingList.isEmpty();
    }

    @Override
    public final Iterator<T> iterator() {
        return backingList.iterator();
    }

    @Override
    public final int lastIndexOf(Object object) {
        return backingList.lastIndexOf(object);
    }

    @Override
    public final ListIterator<T> listIterator() {
        return backingList.listIterator();
    }

    @Override
    public final ListIterator<T> listIterator(int index) {
        return backingList.listIterator(index);
    }

    @Override
    public final T remove(int index) {
        return backingList.remove(index);
    }

    @Override
    public final boolean remove(Object object) {
        return backingList.remove(object);
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        return backingList.removeAll(collection);
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        return backingList.retainAll(collection);
    }

    @Override
    public final T set(int index, T object) {
        // A rejected item does not leave the slot unchanged: null is written at index, and the
        // previous element is still returned.
        return backingList.set(index, filter == null || filter.allowItem(object) ? object : null);
    }

    @Override
    public final int size() {
        return backingList.size();
    }

    @Override
    public final List<T> subList(int start, int end) {
        return backingList.subList(start, end);
    }

    @Override
    public final Object[] toArray() {
        return backingList.toArray();
    }

    @Override
    public final <T1> T1[] toArray(T1[] array) {
        return backingList.toArray(array);
    }

    /**
     * A filter to apply when adding an item
     * @param <T> The type of item to be examined.
     */
    public interface ItemFilter<T> {

        /**
         * Returning true lets the item into the list.
         */
        boolean allowItem(T item);

    }

}
