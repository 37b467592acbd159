/*
 * Presents a filtered, read-only view of another TraversableGraph's WGraph, in which a visibility
 * predicate over ElementIDs hides vertices ([id]), edges ([source, label, target]) and properties
 * ([vertex id, key]). Vertex lookups wrap visible vertices in VertexView objects, cached in
 * vertexCache, whose properties and edges are already filtered. view() copies the visible vertices
 * into a new WGraph, and asChanges is derived from that copy. backingVertex gives the unfiltered
 * vertex through a plain TraversableGraph over the same data.
 */
package com.calbetia.graph.graph;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.calbetia.graph.graph.immutable.Edges;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.thrift.Structure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;

public class GraphView extends TraversableGraph {
	Function<ElementID, Boolean> visible;
	private TraversableGraph backingGraph;

	public GraphView(TraversableGraph graph, Function<ElementID, Boolean> visible) {
		super(graph.wgraph);
		this.visible = visible;
		// Created on first use in backingVertex.
		this.backingGraph = null;
	}

	@Override
	public Structure structure() {
		return wgraph().structure();
	}

	@Override
	public TraversableVertex getVertex(String id) {
		if (!isVisible(id)) {
			return null;
		}
		// Visibility is checked on every call, before the cache. Only ids present in the
		// underlying graph are cached, so an absent id gives null.
		if (!vertexCache.containsKey(id) && wgraph().vertices().containsKey(id)) {
			vertexCache.put(id, vertexView(wgraph.vertices().get(id)));
		}
		return vertexCache.get(id);
	}

	@Override
	public Edge getEdgeById(String id) {
		// Expects "source::label::target", with or without spaces around "::". A hidden edge or
		// end, like an absent one, gives null.
		String[] vals = id.trim().split("\\s*::\\s*");
		// The edge is returned only when its source exists, the whole triple is visible and both
		// ends are visible vertices.
		if (wgraph.vertices().containsKey(vals[0]) && isVisible(vals) && getVertex(vals[0]) != null
				&& getVertex(vals[2]) != null) {
			return new TraversableEdge(getVertex(vals[0]), vals[1], getVertex(vals[2]), Direction.OUT, this);
		}
		return null;
	}

	@Override
	public boolean hasVertex(String id) {
		return wgraph.vertices().containsKey(id) && isVisible(id);
	}

	@Override
	public Iterable<WVertex> wvertices() {
		// Each iteration calls WV again, so every loop gets a fresh, filtered iterator.
		return this::WV;
	}

	@Override
	public Iterator<WVertex> WV() {
		// Hidden vertices are dropped, and each remaining one is rebuilt by wVertexView as the
		// iterator advances.
		return wgraph.vertices().values().stream().filter(wv -> isVisible(wv.id())).map(this::wVertexView).iterator();
	}

	public ImmutableMap<String,ImmutableMap<Object,ImmutableSet<String>>> indices() {
		return wgraph.indices;
	}
	public WGraph view() {
		Map<String, WVertex> verts = new HashMap<>();
		WV().forEachRemaining(wv -> {
			verts.put(wv.id(), wv);
		});
		// Indices and version are carried over from the underlying graph as they are.
		return new WGraph(verts, wgraph.structure(), indices(), wgraph.version);
	}

	/**
	 * Incoming edges are checked as [target, label, this vertex], so the ElementID always reads
	 * source, label, target; viewing b, an in-edge knows from a is checked as [a, knows, b].
	 */
	protected Edges visibleEdges(WVertex wv, Direction d) {
		Map<String, Set<String>> es = new HashMap<>();
		BiConsumer<String, String> insert = (k, t) -> {
			if (!es.containsKey(k)) {
				es.put(k, new HashSet<String>());
			}
			es.get(k).add(t);
		};
		if (d == Direction.IN) {
			wv.in().data().forEach((k, v) -> {
				v.forEach(t -> {
					if (isVisible(new String[] {t, k, wv.id()})) {
						insert.accept(k, t);
					}
				});
			});
		} else {
			wv.out().data().forEach((k, v) -> {
				v.forEach(t -> {
					if (isVisible(new String[] {wv.id(), k, t})) {
						insert.accept(k, t);
					}
				});
			});
		}
		return new Edges(wv.id(), d, Edges.immutableData(es
			));
	}

	protected TraversableVertex backingVertex(String id) {
		if (backingGraph == null) {
			backingGraph = new TraversableGraph(wgraph);
		}
		return backingGraph.getVertex(id);
	}

	public WVertex wVertexView(WVertex wv) {
		// A property is kept only when [vertex id, key] is visible.
		return new WVertex(wv.id(), wv.properties().entrySet().stream().filter(
			p -> isVisible(new String[] {wv.id(), p.getKey()})).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)),
			visibleEdges(wv, Direction.IN), visibleEdges(wv, Direction.OUT));
	}

	protected boolean isVisible(ElementID e) {
		return visible.apply(e);
	}
	protected boolean isVisible(String... ids) {
		return isVisible(ElementID.fromIDs(ids));
	}
	public TraversableVertex vertexView(WVertex wVertex) {
		// The VertexView gets this::backingVertex so it can reach the unfiltered vertex for an id.
		return new VertexView(wVertexView(wVertex), this, this::backingVertex);
	}

	@Override
	public List<DataChange> asChanges() {
		return view().asChanges();
	}

	@Override
	public boolean contains(Element e) {
		ElementID id = ElementID.forElement(e);
		// True only when the element exists in the underlying graph and is also visible.
		return wgraph.contains(id) && isVisible(id);
	}
}
