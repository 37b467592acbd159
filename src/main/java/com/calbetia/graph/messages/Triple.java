/*
 * Holds a directed edge as three strings with value equality, so equal triples collapse in hash
 * sets and maps. One constructor takes the parts directly and the other reads them from a
 * TinkerPop edge.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.GraphFunctions;

import java.util.Objects;

import org.apache.tinkerpop.gremlin.structure.Edge;

/**
 * An edge as (source, label, target): vertex ids in a graph, or step names in a traversal.
 */
public class Triple {
    public String source;
    public String label;
    public String target;

    public Triple(String source, String label, String target) {
        this.source = source;
        this.label = label;
        this.target = target;
    }

    /**
     * The out vertex becomes the source and the in vertex the target, each taken as its
     * GraphFunctions.guid.
     */
    public Triple(Edge e) {
        this(GraphFunctions.guid(e.outVertex()), e.label(), GraphFunctions.guid(e.inVertex()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple t = (Triple) o;
        return Objects.equals(source, t.source) && Objects.equals(label, t.label) && Objects.equals(target, t.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, label, target);
    }

    @Override
    public String toString() {
        return source + " -" + label + "-> " + target;
    }
}
