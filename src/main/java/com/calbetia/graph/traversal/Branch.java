package com.calbetia.graph.traversal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
A branch from step(s) are follows as separate traversal threads. The steps at the end of the traversal are then crossed with each other
to provide the full list of models at the end of the traversal
 */
public class Branch implements Iterator<Path>
{
    StepConstructor constructor;
    private List<Path> cache;
    private Iterator<Path> iter;
    private boolean cached;
    public boolean optional;

    public Branch(StepConstructor construct, boolean optional)
    {
        constructor = construct;
        cache = null;
        iter = null;
        this.cached = false;
        this.optional = optional;
    }

    /**
     * Starts a fresh pass for a new source path. Returns whether the branch has any paths for it.
     */
    public boolean init(Path source)
    {
        cache = new ArrayList<>();
        cached = false;
        iter = constructor.apply(source);
        return iter.hasNext();
    }

    /**
     * Replays the paths recorded since init without rerunning the constructor. BranchIterator
     * calls this only on branches it has read to the end, so the cache is complete.
     */
    public void reset()
    {
        this.cached = true;
        iter = cache.iterator();
    }

    public boolean hasNext()
    {
        return iter != null && iter.hasNext();
    }

    public Path next()
    {
        if (cached)
            return iter.next();
        else
        {
            Path p = iter.next();
            // Recorded on the first pass so reset() can replay it.
            cache.add(p);
            return p;
        }


    }
}
