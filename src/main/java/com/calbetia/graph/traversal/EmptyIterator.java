/*
 * An iterator that is exhausted from the start: hasNext is false and next throws
 * NoSuchElementException.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator over nothing. */
public class EmptyIterator<T> implements Iterator<T> {
    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public T next() {
        throw new NoSuchElementException();
    }
}
