/*
 * Starts a traversal from a fixed set of ids. Each id is turned into a vertex through a lookup on
 * the graph held by StartingSet, and a vertex may start the traversal only if its id is in the
 * set.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.GraphFunctions;

import java.util.Iterator;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Vertex;

public class IDList extends StartingSet {

    public Set<String> ids;

    public IDList(String label, Set<String> ids) {
        super(label);
        this.ids = ids;
    }

    @Override
    public Iterator<Vertex> getSources() {
        // Lookups happen lazily, one per iteration step. An id whose lookup gives null is skipped
        // by MappingIterator rather than returned.
        return new MappingIterator<String, Vertex>(ids.iterator(), s -> GraphFunctions.getByGUID(graph, s));
    }

    @Override
    public boolean canStartAt(Vertex v) {
        return ids.contains(GraphFunctions.guid(v));
    }
}
