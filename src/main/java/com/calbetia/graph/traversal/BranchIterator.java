/*
 * Expands each source path into the cross product of the paths its branches produce, merging one
 * path from each branch into every result. Combinations are walked like an odometer: the last
 * branch moves fastest, and when an earlier branch advances, every later branch is reset to replay
 * the paths it cached. An optional branch with nothing to give contributes an empty path. If every
 * branch is optional and none matched, the source path is passed through unchanged. hasNext and
 * next share one path of lookahead in nextValue.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class BranchIterator implements Iterator<Path> {
    private Iterator<Path> source;
    private Path nextValue;
    private List<Branch> branches;
    private int steps;
    private Path[] currentValues;


    public BranchIterator(Iterator<Path> source, List<Branch> branches)
    {
        this.steps = branches.size();
        // At least one branch is required, though this is checked only when assertions are
        // enabled.
        assert(this.steps > 0);
        this.source = source;
        this.branches = branches;
        this.nextValue = null;
        this.currentValues = new Path[steps];
    }

    private void nextSource()
    {
        nextValue = null;
        currentValues = new Path[steps];
        boolean atLeastOne = false;
        Path currentSource = source.next();
        boolean optional = true;

        for (int i = 0; i < steps; i++)
        {
            // Stays true only while every branch seen so far is optional, so the pass-through
            // below needs all branches optional.
            optional = optional && branches.get(i).optional;
            currentValues[i] = null;
            if (branches.get(i).init(currentSource))
                atLeastOne = true;
            else // not at least one
            {
                // an empty required branch stops the initialisation
                if (!branches.get(i).optional)
                    break;
            }
        } // steps

        if (optional && !atLeastOne) // all branches optional and none matched: pass the source through
            nextValue = currentSource;

    }

    private boolean refill()
    {
        boolean isEmpty = true;
        for (int i = 0; i < steps; i++) {
            // A slot is filled when advance cleared it or when it holds the empty placeholder path
            // of an optional branch.
            if (currentValues[i] == null || currentValues[i].size() == 0) {
                if (branches.get(i).hasNext()) {
                    isEmpty = false;
                    currentValues[i] = branches.get(i).next();
                } else if (branches.get(i).optional)
                    currentValues[i] = new Path();
                else return true; // a required branch is exhausted
            } else {
                isEmpty = false;
            }
        }

        // True means there is nothing to combine: either only empty placeholders were found or a
        // required branch returned early.
        return isEmpty;
    }

    /**
     * With branches giving a1,a2 and b1,b2 the results run a1+b1, a1+b2, a2+b1, a2+b2: after b2
     * the second slot is cleared, the first moves to a2, and the second branch replays b1,b2 from
     * its cache.
     */
    private void advance()
    {
        // advance in the current source
        for (int i = steps-1; i >= 0; i--)
        {
            if (branches.get(i).hasNext()) {
                currentValues[i] = branches.get(i).next();

                // reset all following steps
                for (int j = i+1; j < steps; j++)
                    branches.get(j).reset();

                return;
            }
            else // go back to scratch
                this.currentValues[i] = null;
        }
    }

    private void pull()
    {
        while (nextValue == null)
        {
            boolean empty = refill();
            if (!empty)
            {
                // collect the cross product
                nextValue = new Path();
                nextValue.merge(currentValues);

                // advance the results
                advance();
            } else if (source.hasNext())
            {
                // Starting a new source can set nextValue directly, ending this loop without a
                // merge.
                nextSource();
            } else // empty
                throw new NoSuchElementException();
        }
    }

    @Override
    public boolean hasNext()  {
        try
        {
            // May pull ahead into the source; the result stays in nextValue, so calling hasNext
            // repeatedly does not skip paths.
            pull();
            return true;
        } catch (NoSuchElementException nsee)
        {
            return false;
        }
    }

    @Override
    public Path next() {
        // On an exhausted iterator pull throws NoSuchElementException.
        pull();
        Path v = nextValue;
        nextValue = null;
        return v;
    }
}
