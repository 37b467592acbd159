/*
 * Holds one traversal result as a set of bindings from step name to the vertex reached and the
 * edge stored with it. Traversal iterators build, merge and copy these; Header reads columns from
 * them; references of the form "step.property" are resolved through parseRef.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.GraphFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.javatuples.Pair;

public class Path {
    /**
     * Vertices and edges are stored separately under the same step names, so a name can have a
     * vertex without an edge.
     */
    private Map<String, Vertex> steps;
    private Map<String, Edge> edges;

    public Path() {
        steps = new HashMap<>();
        edges = new HashMap<>();
    }

    /**
     * Binds only a vertex, so getE on this name returns null.
     */
    public static Path with(String name, Vertex v) {
        Path p = new Path();
        p.steps.put(name, v);
        return p;
    }

    /**
     * Counts stored names, including any that were put with a null vertex, even though has()
     * reports those as absent.
     */
    public long size() {
        return this.steps.size();
    }

    /**
     * Bindings from later paths overwrite earlier ones that have the same step name.
     */
    public void merge(Path... others) {
        for (int i = 0; i < others.length; i++) {
            this.steps.putAll(others[i].steps);
            this.edges.putAll(others[i].edges);
        }
    }

    public void put(String name, Vertex v, Edge e) {
        this.steps.put(name, v);
        this.edges.put(name, e);
    }

    public String vertexId(String stepName) {
        Vertex v = this.steps.get(stepName);
        if (v == null) {
            return "@missing";
        }
        return GraphFunctions.guid(v);
    }

    public Pair<Vertex, Edge> get(String name) {
        return Pair.with(this.steps.get(name), this.edges.get(name));
    }

    public Vertex getV(String name) {
        return this.steps.get(name);
    }

    public Edge getE(String name) {
        return this.edges.get(name);
    }

    /**
     * Tests for a non-null vertex rather than for the key, so a name that was put with a null
     * vertex counts as unbound.
     */
    public boolean has(String name) {
        return this.steps.get(name) != null;
    }

    /**
     * This is the map's live key set, so later puts or merges on this path show up in it.
     */
    public Set<String> stepNames() {
        return this.steps.keySet();
    }

    public Object getProperty(String ref) {
        Pair<String, String> r = this.parseRef(ref);
        if (!this.has(r.getValue0())) {
            return null;
        }
        Property p = this.getV(r.getValue0()).property(r.getValue1());
        if (!p.isPresent()) {
            return null;
        }
        return p.value();
    }

    public Pair<String, String> parseRef(String ref) {
        int dot = ref.indexOf('.');
        String step = ref;
        String prop = "@id";
        if (dot > -1) {
            step = ref.substring(0, dot);
            prop = ref.substring(dot + 1);
        }
        return Pair.with(step, prop);
    }

    public String getVertexIDFor(String ref) {
        Pair<String, String> r = this.parseRef(ref);
        if (this.steps.containsKey(r.getValue0())) {
            return GraphFunctions.guid(this.steps.get(r.getValue0()));
        }
        return null;
    }

    public Map<String, String> vertexIds() {
        return this.stepNames().stream().collect(Collectors.toMap(s -> s, this::vertexId));
    }

}
