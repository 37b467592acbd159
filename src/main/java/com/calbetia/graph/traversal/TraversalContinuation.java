package com.calbetia.graph.traversal;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructuredQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.javatuples.Pair;

/**
 * A chain of traversal Steps which collectively represent A->B->C relationships.
 * Supports querying and extracting paths from this chain
 **/
// TODO this is really a tree, not a linear continuation!
public class TraversalContinuation {
    /**
     * Step name this continuation starts from; steps whose source equals it form the first
     * branches.
     */
    public String startAt;
    public Map<String, Step> steps;

    public TraversalContinuation(String startAt, Map<String, Step> steps) {
        this.startAt = startAt;
        // A null map becomes an empty mutable map so addStep works. A given map is kept as is, and
        // stepFrom shares this same map with the continuations it builds.
        this.steps = (steps == null ? new HashMap<>() : steps);
    }

    /**
     * Build a full TraversalContinuation
     */
    public TraversalContinuation(StructuredQuery sq) {
        this(sq.sourceName, sq.steps.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Step.fromTraversalStep(e.getKey(), e.getValue()))));
    }

    /**
     * Add a step.
     **/
    public void addStep(Step step) {
        // A step with an existing name replaces the earlier one.
        steps.put(step.name, step);
    }

    /**
     * Get Steps which derive from the given source
     **/
    protected List<Map.Entry<String, Step>> follows(String source) {
        return steps.entrySet().stream()
                .filter(e -> e.getValue().source.equals(source))
                .collect(Collectors.toList());
    }

    /**
     * Get a copy of this TraversalContinuation with a new start point
     * @param start place to start
     * @return a new instance
     */
    public TraversalContinuation withStart(String start) {
        // Only steps sourced at the old startAt are re-pointed to the new start; all other Step
        // instances are reused unchanged.
        TraversalContinuation t = new TraversalContinuation(start, new HashMap<>());
        steps.values().stream().forEach(s -> {
            if (s.source.equals(startAt))
                t.addStep(s.withSource(start));
            else
                t.addStep(s);
        });
        return t;
    }

    /**
     * Get the set of step names which don't lead to any more steps
     **/
    public Set<String> endsAt() {
        // A step is an end if no step names it as source; empty steps give an empty set.
        return steps.keySet().stream()
                .filter(sn -> steps.values().stream().noneMatch(s -> s.source.equals(sn)))
                .collect(Collectors.toSet());
    }

    /**
     * Get and iterator which follows this continuation from the startAt source
     */
    public java.util.Iterator<Path> after(java.util.Iterator<Path> sources) {
        return after(startAt, sources);
    }

    /**
     * Get an iterator over all matching paths which retrieve the destinations of the given source iterator,
     * following the TraversalContinuation from the given step
     *
     * @param sources iterator over destinations of fromStep
     * @param fromStep name of the step at which to start following instructions
     * @return An iterator over successful Paths which follow this continuation chain from the given fromStep
     */
    public java.util.Iterator<Path> after(String fromStep, java.util.Iterator<Path> sources) {
        // A leaf step has no branches, so its paths pass through unchanged.
        List<Branch> next = branches(fromStep);
        if (next.size() == 0) return sources;

        return new BranchIterator(sources, next);
    }

    /**
     * Given a traversal step, get a BranchFunction that follows directions and
     * returns an iterator over matching destinations, or an empty collection if none found
     **/
    protected Branch stepFrom(Map.Entry<String, Step> step) {
        // Each branch runs its own step, then recurses with a continuation rooted at that step
        // over the shared map, but only when some step follows it.
        return new Branch(source -> {
            String stepName = step.getKey();
            java.util.Iterator<Path> next = step.getValue().from(source);

            if (!follows(stepName).isEmpty()) {
                TraversalContinuation continuation = new TraversalContinuation(stepName, steps);
                next = continuation.after(next);
            }
            return next;
        }, step.getValue().optional);
    }

    /**
     * Get all branches which follow from the start of this continuation
     */
    public List<Branch> branches() {
        return branches(startAt);
    }

    /**
     * Get all branches which follow this chain from the given stepName
     */
    public List<Branch> branches(String fromStep) {
        return steps.entrySet().stream()
                .filter(e -> e.getValue().source.equals(fromStep))
                .map(this::stepFrom)
                .collect(Collectors.toList());
    }

    /**
     * Get a set of all edge structures in this Continuation
     **/
    public Set<Triple> edgeStructure() {
        // Triples are oriented by edge direction: outgoing gives (source, label, step), incoming
        // gives (step, label, source).
        Set<Triple> edges = new HashSet<>();
        for (Map.Entry<String, Step> e : this.steps.entrySet()) {
            Step s = e.getValue();
            if (s.outgoing) {
                edges.add(new Triple(s.source, s.edgeLabel, e.getKey()));
            } else {
                edges.add(new Triple(e.getKey(), s.edgeLabel, s.source));
            }
        }
        return edges;
    }

    /**
     * Determine whether an edge operation could possibly affect this chain
     **/
    public boolean edgeUpdate(String source, String edgelabel, String target, Map<String, Object> structure) {
        // Breadth-first walk from startAt, carrying the vertex type derived for each step name.
        List<String> labels = new LinkedList<>(Arrays.asList(startAt));
        Map<String, String> labelToType = new HashMap<>();
        while (labels.size() != 0) {
            String label = labels.get(0);
            labels.remove(0);
            // The root label has no derived type and uses startAt itself.
            String sourceType = labelToType.getOrDefault(label, startAt);
            for (Map.Entry<String, Step> step : steps.entrySet()) {
                // Only the steps leaving this label.
                if (!step.getValue().source.equals(label))
                    continue;
                String targetType = step.getValue().targetType(sourceType, startAt, structure);
                // A null target type prunes this step and everything below it.
                if (targetType == null)
                    continue;
                // While the source type is still the start, any edge source matches.
                if ((source.equals(sourceType) || sourceType.equals(startAt)) && step.getValue().matchesEdge(edgelabel) && target.equals(targetType)) {
                    return true;
                }
                labelToType.put(step.getKey(), targetType);
                labels.add(step.getKey());
            }
        }
        return false;
    }

    /**
     * Determine whether a vertex operation could possibly affect this chain
     **/
    public boolean vertexUpdate(Object id, String type, Map<String, Object> structure) {
        // Breadth-first walk down the step tree from startAt; true as soon as a reachable step
        // derives the given type.
        List<String> labels = new LinkedList<>(Arrays.asList(startAt));
        Map<String, String> labelToType = new HashMap<>();

        while (labels.size() != 0) {
            String label = labels.get(0);
            labels.remove(0);
            String sourceType = labelToType.getOrDefault(label, startAt);
            for (Map.Entry<String, Step> step : steps.entrySet()) {
                if (step.getValue().source.equals(label)) {
                    String targetType = step.getValue().targetType(sourceType, startAt, structure);
                    if (targetType == null)
                        continue;
                    if (targetType.equals(type)) {
                        return true;
                    }
                    labelToType.put(step.getKey(), targetType);
                    labels.add(step.getKey());
                }
            }
        }
        return false;
    }

    /**
     * Invert this chain to build a reverse path, and follow from affected vertex to the toplevel
     **/
    public java.util.Iterator<Path> inversePath(Vertex v, String stepName) {
        // Builds reverse steps from stepName back toward startAt, each flipped in direction and
        // marked non-optional.
        TraversalContinuation inverse = new TraversalContinuation(stepName, null);

        String firstStep = stepName;

        // Stops at startAt or at a name with no step.
        while (steps.containsKey(stepName) && !stepName.equals(startAt)) {
            Step s = steps.get(stepName);
            String tt = null;
            List<com.calbetia.graph.thrift.Filter> conditions = null;

            // Type and conditions come from the step being moved into. When that is startAt they
            // stay null. Example: start->a->b from "b" flips b into a with a's type, then a into
            // start with nulls.
            if (steps.containsKey(s.source) && !s.source.equals(startAt)) {
                Step source = steps.get(s.source);
                tt = source.targetType;
                conditions = source.conditions;
            }

            Step flipped = new Step(s.source, stepName, !s.outgoing, s.edgeLabel, tt, conditions, false);
            inverse.addStep(flipped);
            stepName = s.source;
        }

        // stepName is startAt or unknown, so there is nothing to follow.
        if (inverse.steps.isEmpty()) return new EmptyIterator<>();

        Path start = Path.with(firstStep, v);
        return inverse.after(firstStep, new SingleIterator(start));
    }

    public Set<String> typesOf(String stepName, Structure structure, Set<String> startTypes) {
        Set<String> tt = new HashSet<>();

        if (!steps.containsKey(stepName)) return tt; // trivially no

        // Walk up to startAt
        List<Pair<String, Boolean>> edges = new ArrayList<>();
        Step s = steps.get(stepName);
        edges.add(Pair.with(s.edgeLabel, s.outgoing));
        while (!s.source.equals(startAt) && steps.containsKey(s.source)) {
            s = steps.get(s.source);
            edges.add(0, Pair.with(s.edgeLabel, s.outgoing));
        }

        // The chain ended at a missing step before reaching startAt.
        if (!s.source.equals(startAt)) {
            ActorSystemContainer.logWarning("Traversal typesOf", "step does not derive from start");
            return tt;
        }

        Set<String> downstream = tt;
        for (Pair<String, Boolean> step : edges) {
            downstream = new HashSet<>();
            tt = StructureFunctions.typesReached(
                structure, startTypes, step.getValue0(), step.getValue1()
            );
            // The first hop that reaches no types ends the walk with an empty set.
            if (tt.isEmpty()) return tt; // if empty, bail
            downstream.addAll(tt);
            // the next hop starts from the types this one reached
            startTypes = downstream;
        }

        return downstream;
    }
}
