/*
 * Applies a function to each source element and yields the results lazily. Because null marks an
 * empty slot in LookAheadIterator, a mapping that returns null causes that element to be skipped
 * rather than returned.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.function.Function;

public class MappingIterator<T,U> extends LookAheadIterator<U> {

    private Iterator<T> source;
    private Function<T,U> mapping;

    public MappingIterator(Iterator<T> wrap, Function<T,U> mapping) {
        this.cachedNext = null;
        this.source = wrap;
        this.mapping = mapping;
    }
    
    @Override
    protected void pull() {
        // Keeps mapping until some element maps to a non-null value. IDList and Linkage rely on
        // this to drop lookups and endpoints that produce nothing.
        while (this.cachedNext == null && source.hasNext()) {
            T nextSource = source.next();
            this.cachedNext = mapping.apply(nextSource);
        }
    }
}
