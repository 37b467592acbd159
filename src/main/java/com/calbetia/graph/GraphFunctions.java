/*
 * Static helpers over TinkerPop graphs: lookups by key-value pairs and by @id, property reads that
 * fall back to empty strings or null, and conversions of edges and properties into triples and
 * maps. When a graph is a TraversableGraph, lookups delegate to its own methods; otherwise they
 * build generic traversals. Names starting with _ or @ or ending in .hist count as system data,
 * with .hist keys holding a property's history, and a vertex whose @system is options carries
 * graph settings such as the stored structure.
 */
package com.calbetia.graph;

import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.thrift.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * A combination of functional library and graph library that is generic for all graph implementations
 */
public class GraphFunctions {

    /**
     * Helper for fetching vertices from at least one KEY-VALUE pair
     */
    public static Iterator<Vertex> verticesWith(Graph g, Object... keyValuePairs) {
        if (g instanceof TraversableGraph) {
            return ((TraversableGraph) g).verticesWith(keyValuePairs);
        } else {
            // In the generic path each key adds one has() filter, so every pair must match, and
            // with no pairs the bare V() traversal yields every vertex.
            Map<String, Object> props = TypeConversions.makeMap(keyValuePairs);
            GraphTraversal<Vertex, Vertex> traversal = g.traversal().V();
            for (String k : props.keySet()) {
                traversal = traversal.has(k, props.get(k));
            }
            return traversal;
        }
    }

    /**
     * Convenience method to convert edge to triple (source, label, target)
     */
    public static Triple edgeTriple(Edge e)
    {
        // The out vertex is the source and the in vertex the target; either guid may be null when
        // that vertex lacks @id.
        return new Triple(guid(e.outVertex()), e.label(), guid(e.inVertex()));
    }

    public static String propAsString(Vertex v, String key) {
        VertexProperty vp = v.property(key);
        if (vp.isPresent()) {
            return vp.value().toString();
        }
        return "";
    }

    /**
     * Gets the settings vertex, or null if there is none
     * (the graph holds metadata about itself)
     */
    public static Vertex settingsVertex(Graph g)
    {
        GraphTraversal<Vertex, Vertex> t = g.traversal().V().has("@system", "options");
        if (t.hasNext()) return t.next();
        return null;
    }

    /**
     * Gets the wgraph structure for the graph stored in the database
     * @return - Structure object
     */
    public static Structure getStructure(Graph g) {
        Vertex settings = settingsVertex(g);
        Structure base = StructureFunctions.base();
        // Falls back to the base structure when there is no settings vertex, no stored structure,
        // or the stored bytes fail to deserialize; otherwise the stored structure is merged with
        // base.
        if (settings == null) return base;
        Property<byte[]> p = settings.property("@graphStructure");
        if (!p.isPresent()) return base;

        try {
            Structure s = (Structure) SerializedThriftObject.fromDB(p.value()).deserialize();
            return StructureFunctions.merge(s, base);
        } catch (Exception e) {
            ActorSystemContainer.logError("read structure from DB", e);
            return base;
        }
    }

    public static String typeOf(Vertex v) {
        if (v instanceof WVertex) {
            return ((WVertex) v).type();
        } else {
            return propAsString(v, "@type");
        }
    }

    public static String newGUID() {
        return UUID.randomUUID().toString();
    }
    
    public static String guid(Vertex v) {
        // A null vertex gives the marker @missing, while a vertex without @id gives null, so
        // callers can tell the two cases apart.
        if (v == null) return "@missing";
        VertexProperty idp = v.property("@id");
        if(!idp.isPresent()) {
            // not necessarily an error
            return null;
        }
        return (String) idp.value();
    }

    public static Edge getEdgeBetween(Vertex source, Vertex target, String label) {
        Iterator<Edge> edges = source.edges(Direction.OUT, label);
        while (edges.hasNext()) {
            Edge e = edges.next();
            // Compares the graph's element ids, not @id values, and returns the first matching out
            // edge with this label, or null.
            if (e.inVertex().id().equals(target.id())) return e;
        }
        return null;
    }

    public static boolean isUserProperty(Property vp, String... additions) {
        return isUserProperty(vp.key(), additions);
    }

    public static boolean isUserProperty(String name, String... additions) {
        // Names in additions are always accepted; otherwise a name is system data if it starts
        // with _ or @ or ends with .hist, e.g. @type and name.hist are rejected and name is
        // accepted.
        if (Arrays.asList(additions).contains(name)) {
            return true;
        }
        return !(name.startsWith("_") || name.startsWith("@") || name.endsWith(".hist"));
    }

    /**
     * Get map of vertex properties that meet the test condition
     */
    public static Map<String, Object> propertiesMap(Vertex v, Function<VertexProperty, Boolean> test) {
        Map<String, Object> out = new HashMap<>();
        v.properties().forEachRemaining(prop -> {
            if (test.apply(prop)) {
                // Repeated keys overwrite each other, so for a multi-valued property only the last
                // value iterated remains.
                out.put(prop.key(), prop.value());
            }
        });
        return out;
    }

    /**
     * Get map of user-land vertex properties
     */
    public static Map<String, Object> userPropertiesMap(Vertex v, String... additions) {
        return propertiesMap(v, p -> GraphFunctions.isUserProperty(p, additions));
    }

    public static Vertex otherEnd(Edge e, Direction d) {
        // d is the edge's direction as seen from the known vertex: IN means the known vertex is
        // the in end, so the out vertex is returned, and OUT returns the in vertex. The assert
        // runs only when assertions are enabled; otherwise BOTH yields the in vertex.
        assert(d != Direction.BOTH);
        if (d == Direction.IN) return e.outVertex();
        return e.inVertex();
    }

    /**
     * Get a list of all history properties for the key specified
     *
     * @param prop
     */
    public static List<VertexProperty> history(Vertex v, String prop) {
        // For a property named name the key read is name.hist, and all such properties are
        // collected in iteration order.
        String histKey = prop + ".hist";
        List<VertexProperty> hist = new ArrayList<>();
        v.properties(histKey).forEachRemaining(hist::add);
        return hist;
    }

    public static Vertex getByGUID(Graph graph, String guid) {
        if (guid == null) return null;
        if (graph instanceof TraversableGraph) {
            return ((TraversableGraph) graph).getVertex(guid);
        } else {
            Iterator<Vertex> verts = verticesWith(graph, "@id", guid);
            if (verts.hasNext()) {
                Vertex v = verts.next();
                // A duplicate @id is logged but not rejected, and the first vertex found is still
                // returned.
                if (verts.hasNext()) { // duplicate @id
                    ActorSystemContainer.logError(
                            "TitanGraphStorage.getByGUID",
                            new Exception(String.format("Multiple vertices with same @ID! (%s)", guid)
                            ));
                }
                return v;
            }
            return null;
        }
    }

    public static Vertex firstValue(Iterator<Vertex> i) {
        if (i.hasNext()) return i.next();
        return null;
    }

    public static boolean isSystemType(Vertex v, String type) {
        Property<String> p = v.property("@system");
        // False when @system is absent; otherwise its value must equal type exactly.
        return p.isPresent() && p.value().equals(type);
    }
}
