/*
 * Joins a sequence of iterators into one stream, draining each inner iterator before moving on to
 * the next. Both hasNext() and next() call pull() first, and the only state kept is the inner
 * iterator currently being read.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FlatIterator<T> implements Iterator<T> {

    private final Iterator<Iterator<T>> sources;
    private Iterator<T> current;

    public FlatIterator(Iterator<Iterator<T>> srces) {
        this.sources = srces;
        this.current = null;
    }

    private void pull() {

        // Moves past inner iterators that are empty or used up. It stops at the first one that
        // still has elements, or when sources are exhausted; in that case current is left on the
        // last iterator seen.
        while ((this.current == null || !this.current.hasNext()) && this.sources.hasNext()) {
            this.current = sources.next();
        }
    }

    @Override
    public boolean hasNext() {
        this.pull();
        return this.current != null && this.current.hasNext();
    }

    @Override
    public T next() {
        this.pull();
        // Null here means the source never produced a single inner iterator.
        if (this.current == null) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

    @Override
    public void remove() {
        // NO
    }
}
