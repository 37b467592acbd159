/*
 * Exposes an immutable WVertex as a read-only Gremlin vertex. Property lookups go through
 * property(), which caches whatever makeProperty resolves, including absent results. makeProperty
 * handles the special keys @id, @type and @display, stored values, and formula-based computed
 * values taken from the vertex's TypeDescription. Edge and neighbour methods build lists eagerly
 * from the in/out adjacency maps and resolve neighbours through the owning graph's getVertex, so
 * they share that graph's wrapper cache.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.PropertyValue;
import com.calbetia.graph.graph.immutable.ReadOnlyGraphError;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.thrift.Property;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.traversal.MappingIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.iterators.IteratorChain;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * A read-only Gremlin Vertex implementation wrapping an immutable vertex for efficient traversal of its graph
 */
public class TraversableVertex implements Vertex {

  // Which properties wvertex(...) should include
  public enum IncludedProperties {
    DECLARED_PROPERTIES, ALL_COMPUTED, COMPUTED_DISPLAY_NAME
  }

  /**
   * The underlying immutable vertex
   */
  public WVertex wvertex;

  /**
   * The specific graph that this vertex knows about. Having this reference allows the vertex to display not just itself but get a broader picture
   */
  private TraversableGraph graph;

  /**
   * Per-key cache of resolved properties, absent ones included. It is never cleared, which matches
   * a wvertex that is not replaced.
   */
  private Map<String, VertexProperty> properties;

  /**
   * Type description looked up by the vertex type. It is null when the structure has no such type,
   * and the map-based constructor never sets it.
   */
  protected TypeDescription mytype;

  /**
   * Wraps a vertex belonging to the given graph
   * 
   * @param v The vertex it is modeling
   * @param g The graph the vertex belongs to
   */
  public TraversableVertex(final WVertex v, final TraversableGraph g) {
    this.wvertex = v;
    this.graph = g;
    this.properties = new HashMap<String, VertexProperty>();
    // Calls graph.structure(), which loads and caches the structure on the first vertex created.
    this.mytype = this.graph.structure().types.get(this.type());
  }

  public TraversableVertex(final Map<String, Object> params) {
    this.graph = new TraversableGraph();
    this.properties = new HashMap<String, VertexProperty>();
    this.wvertex = new WVertex.Builder(params.getOrDefault("@id", UUID.randomUUID()).toString()).build();
  }

  public Edge addEdge(String s, Vertex vertex, Object... objects) {
    throw new ReadOnlyGraphError();
  }

  /**
   * Returns an empty property instead of throwing, unlike the other mutators.
   */
  public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String s, V v, Object... objects) {
    return VertexProperty.empty();
  }

  /**
   * ALL_COMPUTED resolves every key from propertyKeys and keeps the present ones, so formula
   * values become plain properties. COMPUTED_DISPLAY_NAME adds only a computed display value to
   * the stored properties. All other cases return the wrapped wvertex itself, not a copy.
   */
  public WVertex wvertex(IncludedProperties whichProperties) {
    switch (whichProperties) {
      case ALL_COMPUTED: {
        final Map<String, Object> props = new HashMap<String, Object>();
        for (String k : this.propertyKeys()) {
          VertexProperty vp = property(k);
          if (vp.isPresent())
            props.put(k, vp.value());
        }
        return new WVertex(this.wvertex.id(), props, this.wvertex.in(), this.wvertex.out());
      }
      case COMPUTED_DISPLAY_NAME: {
        Property dp = StructureFunctions.getDisplayProperty(this.mytype);
        if (dp != null && dp.isSetComputed()) {
          final Map<String, Object> newProps = new HashMap<String, Object>();
          newProps.putAll(this.wvertex.properties());
          VertexProperty vp = this.property(dp.name);
          if (vp.isPresent())
            newProps.put(dp.name, vp.value());
          return new WVertex(this.wvertex.id(), newProps, this.wvertex.in(), this.wvertex.out());
        }
        else {
          return this.wvertex;
        }
      }
      case DECLARED_PROPERTIES:
      default:
        return this.wvertex;

    }
  }

  /**
   * Absent results are cached too, so a missing or computed key is resolved at most once per
   * wrapper.
   */
  public <V> VertexProperty<V> property(final String key) {
    if (this.properties.containsKey(key))
      return this.properties.get(key);
    VertexProperty vp = this.makeProperty(key);
    this.properties.put(key, vp);
    return vp;

  }

  /**
   * Takes a key and returns the property for this vertex. It may not be a property on wvertex() if it is a computed value.
   * 
   * @param key The key whose property should be returned
   * @return The property for that key, possibly not present
   */
  protected VertexProperty makeProperty(final String key) {
    // Resolution order matters. @id and @type take precedence over stored properties of the same
    // name. A stored property takes precedence over @display. Any other key falls through to a
    // formula or to an absent property.
    VertexProperty vp;
    if (key.equals("@id"))
      vp = new TraversableProperty<Object>(this, key, this.wvertex.id());
    else if (key.equals("@type")) {
      vp = new TraversableProperty<Object>(this, key, this.type());
    }
    else if (this.wvertex.properties().containsKey(key))
      vp = new TraversableProperty<Object>(this, key, this.wvertex.properties().get(key));
    else if (key.equals("@display")) {
      Property dp = StructureFunctions.getDisplayProperty(this.mytype);
      // Without a display property, the value is built from type and id. Example: type "person"
      // with id "p1" gives "person: p1".
      if (dp == null)
        vp = new TraversableProperty<Object>(this, key, this.type() + ": " + this.id());
      else if (dp.name.equals("@display")) // dont pingpong
        vp = computedProperty(dp.name);
      else
        // use  the basic formula tech
        vp = this.property(dp.name);
    }
    else {
      vp = computedProperty(key);
    }
    return vp;
  }

  /**
   * Returns a ComputedProperty bound to this vertex when the type declares a formula for the key,
   * and an absent property otherwise.
   */
  public VertexProperty computedProperty(final String key) {
    Optional<List<String>> formula = StructureFunctions.formulaFor(this.mytype, key);
    if (formula.isPresent())
      return new ComputedProperty<Object>(this, key, formula.get());
    else
      return new TraversableProperty<Object>(this, key);
  }

  public String type() {
    return this.wvertex.type();
  }

  @SuppressWarnings("unchecked")
  public Iterator<Edge> edges(final Direction direction, final String... strings) {
    final List<String> labels = Arrays.asList(strings);
    final List<Edge> edges = new ArrayList<Edge>();
    switch (direction) {
      case IN:
        if (labels.size() > 0) {
          this.wvertex.in().data().forEach((String label, Set<String> set) -> {
            // An empty label list accepts every label; otherwise only the listed labels are
            // expanded.
            if (labels.size() == 0 || (labels.size() > 0 && labels.contains(label)))
              set.forEach((String target) -> edges.add(new TraversableEdge(this, label, this.graph.getVertex(target), Direction.IN, this.graph)));
          });
          break;
        }
        else {
          this.wvertex.in().data().forEach((String label, Set<String> set) -> set.forEach((String target) -> edges.add(new TraversableEdge(this, label, this.graph.getVertex(target), Direction.IN, this.graph))));
          break;
        }
      case OUT:
        if (labels.size() > 0) {
          this.wvertex.out().data().forEach((String label, Set<String> set) -> {
            if (labels.size() == 0 || (labels.size() > 0 && labels.contains(label)))
              set.forEach((String target) -> edges.add(new TraversableEdge(this, label, this.graph.getVertex(target), Direction.OUT, this.graph)));
          });
        }
        else {
          this.wvertex.out().data().forEach((String label, Set<String> set) -> set.forEach((String target) -> edges.add(new TraversableEdge(this, label, this.graph.getVertex(target), Direction.OUT, this.graph))));
        }
        break;
      case BOTH:
        // Returns OUT edges first, then IN edges, with the same label filter applied to both.
        return new IteratorChain(this.edges(Direction.OUT, strings), this.edges(Direction.IN, strings));
    }
    return edges.iterator();
  }

  /**
   * Collects neighbour wrappers eagerly through graph.getVertex, one entry per adjacency target.
   * The label filter works the same way as in edges().
   */
  public Iterator<Vertex> vertices(final Direction direction, final String... strings) {
    final List<String> labels = Arrays.asList(strings);
    final List<Vertex> vertices = new ArrayList<Vertex>();
    switch (direction) {
      case IN:
        this.wvertex.in().data().forEach((String label, Set<String> set) -> {
          if (labels.size() == 0 || (labels.size() > 0 && labels.contains(label)))
            set.forEach((String target) -> vertices.add(this.graph.getVertex(target)));
        });
        break;
      case OUT:
        this.wvertex.out().data().forEach((String label, Set<String> set) -> {
          if (labels.size() == 0 || (labels.size() > 0 && labels.contains(label)))
            set.forEach((String target) -> vertices.add(this.graph.getVertex(target)));
        });
        break;
      case BOTH:
        // OUT neighbours come first, then IN neighbours, as in edges().
        return new IteratorChain(this.vertices(Direction.OUT, strings), this.vertices(Direction.IN, strings));
    }
    return vertices.iterator();
  }

  public String id() {
    return this.wvertex.id();
  }

  public String label() {
    return "NO LABEL PRESENT";
  }

  public Graph graph() {
    return this.graph;
  }

  public void remove() {
    throw new ReadOnlyGraphError();
  }

  /**
   * Turns an absent property into null, so callers of properties() see nulls where a key has no
   * value.
   */
  private VertexProperty propertyIfPresent(final String k) {
    VertexProperty vp = this.property(k);
    if (vp.isPresent())
      return vp;
    else
      return null;
  }

  /**
   * Without explicit keys, every key from propertyKeys() is resolved. The unchecked raw
   * MappingIterator adapts the function's result type.
   */
  public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys) {
    final Function<String, VertexProperty<V>> get = this::propertyIfPresent;
    final Iterator<String> ks = propertyKeys.length > 0 ? Arrays.asList(propertyKeys).iterator() : this.propertyKeys().iterator();
    return new MappingIterator(ks, get);
  }

  public Set<String> propertyKeys() {
    Set<String> keys = new HashSet<String>();
    keys.addAll(this.wvertex.properties().keySet());
    keys.add("@id");
    keys.add("@type");
    if (this.mytype != null)
      this.mytype.properties.stream().filter(s -> !(s.name.startsWith("@") || s.name.startsWith("_"))).forEach(p -> keys.add(p.name));
    return keys;
  }

  public Map<String, Object> exportProperties() {
    // Keeps the keys accepted by GraphFunctions.isUserProperty when @id and @type are passed as
    // arguments. Each kept key is resolved (computed values included), absent ones are dropped,
    // and each value is encoded with PropertyValue.encode.
    return this.propertyKeys().stream().filter(s -> GraphFunctions.isUserProperty(s, "@id", "@type")).map(this::property).filter(org.apache.tinkerpop.gremlin.structure.Property::isPresent).collect(Collectors.toMap(org.apache.tinkerpop.gremlin.structure.Property::key, vp -> PropertyValue.encode(vp.value())));
  }

  /**
   * Includes the raw adjacency maps only when asked. Properties are always exported, including
   * computed ones.
   */
  public Map<String, Object> toMap(boolean includeIn, boolean includeOut) {
    Map<String, Object> v = new HashMap<String, Object>();
    v.put("properties", this.exportProperties());
    if (includeOut)
      v.put("out", this.wvertex.out().data());
    if (includeIn)
      v.put("in", this.wvertex.in().data());
    return v;
  }
}
