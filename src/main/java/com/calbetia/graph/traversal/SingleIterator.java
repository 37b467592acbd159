/*
 * Yields its one element, which may be null, exactly once; after that hasNext is false and next
 * throws NoSuchElementException.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator over one element. */
public class SingleIterator<T> implements Iterator<T> {
    private T element;
    private boolean done;

    public SingleIterator(T element) {
        this.element = element;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public T next() {
        if (done) {
            throw new NoSuchElementException();
        }
        // Set before returning, so a second call fails.
        done = true;
        return element;
    }
}
