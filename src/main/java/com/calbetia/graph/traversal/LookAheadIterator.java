/*
 * Base for lazy iterators that buffer at most one element. Subclasses implement pull() to fill
 * cachedNext from their source, and hasNext() and next() both call it first. Because of that,
 * repeated hasNext() calls never consume extra elements, and null is reserved to mean that no
 * element is waiting.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class LookAheadIterator<U> implements Iterator<U> {

    protected U cachedNext;

    /**
     * Must leave cachedNext alone when it is already filled, and must leave it null only when the
     * source has nothing more to give.
     */
    protected abstract void pull();

    @Override
    public boolean hasNext() {
        pull();
        return this.cachedNext != null;
    }

    @Override
    public U next() {
        pull();
        U val = cachedNext;
        cachedNext = null; // null out next for pulling / future hasNext
        if (val == null) {
            throw new NoSuchElementException();
        }
        return val;
    }

    @Override
    public void remove() {
        // NO
    }
}
