/*
 * Lets through only the source elements for which the filter function returns true. Elements are
 * pulled lazily, one at a time, through the single cached slot inherited from LookAheadIterator.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.function.Function;

public class FilterIterator<T> extends LookAheadIterator<T> {

    private Iterator<T> source;
    private Function<T, Boolean> filter;

    public FilterIterator(Iterator<T> wrap, Function<T, Boolean> filter) {
        this.cachedNext = null;
        this.source = wrap;
        this.filter = filter;
    }

    @Override
    protected void pull() {
        // Keeps reading until an element is accepted or the source runs out. A null source element
        // never fills the slot, so nulls are skipped the same way as rejected elements.
        while (this.cachedNext == null && source.hasNext()) {
            T nextSource = source.next();
            this.cachedNext = filter.apply(nextSource) ? nextSource : null;
        }
    }
}
