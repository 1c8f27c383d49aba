/*
 * Keeps a capacity-limited, insertion-ordered set of elements in one LinkedHashSet guarded by the
 * object's monitor. The overridden accessors and mutators other than iterator are synchronized and
 * delegate straight to that set. add evicts the oldest entry once the size passes max. iterator
 * copies the contents through the synchronized toArray, so callers can walk it while other threads
 * change the set.
 */
package com.lorredex.push;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A thread-safe set that keeps insertion order and holds at most {@code max} elements: adding a new
 * element to a full set evicts the oldest one. Iterators walk a snapshot.
 */
public class BoundedSet<E> extends AbstractSet<E> {
    private final int max;
    private final LinkedHashSet<E> items = new LinkedHashSet<>();

    public BoundedSet(int max) {
        this.max = max;
    }

    /**
     * @return false if the element was already present
     */
    @Override
    public synchronized boolean add(E element) {
        // A duplicate returns false before the size check, so adding an element that is already
        // present neither evicts anything nor moves it to the newest position.
        if (!items.add(element)) return false;
        if (items.size() > max) {
            // LinkedHashSet iterates in insertion order, so the first element is the oldest; with
            // max 2, adding a, b, c evicts a and leaves b, c.
            Iterator<E> oldest = items.iterator();
            oldest.next();
            oldest.remove();
        }
        return true;
    }

    @Override
    public synchronized boolean contains(Object element) {
        return items.contains(element);
    }

    @Override
    public synchronized boolean remove(Object element) {
        return items.remove(element);
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    @Override
    public synchronized void clear() {
        items.clear();
    }

    @Override
    public synchronized Object[] toArray() {
        return items.toArray();
    }

    @Override
    public synchronized <T> T[] toArray(T[] array) {
        return items.toArray(array);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<E> iterator() {
        // The copy is made under the set's lock, so it is consistent, and changes made to the set
        // afterwards do not show up in this iteration.
        final Iterator<E> snapshot = Arrays.asList((E[]) toArray()).iterator();
        return new Iterator<E>() {
            private E current;

            @Override
            public boolean hasNext() {
                return snapshot.hasNext();
            }

            @Override
            public E next() {
                return current = snapshot.next();
            }

            @Override
            public void remove() {
                // Removes the element last returned by next from the live set; the snapshot still
                // holds it.
                BoundedSet.this.remove(current);
            }
        };
    }
}
