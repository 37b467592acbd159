/*
 * Defines a named, reusable sub-traversal (its branches) that can stand in for an edge label in
 * other traversals. useIn swaps each step using that label for a LinkageStep. When run, a
 * LinkageStep executes the branches from the current path and folds each branch endpoint back into
 * a single binding under the step's name.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalSource;
import com.calbetia.graph.thrift.TraversalStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Linkage {
    public String name;
    public TraversalContinuation branches;

    // general thrift usages

    public static StructuredQuery simpleAlternatives(Collection<String> edges, String targetType, boolean reversed) {
        // Builds one step per distinct edge label, keyed by the label itself, so duplicate labels
        // collapse into one step. Every step refers to "start", which is also the query's source
        // name, so the alternatives all branch from the same point.
        Map<String,TraversalStep> steps = new HashMap<>();
        for (String edge: edges) {
            steps.put(edge, new TraversalStep(edge, reversed, "start", targetType, new ArrayList<>(), true));
        }
        return new StructuredQuery("start", TraversalSource.chain(new ArrayList<>()), steps, new ArrayList<>());
    }


    // public

    public Linkage(String name) {
        // Starts with no steps, so branches are added later through addBranch.
        this.name = name;
        this.branches = new TraversalContinuation(name, new HashMap<>());
    }

    public static Linkage fromStructuredQuery(String name, StructuredQuery sq) {
        Linkage l = new Linkage(name);
        l.branches =  new TraversalContinuation(sq);
        return l;
    }

    /**
     * The continuation is rebased so that it starts at this linkage's name before its steps are
     * merged in. A step whose name already exists is overwritten.
     */
    public void addBranch(TraversalContinuation continuation) {
        this.branches.steps.putAll(continuation.withStart(this.name).steps);
    }

    /**
     * Replacing the value for a key that already exists does not change the key set, so the loop
     * can keep iterating while it writes.
     */
    public void useIn(TraversalContinuation continuation) {
        for (String stepName: continuation.steps.keySet()) {
            Step s = continuation.steps.get(stepName);
            if (s.edgeLabel.equals(this.name)) {
                // Each replacement gets its own copy of the branches, rebased to start at the
                // source of the step being replaced.
                continuation.steps.put(stepName, new LinkageStep(name, s, this.branches.withStart(s.source)));
            }
        }
    }


    class LinkageStep extends Step {
        TraversalContinuation t;
        Set<String> endpoints;
        String label;

        LinkageStep(String label, Step s, TraversalContinuation t) {
            super(s.name, s.source, s.outgoing, s.edgeLabel, s.targetType, s.conditions, s.optional);
            this.label = label;
            this.t = t;
            // Endpoints are computed here. withSource() rebases t to the new source.
            this.endpoints = t.endsAt();
        }

        @Override
        public Step withSource(String src) {
            return new LinkageStep(this.label, super.withSource(src), this.t.withStart(src));
        }

        @Override
        public Iterator<Path> from(Path path) {
            // Runs the branches on this single path, then expands every resulting path into one
            // path per endpoint.
            return new FlatMapIterator<Path,Path>(t.after(new SingleIterator<Path>(path)), this::fuseEnds);
        }

        Iterator<Path> fuseEnds(Path p) {
            // Bindings that are not endpoints are copied over unchanged. The endpoint bindings are
            // dropped and replaced by the single binding that pathAt adds.
            Set<String> otherKeys = p.stepNames().stream().filter(n -> !this.endpoints.contains(n)).collect(Collectors.toSet());
            return new MappingIterator<String,Path>(endpoints.iterator(), s -> pathAt(p, otherKeys, s));
        }

        Path pathAt(Path p, Set<String> otherKeys, String bindKey) {
            // An endpoint the branch never reached gives null, which MappingIterator skips. For
            // example, with endpoints {a, b} and only a bound, the result is a single path.
            if (!p.has(bindKey)) {
                return null;
            }
            Path np = new Path();
            otherKeys.forEach(k -> np.put(k, p.getV(k), p.getE(k)));
            // The unqualified name here is this step's inherited name, so the endpoint's vertex
            // and edge are rebound under it.
            np.put(name, p.getV(bindKey), p.getE(bindKey));
            if (!this.filter().ok(np)) {
                return null;
            }
            return np;
        }

        @Override
        public boolean matchesEdge(String label) {
            // Only steps that leave the branch start are checked, so the linkage counts as
            // matching an edge only if one of its first hops does.
            return this.t.steps.values().stream().filter(s -> s.source.equals(this.t.startAt)).filter(s -> s.matchesEdge(label)).findFirst().isPresent();
        }

        public StructuredQuery definition() {
            return null;
        }
    }
}
