/*
 * Presents an immutable WGraph as a read-only TinkerPop Graph. Vertices are wrapped on demand by
 * getVertex and cached per id, so every lookup path (vertices, verticesWith, edges, neighbour
 * walks in TraversableVertex) shares one wrapper per id and its property cache. Mutating calls
 * throw ReadOnlyGraphError. The edge count, vertex count and structure are computed on first
 * request and then reused. withChanges builds a fresh TraversableGraph, with empty caches, around
 * the WGraph returned by the underlying graph.
 */
package com.calbetia.graph.graph;

import com.google.common.collect.ImmutableSet;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.graph.immutable.ReadOnlyGraphError;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.traversal.Filter;
import com.calbetia.graph.traversal.FlatMapIterator;
import com.calbetia.graph.traversal.MappingIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategies;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.io.Io;

/**
 * A read-only Gremlin graph backed by an immutable WGraph. All mutating operations throw ReadOnlyGraphError.
 */
public class TraversableGraph implements Graph {

  /**
   * The immutable graph all lookups read from; it is final, which keeps the lazily filled caches
   * below consistent with it.
   */
  final WGraph wgraph;
  /**
   * Maps vertex id to its wrapper. Only ids present in wgraph are ever inserted, and entries are
   * never removed.
   */
  protected Map<String, TraversableVertex> vertexCache;

  /**
   * A value of -1 means not yet counted. The first getEdgeLength or getVerticesLength call stores
   * the count, and later calls return it unchanged.
   */
  protected long edgeLengthCache = -1;
  protected long verticesLengthCache = -1;

  static {
    // Gives traversals over this class the default Graph strategies plus Strategy.instance(). The
    // clone keeps the added strategy out of the shared Graph registration.
    TraversalStrategies.GlobalCache.registerStrategies(TraversableGraph.class, TraversalStrategies.GlobalCache.getStrategies(Graph.class).clone().addStrategies(Strategy.instance()));
  }

  /**
   * Stays null until structure() first asks wgraph for it.
   */
  private Structure structure;

  /**
   * Construct a TraversableGraph from an already constructed immutable graph.
   * 
   * @param graph The graph to publish as a traversable graph
   */
  public TraversableGraph(final WGraph graph) {
    this.wgraph = graph;
    this.structure = null;
    this.vertexCache = new HashMap<String, TraversableVertex>();
  }

  /**
   * Constructs a TraversableGraph backed by a new, empty immutable graph
   */
  public TraversableGraph() {
    this(WGraph.newGraph());
  }

  public Structure structure() {
    if (this.structure == null)
      this.structure = this.wgraph.structure();
    return this.structure;
  }

  /**
   * Returns null for an id not in wgraph, because nothing is cached for it. Otherwise the same
   * wrapper is returned on every call, which lets property results computed on one path be reused
   * on another.
   */
  public TraversableVertex getVertex(String id) {
    if (!this.vertexCache.containsKey(id) && this.wgraph.vertices().containsKey(id))
      this.vertexCache.put(id, new TraversableVertex(this.wgraph.vertices().get(id), this));
    return this.vertexCache.get(id);
  }

  public TraversableVertex getVertex(final WVertex v) {
    return getVertex(v.id());
  }

  /**
   * Copies the caller's map so that removing the indexed key below leaves the caller's map
   * untouched.
   */
  public Iterator<Vertex> verticesWith(Map<String, Object> withProps) {
    Map<String, Object> props = new HashMap<String, Object>();
    props.putAll(withProps);
    String indexKey = null;
    int indexLength = Integer.MAX_VALUE;
    // pick the smallest available index to narrow the candidates
    for (String k : props.keySet()) {
      // Because the comparison is strict, a tie keeps the key seen first. Example: a "name" index
      // of size 10 and a "type" index of size 3 selects "type".
      if (this.wgraph.indices.containsKey(k) && (indexKey == null || indexLength > this.wgraph.indices.get(k).size())) {
        indexKey = k;
        indexLength = this.wgraph.indices.get(k).size();
      }
    }
    Iterator<TraversableVertex> verts;
    if (indexKey == null) {
      verts = traversableVertices();
    }
    else {
      // Takes the vertices stored under the requested value, or an empty set when the value is
      // absent. The key is then dropped because the index has already matched it.
      verts = new MappingIterator<>(this.wgraph.indices.get(indexKey).getOrDefault(props.get(indexKey), ImmutableSet.of()).iterator(), this::getVertex);
      props.remove(indexKey);
    }
    if (props.size() > 0) {
      Filter<Vertex> f = Filter.vertexHasProps(props);
      // Vertices failing any remaining key are mapped to null. This applies to every candidate
      // whether it came from the index or from a full scan.
      verts = new MappingIterator<>(verts, v -> f.ok(v) ? v : null);
    }
    return new MappingIterator<TraversableVertex, Vertex>(verts, wv -> (Vertex) wv);
  }

  /**
   * Fetches an iterator of vertices which have the listed properties, given as key-value argument pairs like addVertex().
   * 
   * @param keyValuePairs Properties to match
   * @return An iterator of vertices
   */
  public Iterator<Vertex> verticesWith(final Object... keyValuePairs) {
    // With fewer than two arguments no key-value pair can be formed, so all vertices are returned
    // and a lone argument is ignored.
    if (keyValuePairs.length < 2)
      return new MappingIterator<WVertex, Vertex>(this.wgraph.vertices().values().iterator(), this::getVertex);

    final Map<String, Object> props = TypeConversions.makeMap(keyValuePairs);

    return this.verticesWith(props);
  }

  public Edge getEdgeById(String id) {
    // Edge ids have the form "source::label::target", with or without spaces around "::" as
    // TraversableEdge.id() writes them, and must have at least three parts; only the source is
    // checked, so an unknown target gives an edge with a null vertex.
    String[] vals = id.trim().split("\\s*::\\s*");
    if (this.wgraph.vertices().containsKey(vals[0]))
      return new TraversableEdge(getVertex(vals[0]), vals[1], getVertex(vals[2]), Direction.OUT, this);
    else
      return null;
  }

  /**
   * Does this graph have a vertex with this id
   * 
   * @param id The id of the vertex
   * @return If the graph has a vertex with this id
   */
  public boolean hasVertex(String id) {
    return this.wgraph.vertices().containsKey(id);
  }

  /**
   * Returns all vertices in this graph as traversable vertices
   * 
   * @return iterator of vertices
   */
  public Iterator<TraversableVertex> traversableVertices() {
    // Iterates lazily, wrapping each WVertex through getVertex so results come from the shared
    // cache.
    return this.traversableVertices(this.wvertices().iterator());
  }

  private Iterator<TraversableVertex> traversableVertices(Iterator<WVertex> vertices) {
    return new MappingIterator<WVertex, TraversableVertex>(vertices, this::getVertex);
  }

  public String toString() {
    return this.wgraph.toString();
  }

  /**
   * Returns all underlying immutable vertices in this graph
   * 
   * @return iterable of vertices
   */
  public Iterable<WVertex> wvertices() {
    return this.wgraph.vertices().values();
  }

  public Vertex addVertex(Object... keyValues) {
    throw new ReadOnlyGraphError();
  }

  public Vertex addVertex(String label) {
    throw new ReadOnlyGraphError();
  }

  public <C extends GraphComputer> C compute(Class<C> aClass) throws IllegalArgumentException {
    return null;
  }

  public GraphComputer compute() throws IllegalArgumentException {
    return null;
  }

  /**
   * With no ids, every vertex is returned. Otherwise each id is converted with toString and looked
   * up, so an unknown id yields null at its position.
   */
  public Iterator<Vertex> vertices(final Object... vertexIds) {
    if (vertexIds.length == 0)
      return new MappingIterator<WVertex, Vertex>(this.wgraph.vertices().values().iterator(), v -> (Vertex) getVertex(v));
    else
      return new MappingIterator<Object, Vertex>(Arrays.asList(vertexIds).iterator(), s -> (Vertex) getVertex(s.toString()));
  }

  /**
   * With no ids, each vertex's OUT edges are concatenated, so every edge appears once, from its
   * source side. Given ids must be Strings in the form getEdgeById parses.
   */
  public Iterator<Edge> edges(final Object... edgeIds) {
    if (edgeIds.length == 0)
      return new FlatMapIterator<Vertex, Edge>(this.vertices(), v -> v.edges(Direction.OUT));
    else
      return new MappingIterator<Object, Edge>(Arrays.asList(edgeIds).iterator(), s -> getEdgeById((String) s));
  }

  public Transaction tx() {
    return null;
  }

  public void close() throws Exception {

  }

  public <I extends Io> I io(Io.Builder<I> builder) {
    return null;
  }

  public Variables variables() {
    return null;
  }

  /**
   * A single configuration shared by all instances, holding only the graph class name under
   * Graph.GRAPH.
   */
  private static final Configuration EMPTY_CONFIGURATION = new BaseConfiguration() {
    {
      this.setProperty(Graph.GRAPH, TraversableGraph.class.getName());
    }
  };

  public Configuration configuration() {
    return TraversableGraph.EMPTY_CONFIGURATION;
  }

  public Features features() {
    return new WGraphFeatures();
  }

  public Iterator<WVertex> WV() {
    return this.wvertices().iterator();
  }

  public List<DataChange> asChanges() {
    return this.wgraph.asChanges();
  }

  /**
   * A vertex is matched by GraphFunctions.guid. An edge matches only if its source vertex exists
   * and that vertex's out adjacency holds the same label and target.
   */
  public boolean contains(Element e) {
    if (e instanceof Vertex) {
      return this.wgraph.vertices().containsKey(GraphFunctions.guid((Vertex) e));
    }
    else if (e instanceof Edge) {
      Triple et = GraphFunctions.edgeTriple((Edge) e);
      return this.wgraph.vertices().containsKey(et.source) && this.wgraph.vertices().get(et.source).out().contains(et.label, et.target);
    }
    else
      return false;
  }

  public long getEdgeLength() {
    if (this.edgeLengthCache < 0) {
      // Sums the target-set sizes over every label of every vertex's out map. Example: out
      // {knows:{b,c}, likes:{b}} contributes 3.
      this.edgeLengthCache = this.wgraph.vertices().values().stream().mapToLong(wv -> wv.out().data().values().stream().mapToLong(Set::size).sum()).sum();
    }
    return this.edgeLengthCache;
  }

  public long getVerticesLength() {
    if (this.verticesLengthCache < 0) {
      this.verticesLengthCache = this.wgraph.vertices().size();
    }
    return this.verticesLengthCache;
  }

  public Stream<TraversableVertex> vertexStream() {
    // Builds a sequential, ordered stream over the same lazy iterator as traversableVertices().
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this.traversableVertices(), Spliterator.ORDERED), false);
  }

  public WGraph wgraph() {
    return this.wgraph;
  }

  public String version() {
    return this.wgraph.version;
  }

  /**
   * The new graph starts with empty vertex and count caches, so nothing cached here carries over.
   */
  public TraversableGraph withChanges(final ChangeSet cs) {
    return new TraversableGraph(this.wgraph.withChanges(cs));
  }

}
