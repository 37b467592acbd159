package com.calbetia.graph.traversal;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.thrift.TraversalStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Atoms of traversals, Steps implement traversals directly i.e. something like
 *
 *   Step MB({name: "MB", source: "name", outgoing: true, link: "ASA", conditions: []});
 *
 * corresponds to the warg query
 *
 *   MB:name>ASA
 *
 * You can use a Step to iterate through Paths starting from source along an edge,
 * calling from() with a Path starting from a vertex with value 'name'. This will
 * give you all (MB, ASA) pairs. (See also Traversals for how to use Steps in more
 * complicated queries.)
 */
public class Step {
    public String name;
    public String edgeLabel;
    public String targetType; // null or "*" mean *any*
    public Boolean outgoing;
    public String source; // names a source in a path
    public List<com.calbetia.graph.thrift.Filter> conditions;
    public boolean optional;

    public Step(String name, String source, Boolean outgoing, String edgeLabel, String targetType, List<com.calbetia.graph.thrift.Filter> conditions, boolean optional) {
        this.name = name;
        this.source = source;
        this.outgoing = outgoing;
        this.targetType = targetType;
        this.edgeLabel = edgeLabel;
        // A null conditions list becomes empty so filter() and toThrift() always get a list.
        this.conditions = conditions == null ? new ArrayList<>() : conditions;
        this.optional = optional;
    }

    public static Step fromTraversalStep(String name, TraversalStep s) {
        // Thrift stores the direction as "reversed", so outgoing is its negation; toThrift negates
        // it back.
        return new Step(
                name,
                s.sourceStep,
                !s.reversed,
                s.edgeLabel,
                s.vertexType,
                s.filters,
                s.isOptional
        );
    }

    public TraversalStep toThrift() {
        return new TraversalStep(edgeLabel, !outgoing, source, targetType, conditions, optional);
    }

    /**
     * Copies every field except the source; the conditions list is the same object in both Steps.
     */
    public Step withSource(String src) {
        return new Step(name, src, outgoing, edgeLabel, targetType, conditions, optional);
    }

    public Iterator<Path> from(Path path) {
        // The "*" label passes an empty label set, and TinkerPop's Vertex.edges with no labels
        // returns edges of every label.
        if (edgeLabel.equals("*")) {
            ActorSystemContainer.logWarning("Traversal Step", "Deprecated wildcard ('*') edge selector used in warg query");
            return new StepIterator(name, outgoing, source, Collections.EMPTY_SET, path, filter());
        } else {
            return new StepIterator(name, outgoing, source, Collections.singleton(edgeLabel), path, filter());
        }
    }

    /**
     * Adds a vertex type check only when targetType is neither null nor "*".
     */
    public Filter<Path> filter() {
        // conditions on this step
        Filter<Path> f = Filter.fromFrugalFilters(name, conditions);
        // conditions requiring class membership
        if (targetType != null && !targetType.equals("*")) {
            // class conditions for this path
            f = f.after(Filter.vertexFilterOnPath(name, Filter.vertexHasType(targetType)));
        }
        return f;
    }

    private String direction() {
        return outgoing ? "out" : "in";
    }

    // Could edgeLabel y(t) be a label in step t?
    public boolean matchesEdge(String label) {
        return edgeLabel.equals("*") || edgeLabel.equals(label);
    }

    // Could the target/intermediate vertex of step t have type y?
    public String targetType(String startType, String startLabel, Map<String, Object> structure) {
        // An explicit targetType wins. Otherwise the type comes from structure, which maps a
        // vertex type to "out"/"in", then to edge label, then to a map whose "label" entry is the
        // target type. Returns null when the edge is not listed.
        if (targetType != null) {
            return targetType;
        } else {
            // When startType equals startLabel, the first type in structure with this edge in this
            // direction supplies the answer.
            if (startType.equals(startLabel)) {
                for (Object t: structure.values()) {
                    Map<String, Map<String, String>> edges = (Map<String, Map<String, String>>) ((Map) t).get(direction());
                    if (edges.containsKey(edgeLabel)) {
                        return edges.get(edgeLabel).get("label");
                    }
                }
                return null;
            }
            // structure must contain startType and a map for this direction.
            Map<String, Map<String, String>> edges = (Map<String, Map<String, String>>) ((Map) structure.get(startType)).get(direction());
            if (edges.containsKey(edgeLabel)) {
                return edges.get(edgeLabel).get("label");
            } else {
                return null;
            }
        }

    }



}
