/*
 * Lazily extends a starting path by one edge: the constructor finds the source vertex in the path
 * and opens an iterator over its edges in the chosen direction and labels, and each hasNext or
 * next call pulls edges until one yields a path that passes the filter. Each result is a new path
 * holding the starting path plus the far-end vertex, stored under the step name together with the
 * edge. One buffered result lets hasNext be called repeatedly without skipping paths.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class StepIterator implements Iterator<Path> {

    private String name;
    private Direction edgeDirection;
    private Path startingPath;
    private Filter<Path> conditions;
    private Iterator<Edge> edgeIterator;

    private Path nextResult; // needed if conditions will filter some paths out

    // Constructing a StepIterator requires a source that already exists as a
    // key for a vertex in startingPath
    public StepIterator(String name, Boolean outgoing, String source, Set<String> edgeLabels,
                        Path startingPath, Filter<Path> conditions) {
        assert edgeLabels != null;
        this.name = name;
        if (outgoing) {
            this.edgeDirection = Direction.OUT;
        } else {
            this.edgeDirection = Direction.IN;
        }
        this.startingPath = startingPath;
        // A path with nothing bound under the source name gives no results rather than failing.
        Vertex sv = startingPath.getV(source);
        if (sv == null) {
            this.edgeIterator = new EmptyIterator<>();
        } else {
            // An empty label set asks TinkerPop for edges of every label, which is how a wildcard
            // edge selector reaches this class.
            this.edgeIterator = sv.edges(edgeDirection, edgeLabels.toArray(new String[edgeLabels.size()]));
        }
        this.conditions = conditions;
        nextResult = null;
    }

    /**
     * For OUT edges the neighbour is the edge's in-vertex, and for IN edges its out-vertex.
     */
    private Vertex otherEnd(Edge e) {
        if (edgeDirection == Direction.OUT) {
            return e.inVertex();
        } else {
            return e.outVertex();
        }
    }

    /**
     * Null means "rejected", which pull treats as "keep looking"; the starting path is merged into
     * a new Path instead of being added to directly.
     */
    private Path conditionsCheck(Vertex v, Edge e) {
        if (v == null) return null;
        Path thePath = new Path();
        thePath.merge(startingPath);
        thePath.put(this.name, v, e);
        if (conditions != null && !conditions.ok(thePath)) {
            return null;
        }
        return thePath;
    }

    // Just a little "look ahead"
    private void pull() {
        // Stops at the first accepted path or when edges run out; nextResult stays set until next
        // consumes it.
        while (nextResult == null && edgeIterator.hasNext()) {
            Edge e = edgeIterator.next();
            Vertex v = otherEnd(e);
            nextResult = conditionsCheck(v, e);
        }
    }

    @Override
    public boolean hasNext() {
        pull();
        return (nextResult != null);
    }

    @Override
    public Path next() {
        // When exhausted this returns null instead of throwing NoSuchElementException.
        pull();
        Path out = nextResult;
        nextResult = null;
        return out;
    }
}
