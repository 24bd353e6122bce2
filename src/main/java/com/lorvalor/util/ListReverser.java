/*
 * Lets a for-each loop visit a list from its last element to its first, without copying the list.
 * It does this through a ListIterator that starts past the end.
 */
package com.lorvalor.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/** Iterates a list from its last element to its first. */
public class ListReverser<T> implements Iterable<T> {
    private final List<T> list;

    public ListReverser(List<T> list) {
        this.list = list;
    }

    @Override
    public Iterator<T> iterator() {
        // Starting at size() makes the first previous() the last element, and an empty list yields
        // nothing.
        final ListIterator<T> it = list.listIterator(list.size());
        return new Iterator<T>() {
            public boolean hasNext() { return it.hasPrevious(); }
            public T next() { return it.previous(); }
            public void remove() { it.remove(); }
        };
    }
}
