/*
 * Groups consecutive source items into runs and emits one collected value per run. Each new item
 * is compared with the first item of the current group through sameGroup. On a mismatch the
 * finished group is collected into cachedNext and the item starts the next group, and the last
 * group is flushed once the source runs out.
 */
package com.calbetia.graph.traversal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class CollectingIterator<S,L> extends LookAheadIterator<L>
{
    Iterator<S> source;
    Function<List<S>, L> collect;
    List<S> group;
    BiFunction<S, S, Boolean> sameGroup;


    public CollectingIterator(Iterator<S> source, Function<List<S>, L> collect, BiFunction<S, S, Boolean> sameGroup)
    {
        this.source = source;
        this.group = new ArrayList<S>();
        this.collect = collect;
        this.sameGroup = sameGroup;
    }

    protected void pull()
    {
        // Stops as soon as a value is ready, so the item that ended a run is kept for the next
        // group.
        while (cachedNext == null && source.hasNext())
        {
            S nextSource = source.next();
            if (!group.isEmpty() && !sameGroup.apply(group.get(0), nextSource))
            {
                this.cachedNext = this.collect.apply(group);
                // collect is handed the live list, which is cleared right after, so it must copy
                // anything it keeps.
                this.group.clear();
            }
            this.group.add(nextSource);
        }

        // flush the last group once the source is exhausted
        if (cachedNext == null && !group.isEmpty())
        {
            cachedNext = this.collect.apply(group);
            this.group.clear();
        }
    }

}
