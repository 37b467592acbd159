/*
 * Pairs a StartingSet with a TraversalContinuation of named Steps and runs them over a TinkerPop
 * Graph, and converts to and from a thrift StructuredQuery, carrying linkage definitions in its
 * definitions map. init must run before iterating or computing graph-based types, as it sets the
 * graph and uid and initializes the start set. iterator and stream produce full paths from the
 * start; waypoint, matchesAt and matchesEdgeEndingAt test whether a vertex or edge lies on a match
 * by walking back to the start and then forward.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalSource;
import com.calbetia.graph.thrift.TraversalStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 *  This is analogous to a query in the Query monad... but it can also be
 *  a source of information about the query, not just implementing it.
 */
public class Traversal {
    public StartingSet start;
    public TraversalContinuation continuation;
    /**
     * graph and uid stay null until init is called.
     */
    protected Graph graph;
    protected String uid;

    public Traversal(StartingSet start, TraversalContinuation continuation) {
        this.start = start;
        this.continuation = continuation;
    }

    // This is quasi-public: it can throw
    public static Traversal fromStructuredQuery(StructuredQuery sq) throws IllegalArgumentException {
        StartingSet start;
        if (sq.source.isSetIds()) {
            // Repeated ids collapse into one because they are gathered into a set.
            start = new IDList(sq.sourceName, sq.source.getIds().stream().collect(Collectors.toSet()));
        } else if (sq.source.isSetMe()) {
            start = new CurrentUser(sq.sourceName);
        } else if (sq.source.isSetType()) {
            start = VerticesWith.type(sq.sourceName, sq.source.getType());
        } else {
            // Only ids, "me" and type sources are understood; anything else is rejected here.
            throw new IllegalArgumentException("Can't initialize a new report from source: " + sq.source.toString());
        }
        if (sq.isSetSourceStep())
            start.filters.addAll(sq.sourceStep.filters);
        Traversal t = new Traversal(start, new TraversalContinuation(sq));
        if (sq.isSetDefinitions())
            sq.definitions.forEach((k, v) -> Linkage.fromStructuredQuery(k, v).useIn(t.continuation));
        return t;
    }

    public Traversal(TraversalContinuation continuation) {
        // start is left unset and must be assigned before any method that reads it.
        this.continuation = continuation;
    }


    // This is quasi-public: it can throw
    // 'Invert'
    public StructuredQuery structuredQuery() throws IllegalArgumentException {
        Map<String, TraversalStep> tsteps = new HashMap<>();
        Map<String, StructuredQuery> definitions = new HashMap<>();
        continuation.steps.forEach((k, s) -> {
            tsteps.put(k, s.toThrift());
            if (s instanceof Linkage.LinkageStep) {
                // Linkage steps put their definition back under their edge label, the reverse of
                // what fromStructuredQuery reads.
                definitions.put(s.edgeLabel, ((Linkage.LinkageStep) s).definition());
            }
        });
        TraversalSource ts;
        if (start instanceof CurrentUser) {
            ts = TraversalSource.me(true);
        } else if (start instanceof VerticesWith) {
            ts = TraversalSource.type(start.vertexType());
        } else if (start instanceof IDList) {
            ts = TraversalSource.ids(((IDList) start).ids.stream().collect(Collectors.toList()));
        } else {
            // Starting sets of other kinds have no thrift source form.
            throw new IllegalArgumentException("unknown source: " + start.getClass().getCanonicalName());
        }
        StructuredQuery sq = new StructuredQuery(
                start.label,
                ts,
                tsteps,
                new ArrayList<>()
        );
        // The source step only carries the start type and filters; its edge fields are empty.
        sq.sourceStep = new TraversalStep(
                "", // edgeLabel
                false, // reversed
                "", // sourceStep
                start.vertexType(),
                start.filters,
                false // isOptional; meaningless on first step
        );
        // definitions stays unset when there are none, matching the isSetDefinitions check on the
        // way in.
        if (!definitions.isEmpty()) sq.definitions = definitions;
        return sq;
    }

    // Setup is done at a vertex layer: path setup is done in paths
    public void init(Graph graph, String uid) {
        this.uid = uid;
        this.graph = graph;
        this.start.init(graph, uid);
    }

    // Access to Paths
    public Iterator<Path> iterator() {
        // Start paths are fed through the continuation, which applies the steps to each.
        return continuation.after(start.start());
    }

    public Stream<Path> stream() {
        // Sequential and ordered; the size is unknown because paths are produced lazily.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
            iterator(), Spliterator.ORDERED), false);
    }



    // Unlike Triples in the graph, the edge label in [[Triple]]s here
    // may be a linkage
    public Set<Triple> edgeStructure() {
        return continuation.edgeStructure();
    }

    /**
     * Maps the start label and each step name to the vertex types they may hold; an empty set
     * means unknown.
     */
    public Map<String, Set<String>> typeStructure() {
        Map<String, Set<String>> ts = new HashMap<>();
        // The start's declared type is used unless it is "*"; then an IDList with a graph looks up
        // each vertex's type, and any other start stays unknown.
        if (!start.vertexType().equals("*")) {
            ts.put(start.label, Collections.singleton(start.vertexType()));
        } else {
            // look the start types up in the graph
            if (start instanceof IDList && graph != null) {
                Set<String> types = ((IDList) start).ids.stream().map(id ->
                        (GraphFunctions.typeOf(GraphFunctions.getByGUID(graph, id)))).collect(Collectors.toSet());
                ts.put(start.label, types);
            } else {
                ts.put(start.label, new HashSet<>());
            }
        }
        Iterator<String> ti = continuation.steps.keySet().iterator();
        while (ti.hasNext()) {
            String stepName = ti.next();
            Step s = continuation.steps.get(stepName);
            // A declared target type wins, even "*", which is stored as the one-element set {"*"}.
            if (s.targetType != null) {
                ts.put(stepName, new HashSet<>(Arrays.asList(s.targetType)));
            } else {
                // Undeclared types are inferred from the graph's structure only when the start
                // types are known and a graph is set.
                if (!ts.get(start.label).isEmpty() && graph != null) {
                    ts.put(stepName, continuation.typesOf(stepName, GraphFunctions.getStructure(graph), ts.get(start.label)));
                } else {
                    ts.put(stepName, new HashSet<>());
                }
            }
        }
        return ts;
    }

    public boolean canStartAt(Vertex v) {
        return start.canStartAt(v);
    }

    /**
     * Returns complete paths from the start that pass through v at stepName. At the start label, v
     * itself must satisfy the start set; otherwise paths are walked back from v, kept only if
     * their start vertex qualifies, then continued forward from stepName.
     */
    public Iterator<Path> waypoint(Vertex v, String stepName) {
        if (stepName.equals(start.label)) {
            if (canStartAt(v)) {
                return continuation.after(start.label, new SingleIterator<>(Path.with(start.label, v)));
            } else {
                return new EmptyIterator<>();
            }
        } else {
            Iterator<Path> pathsToStart = new FilterIterator<Path>(continuation.inversePath(v, stepName),
                    p -> canStartAt(p.getV(start.label)));
            return continuation.after(stepName, pathsToStart);
        }
    }

    // Does the query match at the vertex input?
    public boolean matchesAt(Vertex v, String step) {
        // Iteration is lazy, so this stops after finding the first match.
        return waypoint(v, step).hasNext();
    }

    // Does the query match at the edge input?
    public boolean matchesEdgeEndingAt(Vertex source, String label, Vertex target, String step) {
        // An unknown step name never matches.
        if (!continuation.steps.containsKey(step)) {
            return false;
        } else {
            Step s = continuation.steps.get(step);
            if (!s.matchesEdge(label)) return false;
            // For an incoming step the step's own vertex is the edge's out-vertex, so the ends are
            // swapped: edge A to B under an incoming step checks A at the step and B at its
            // source.
            if (!s.outgoing) {
                Vertex temp = target;
                target = source;
                source = temp;
            }
            // Each end is checked on its own; nothing requires both checks to come from the same
            // path.
            if (!matchesAt(target, step)) return false;
            return matchesAt(source, s.source);
        }
    }

}
