/*
 * Read-only TinkerPop Edge between two TraversableVertex objects, with a label and no properties.
 * The constructor normalises direction so that source is always the out vertex. Its id, "source ::
 * label :: target", is the form GraphView.getEdgeById parses. Reads of property values throw
 * NoSuchElementException, remove throws ReadOnlyGraphError, and property writes return an empty
 * property.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.graph.immutable.ReadOnlyGraphError;
import com.calbetia.graph.traversal.EmptyIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class TraversableEdge implements Edge {
	private final String label;
	private final Graph graph;
	private final TraversableVertex source;
	private final TraversableVertex target;

	/**
	 * With Direction.IN the ends are swapped, so new TraversableEdge(b, "knows", a, IN, g) is the
	 * edge a knows b; OUT and BOTH keep the given order.
	 */
	public TraversableEdge(TraversableVertex source, String label, TraversableVertex to, Direction direction, Graph g) {
		this.label = label;
		this.graph = g;
		if (direction == Direction.IN) {
			this.source = to;
			this.target = source;
		} else {
			this.target = to;
			this.source = source;
		}
	}

	@Override
	public Iterator<Vertex> vertices(Direction direction) {
		// IN gives the target and OUT the source. Because a HashSet is used, BOTH yields a single
		// vertex when source and target are equal, and its order is not fixed.
		Set<Vertex> v = new HashSet<>();
		switch(direction) {
		case IN:
			v.add(target);
			break;
		case OUT:
			v.add(source);
			break;
		case BOTH:
			v.add(source);
			v.add(target);
			break;
		}
		return v.iterator();
	}

	@Override
	public Vertex outVertex() {
		return source;
	}

	@Override
	public Vertex inVertex() {
		return target;
	}

	@Override
	public Iterator<Vertex> bothVertices() {
		return vertices(Direction.BOTH);
	}

	@Override
	public Object id() {
		// Built from the vertices' ids, with " :: " as the separator.
		return String.format("%s :: %s :: %s", source.id(), label, target.id());
	}

	@Override
	public String label() {
		return label;
	}

	@Override
	public Graph graph() {
		return graph;
	}

	@Override
	public <V> Property<V> property(String key) {
		// read only;
		return Property.empty();
	}

	@Override
	public <V> Property<V> property(String key, V value) {
		// read only;
		return Property.empty();
	}

	@Override
	public <V> V value(String key) throws NoSuchElementException {
		// Throws for every key, since the edge has no properties.
		throw new NoSuchElementException();
	}

	@Override
	public void remove() {
		throw new ReadOnlyGraphError();
	}

	@Override
	public <V> Iterator<Property<V>> properties(String... strings) {
		// Empty whatever keys are asked for.
		return new EmptyIterator<>();
	}
}
