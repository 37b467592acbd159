/*
 * A lazy flat-map: each source element is mapped to an iterator, and the elements of those
 * iterators are yielded in order. The inner iterator currently being read is kept in nextSource
 * between calls, and the next output waits in the inherited cachedNext slot.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.function.Function;

public class FlatMapIterator<T,U> extends LookAheadIterator<U> {

    private Iterator<T> source;
    private Iterator<U> nextSource=null;
    private Function<T,Iterator<U>> mapping;

    public FlatMapIterator(Iterator<T> wrap, Function<T,Iterator<U>> mapping) {
        this.cachedNext = null;
        this.source = wrap;
        this.mapping = mapping;
    }

    @Override
    protected void pull() {
        while (this.cachedNext == null) {
            // When the inner iterator is absent or drained, the next source element is mapped. An
            // empty mapped iterator makes the loop map another one. Once the source is exhausted,
            // pull returns with the slot still empty, which tells callers there is nothing left.
            if (this.nextSource == null || !this.nextSource.hasNext()) {
                if (!source.hasNext()) {
                    return;
                }
                this.nextSource = this.mapping.apply(source.next());
            }
            if (this.nextSource.hasNext()) {
                this.cachedNext = this.nextSource.next();
            }
        }
    }

}
