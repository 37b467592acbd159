/*
 * Pairs an immutable WGraph with the ChangeSet returned as the latest; without one an empty
 * ChangeSet is used, carrying the current time, a random correlation ID and the zero version.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.graph.immutable.WGraph;

import java.util.ArrayList;

public class GraphState
{
    public GraphState(WGraph g)
    {
        this.data = g;
        this.cs = new ChangeSet(new ArrayList<DataChange>());
    }

    public GraphState(WGraph g, ChangeSet cs)
    {
        this.data = g;
        this.cs = cs;
    }

    public ChangeSet latestChangeSet()
    {
        return cs;
    }

    public WGraph graph()
    {
        return data;
    }

    private WGraph data;
    private ChangeSet cs;
}
