/*
 * Yields the start vertex and every vertex reachable from it by following edges with the given
 * labels in one direction, for at most depth steps. Iteration order is depth first. Each neighbour
 * gets its own nested Diffusion with depth reduced by one, and the iterators are chained with the
 * start vertex first. A vertex reached along several routes appears once per route.
 */
package com.calbetia.graph.traversal;

import java.util.Iterator;
import java.util.Vector;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Follows labelled edges depth first from a start vertex, up to a given depth
 */
public class Diffusion implements Iterable<Vertex> {
    public final Direction direction;
    public final Direction edgeEnd;
    public final String[] labels;
    public final Integer depth;
    public final Vertex start;
    
    public Diffusion(Vertex startAt, Direction d, String[] labs, Integer dpth)
    {
        assert d != Direction.BOTH;
        this.direction = d;
        this.labels = labs;
        this.depth = dpth;
        this.start = startAt;

        // The neighbour is the far end of each edge: following OUT edges, it is the edge's IN
        // vertex.
        if (d == Direction.IN)
            edgeEnd = Direction.OUT;
        else
            edgeEnd = Direction.IN;
    }

	@Override
	public Iterator<Vertex> iterator() 
	{
        Vector<Vertex> init = new Vector<Vertex>();
        init.add(start);
        Vector<Iterator<Vertex>> sources = new Vector<Iterator<Vertex>>();
        sources.add(init.iterator());

	    // Depth 0 yields only the start vertex; depth 1 adds its direct neighbours.
	    if (depth != 0)
        {
            // follow edges
            Iterator <Vertex> children = new FlatMapIterator<Edge,Vertex>(start.edges(direction, labels),
                                                                            e -> e.vertices(edgeEnd));

            // add path to all children
            while (children.hasNext())
            {
                Vertex child = children.next();
                // Calling iterator() on the child runs this method at once, so the whole reachable
                // tree is walked before the first vertex is returned.
                Iterator<Vertex> childIter = new Diffusion(child, direction, labels, depth-1).iterator();
                sources.add(childIter);
            }
        }
        return new FlatIterator<Vertex>(sources.iterator());
	}
}
