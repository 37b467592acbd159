/*
 * Selects query starting vertices by required property values: getSources hands them to
 * GraphFunctions.verticesWith on the inherited graph as a flat key/value array, and canStartAt
 * checks that one vertex carries each value before applying the inherited filter.
 */
package com.calbetia.graph.traversal;

import com.google.common.collect.ImmutableMap;
import com.calbetia.graph.GraphFunctions;

import java.util.HashMap;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;

public class VerticesWith extends StartingSet {
    final public ImmutableMap<String, Object> properties;

    /**
     * Vertices of the graph that start at the root of the query
     */
    public VerticesWith(String label, Map<String, Object> properties) {
        super(label);
        // Guava's copyOf rejects null keys or values with an exception and freezes the entries
        // that flatten and canStartAt both read.
        this.properties = ImmutableMap.copyOf(properties);
    }

    public static VerticesWith type(String label, String type) {
        Map<String, Object> props = new HashMap<>();
        props.put("@type", type);
        return new VerticesWith(label, props);
    }

    private Object[] flatten() {
        // Keys and values alternate, so {"@type": "X"} becomes ["@type", "X"]; an empty map gives
        // an empty array.
        Object[] args = new Object[this.properties.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> e : this.properties.entrySet()) {
            args[i] = e.getKey();
            args[i+1] = e.getValue();
            i += 2;
        }
        return args;
    }

    public java.util.Iterator<Vertex> getSources() {
        return GraphFunctions.verticesWith(graph, this.flatten());
    }

    /**
     * @return true if the provided Vertex has all this's properties
     */
    public boolean canStartAt(Vertex v) {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (!v.property(e.getKey()).isPresent()) {
                return false;
            }
            // Presence is checked first because value() on an absent TinkerPop property throws.
            if (!v.property(e.getKey()).value().equals(e.getValue())) {
                return false;
            }
        }
        return filter().test.apply(v);
    }

    /**
     * @return the @type property of the starting set or "*"
     */
    public String vertexType() {
        // An explicit @type wins; otherwise StartingSet decides.
        if (this.properties.containsKey("@type")) {
            return this.properties.get("@type").toString();
        }
        return super.vertexType();
    }
}
