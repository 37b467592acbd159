/*
 * Holds an immutable graph of vertices keyed by id, with a structure stored as bytes, a version
 * string and a value index over a few properties. New graphs are made by replaying DataChange
 * lists through a private copy-on-write Builder. The Builder keeps mutable WVertex.Builder copies
 * only for vertices the changes touch. It marks deletions with null entries and records every
 * touched id in a modified set. build() then merges those copies with the untouched old vertices
 * and old index entries. In the other direction, asChanges and changesFrom turn a graph, or the
 * difference between two graphs, back into sorted DataChange lists.
 */
package com.calbetia.graph.graph.immutable;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.thrift.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;

/* WGraph
 * An immutable graph model. New versions are built by applying
 * data changes to an existing graph; only accessors are exposed.
 */
public class WGraph {

    /**
     * Accumulates changes against a base graph without copying it. Reads fall through to
     * verticesOld and indexOld, writes go into vertices, index and modified, and build() merges
     * both layers into a new WGraph.
     */
    private static class Builder {

        /**
         * Set by inferStructure(); when true, build() replaces the structure with one inferred
         * from the final vertex set.
         */
        private boolean inferred = false;
        /**
         * Holds only vertices touched by a change. A null value means the vertex was deleted,
         * which differs from an absent key, meaning unchanged and read from verticesOld.
         */
        private Map<String, WVertex.Builder> vertices;
        // property -> value -> vertex ids
        private Map<String, Map<Object, Set<String>>> index;
        /**
         * Holds every id any change touched, deleted ones included. buildIndex drops old index
         * entries for these ids, because their current entries live in index instead.
         */
        private Set<String> modified;
        private String version;
        private Structure structure;

        /**
         * Vertices and index of the base graph; empty for a fresh builder and never written.
         */
        private ImmutableMap<String, WVertex> verticesOld;
        private ImmutableMap<String, ImmutableMap<Object, ImmutableSet<String>>> indexOld;

        /**
         * Starts from an empty graph with an empty structure at version zero, as used by
         * fromChangeList.
         */
        private Builder() {
            this.modified = new HashSet<>();
            this.index = new HashMap<>();
            initializeIndex();
            this.vertices = new HashMap<>();
            this.structure = new Structure(new HashMap<>());
            this.verticesOld = ImmutableMap.of();
            this.indexOld = ImmutableMap.of();
            this.version = Version.zero();
        }

        /**
         * Layers changes on an existing graph. The structure is decoded from the graph's bytes so
         * STRUCTURE_SET can replace it, and version is the starting version that applyChangeSet
         * may later overwrite.
         */
        private Builder(WGraph graph, String version) {
            this.index = new HashMap<>();
            initializeIndex();

            this.modified = new HashSet<>();
            this.vertices = new HashMap<>();

            this.verticesOld = graph.vertices;
            this.indexOld = graph.indices;
            this.version = version;
            this.structure = StructureFunctions.fromBytes(graph.structure);
        }

        /**
         * Creates an empty value map for each of the defaultIndices. updateIndex ignores any
         * property without such an entry, so only these properties are ever indexed.
         */
        private void initializeIndex() {
            defaultIndices.forEach(i -> {
                if (!index.containsKey(i)) {
                    index.put(i, new HashMap<>());
                }
            });
        }

        /**
         * Used for VERTEX_CREATE: ensures the vertex exists, then sets each property through
         * vertexWithProperty so the index follows. An existing vertex keeps any properties not
         * named in props.
         */
        private void withVertex(String id, Map<String, Object> props) {
            withVertex(id);
            props.forEach((k, _v) -> vertexWithProperty(id, k, _v));
        }

        private void updateIndices(String id, Map<String, Object> props) {
            props.forEach((k,v) -> updateIndex(id, k, v));
        }

        /**
         * Adds id under property=value, creating the value's id set on first use; properties
         * outside the default indices are skipped.
         */
        private void updateIndex(String id, String property, Object value) {
            if (this.index.containsKey(property)) {
                if (!this.index.get(property).containsKey(value)) {
                    this.index.get(property).put(value, new HashSet<>());
                }
                this.index.get(property).get(value).add(id);
            }
        }

        private void removeIndex(String id, Map<String, Object> props) {
            props.forEach((p, v) -> {
                removeIndex(id, p, v);
            });
        }

        /**
         * Drops id from the set for property=value and removes the value key once its set is
         * empty.
         */
        private void removeIndex(String id, String property, Object value) {
            if (this.index.containsKey(property)) {
                if (this.index.get(property).containsKey(value)) {
                    Set<String> ids = this.index.get(property).get(value);
                    ids.remove(id);
                    if (ids.size() == 0) {
                        this.index.get(property).remove(value);
                    }
                }
            }
        }

        // Removes a vertex together with its incident edges and index entries,
        // and marks it as deleted.
        private void withoutVertex(String id) {
            // Edges are first gathered as (source, label, target) triples and removed afterwards,
            // because withoutEdge edits the very in/out maps iterated here.
            List<List<String>> triples = new ArrayList<>();
            // With no live builder the edges come from the old vertex; if the vertex is absent
            // there too, no triples are collected.
            if (!this.vertices.containsKey(id) || this.vertices.get(id) == null) {
                if (this.verticesOld.containsKey(id)) {
                    this.verticesOld.get(id).in().data.entrySet().forEach(inEdge -> {
                        inEdge.getValue().forEach(target -> {
                            triples.add(Arrays.asList(target, inEdge.getKey(), id));
                        });
                    });
                    this.verticesOld.get(id).out().data.entrySet().forEach(outEdge -> {
                        outEdge.getValue().forEach(target -> {
                            triples.add(Arrays.asList(id, outEdge.getKey(), target));
                        });
                    });
                }
            } else {
                for (Map.Entry<String, Set<String>> inEdge : this.vertices.get(id).in.entrySet()) {
                    inEdge.getValue().forEach(target -> {
                        triples.add(Arrays.asList(target, inEdge.getKey(), id));
                    });
                }
                for (Map.Entry<String, Set<String>> outEdge : this.vertices.get(id).out.entrySet()) {
                    outEdge.getValue().forEach(target -> {
                        triples.add(Arrays.asList(id, outEdge.getKey(), target));
                    });
                }
            }

            // Removing each edge from both endpoints keeps the neighbours' in/out maps consistent.
            // withoutEdge also loads this vertex into vertices if it was only in verticesOld.
            for (List<String> triple : triples) {
                withoutEdge(triple.get(0), triple.get(1), triple.get(2));
            }
            // Clears this vertex's current property values from the builder index; its old index
            // entries are dropped later because its id is in modified.
            if (this.vertices.containsKey(id) && this.vertices.get(id) != null) {
                removeIndex(id, this.vertices.get(id).props);
            }
            // A null entry, rather than a removed key, stops build() from falling back to the old
            // vertex.
            vertices.put(id, null);
            modified.add(id);
        }

        /**
         * Records the edge on both ends, OUT on the source and IN on the target, creating either
         * vertex if it exists nowhere yet.
         */
        private void withEdge(String source, String label, String target) {
            withVertex(source);
            vertices.get(source).withEdge(Direction.OUT, label, target);
            withVertex(target);
            vertices.get(target).withEdge(Direction.IN, label, source);
        }

        /**
         * On first touch, copies an old vertex into a mutable builder and re-indexes its
         * properties, since buildIndex discards old index entries for modified ids. An existing
         * entry, including a null deletion marker, is left alone.
         */
        private void withVertex(String id) {
            if (!vertices.containsKey(id)) {
                if (verticesOld.containsKey(id)) {
                    vertices.put(id, new WVertex.Builder(verticesOld.get(id)));
                    updateIndices(id, vertices.get(id).props);
                } else {
                    vertices.put(id, new WVertex.Builder(id));
                }
            }
            modified.add(id);
        }

        /**
         * Each end is skipped when marked deleted, so removing an edge to a deleted vertex edits
         * only the surviving side.
         */
        private void withoutEdge(String source, String label, String target) {
            withVertex(source);
            if (vertices.get(source) != null) {
                vertices.get(source).withoutEdge(Direction.OUT, label, target);
            }
            withVertex(target);
            if (vertices.get(target) != null) {
                vertices.get(target).withoutEdge(Direction.IN, label, source);
            }
        }

        /**
         * The previous value's index entry is removed before the new one is added. For example,
         * changing email from a to b moves the id from the a set to the b set. A null value
         * removes the property and leaves no index entry.
         */
        private void vertexWithProperty(String vertex, String property, Object value) {
            withVertex(vertex);
            // A vertex deleted earlier in these changes (null) stays deleted.
            if (vertices.get(vertex) != null) {
                if (vertices.get(vertex).props.containsKey(property)) {
                    removeIndex(vertex, property, vertices.get(vertex).props.get(property));
                }
                vertices.get(vertex).withProperty(property, value);
                if (value != null) {
                    updateIndex(vertex, property, value);
                }
            }
        }

        public void inferStructure() {
            this.inferred = true;
        }

        /**
         * Returns false for change types not handled here; changes applied earlier stay in the
         * builder.
         */
        private boolean applyDataChange(DataChange dc) {
            switch (dc.type) {
                case VERTEX_CREATE:
                    withVertex(dc.vertexId, dc.valueMap());
                    break;
                case VERTEX_DELETE:
                    withoutVertex(dc.vertexId);
                    break;
                case EDGE_CREATE:
                    withEdge(dc.vertexId, dc.edgeLabel, dc.edgeTargetID);
                    break;
                case EDGE_DELETE:
                    withoutEdge(dc.vertexId, dc.edgeLabel, dc.edgeTargetID);
                    break;
                case PROPERTY_SET:
                    vertexWithProperty(dc.vertexId, dc.propertyName, dc.value);
                    break;
                case STRUCTURE_SET:
                    this.structure = dc.structure();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Stops at the first unsupported change; only when every change succeeds does the version
         * advance to the change set's created version.
         */
        public boolean applyChangeSet(ChangeSet cs) {
            for (DataChange change : cs.changes) {
                if (!applyDataChange(change)) {
                    return false;
                }
            }
            this.version = cs.createdVersion();
            return true;
        }

        /**
         * Merges the two index layers per default property. For each value seen in either layer,
         * ids come from the new index plus old ids not in modified. Example: old email=x → {A, B},
         * with A modified and now email=y, gives x → {B} and y → {A}. Values left with no ids are
         * omitted.
         */
        private ImmutableMap<String, ImmutableMap<Object, ImmutableSet<String>>> buildIndex() {
            ImmutableMap.Builder<String, ImmutableMap<Object, ImmutableSet<String>>> indexBuilder = ImmutableMap.builder();
            defaultIndices.forEach(property -> {
                Set<Object> values = new HashSet<>();
                values.addAll(indexOld.getOrDefault(property, ImmutableMap.of()).keySet());
                values.addAll(index.getOrDefault(property, ImmutableMap.of()).keySet());
                ImmutableMap.Builder<Object, ImmutableSet<String>> ipropertyIndex = ImmutableMap.builder();

                values.forEach(val -> {
                    Set<String> iset = new HashSet<>();
                    iset.addAll(index.get(property).getOrDefault(val, ImmutableSet.of()));
                    iset.addAll(indexOld.getOrDefault(property, ImmutableMap.of()).getOrDefault(val, ImmutableSet.of()).stream()
                            .filter(id -> !modified.contains(id))
                            .collect(Collectors.toSet()));

                    if (iset.size() != 0) {
                        ipropertyIndex.put(val, ImmutableSet.copyOf(iset));
                    }
                });

                indexBuilder.put(property, ipropertyIndex.build());
            });

            return indexBuilder.build();
        }

        /**
         * Live builders are frozen and null markers drop deleted vertices. Old vertices are
         * carried over only when no entry, live or null, exists for them. Structure inference runs
         * over this merged map.
         */
        public WGraph build() {
            ImmutableMap.Builder<String, WVertex> vertBuilder = ImmutableMap.builder();
            vertices.forEach((k,vb) -> { if (vb != null) vertBuilder.put(k, vb.build()); });
            verticesOld.forEach((k,v) -> { if (!vertices.containsKey(k)) vertBuilder.put(k, v); });
            ImmutableMap<String, WVertex> v = vertBuilder.build();
            if (inferred) { this.structure = StructureFunctions.inferFrom(v); }
            return new WGraph(v, this.structure, buildIndex(), version);
        }
    }

    /**
     * Empty graph at version zero with the base structure.
     */
    public static WGraph newGraph() {
        return new WGraph(ImmutableMap.of(), StructureFunctions.base(), ImmutableMap.of(), Version.zero());
    }
    /**
     * Empty graph at version zero with the given structure.
     */
    public static WGraph newGraph(Structure s) {
        return new WGraph(ImmutableMap.of(), s, ImmutableMap.of(), Version.zero());
    }

    /**
     * The only properties indexed by the Builder and buildIndex.
     */
    private static List<String> defaultIndices = Arrays.asList(new String[]{"@type", "@uid", "email"});

    public static WGraph fromChangeList(List<DataChange> cs) {
        return fromChangeList(cs, false);
    }

    /**
     * Replays changes onto an empty graph. Each applyDataChange result is ignored, so unsupported
     * changes are skipped rather than aborting.
     */
    public static WGraph fromChangeList(List<DataChange> cs, boolean inferStructure) {
        Builder builder = new Builder();
        cs.forEach(builder::applyDataChange);

        if (inferStructure) { builder.inferStructure(); }

        return builder.build();
    }

    private final ImmutableMap<String, WVertex> vertices;
    /**
     * Kept as bytes: structure() decodes a Structure from them on each call, and changesFrom
     * compares the raw bytes.
     */
    private final byte[] structure;

    public final String version;

    /**
     * Maps property → value → vertex ids for the default indices, as produced by
     * Builder.buildIndex.
     */
    public final ImmutableMap<String, ImmutableMap<Object, ImmutableSet<String>>> indices;

    /**
     * Copies the vertex map and encodes the structure to bytes. indices is stored as passed, so
     * callers must keep it consistent with the vertices.
     */
    public WGraph(Map<String, WVertex> vertices, Structure structure, ImmutableMap<String, ImmutableMap<Object, ImmutableSet<String>>> indices, String version) {
        this.vertices = ImmutableMap.copyOf(vertices);
        this.structure = StructureFunctions.toBytes(structure);
        this.version = version;
        this.indices = indices;
    }

    protected WGraph() {
        this.version = Version.zero();
        this.vertices = ImmutableMap.of();
        this.structure = StructureFunctions.toBytes(null);
        this.indices = ImmutableMap.of();
    }

    /**
     * Applies a ChangeSet starting from its graphVersion. If any change is unsupported, the whole
     * set is discarded and this graph is returned unchanged.
     */
    public WGraph withChanges(ChangeSet changeset) {
        Builder builder = new Builder(this, changeset.graphVersion);
        if (builder.applyChangeSet(changeset)) {
            return builder.build();
        } else {
            return this;
        }
    }

    public WGraph withChanges(List<DataChange> changes) {
        return withChanges(changes, false);
    }

    /**
     * Unlike the ChangeSet form, unsupported changes are skipped one by one and the version stays
     * this graph's version.
     */
    public WGraph withChanges(List<DataChange> changes, boolean inferStructure) {
        Builder builder = new Builder(this, version);
        changes.forEach(c -> builder.applyDataChange(c));

        if (inferStructure) { builder.inferStructure(); }

        return builder.build();
    }

    /**
     * Applies one change at the current version; an unsupported change yields a new graph with the
     * same content.
     */
    public WGraph withChange(DataChange change) {
        Builder builder = new Builder(this, version);
        builder.applyDataChange(change);
        return builder.build();
    }

    public String toString() {
        List<String> s = new ArrayList<>();
        s.add(String.format("WGraph (%dV, %dE):", vertices.keySet().size(), countEdges()));
        vertices.values().forEach(v -> s.add(v.toString()));
        return String.join("\n", s);
    }

    /**
     * Counts only outgoing sets, since every edge is stored both as an OUT entry on its source and
     * as an IN entry on its target. One edge A -x-> B adds 1.
     */
    public Long countEdges() {
        Long edges = 0L;
        for (WVertex v : vertices.values()) {
            for (Set s : v.out().data().values()) {
                edges += s.size();
            }
        }
        return edges;
    }

    /**
     * The version string is parsed for the time and last correlation id; the changes are the
     * graph's full creation list.
     */
    public ChangeSet asChangeSet() {
        return new ChangeSet(asChanges(), Long.valueOf(Version.parse(version).time),
                Version.parse(version).lastCorrelationID(), "-1", "", null, version);
    }

    /**
     * The structure set goes in first, then each vertex's creation and edge changes;
     * ChangeSet.sort decides the final order.
     */
    public List<DataChange> asChanges() {
        List<DataChange> changes = new ArrayList<>();
        changes.add(DataChange.structureSet(structure));
        vertices.values().forEach(v -> changes.addAll(v.asChanges()));
        ChangeSet.sort(changes);
        return changes;
    }

    public Map<String, WVertex> vertices() {
        return vertices;
    }

    public Structure structure() {
        return StructureFunctions.fromBytes(structure);
    }

    public List<DataChange> changesFrom(WGraph other, boolean delete) throws Exception {
        List<DataChange> dcs = new ArrayList<>();

        Set<String> inThis = new HashSet<>();
        inThis.addAll(this.vertices.keySet());

        for (WVertex wv : other.vertices.values()) {
            if (wv.properties().containsKey("@system")) continue;
            if (this.vertices.containsKey(wv.id())) {
                inThis.remove(wv.id());
                dcs.addAll(this.vertices.get(wv.id()).changesFrom(wv, delete));
            } else {
                if (delete) {
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("@type", wv.type());
                    dcs.add(DataChange.vertexDelete(wv.id()).withParameters(parameters));
                }
            }
        }

        // Ids left here were not matched by a non-@system vertex of other, so each is emitted as a
        // full creation.
        inThis.forEach(id -> dcs.addAll(this.vertices.get(id).asChanges()));

        if (!Arrays.equals(other.structure, this.structure)) {
            dcs.add(DataChange.structureSet(this.structure));
        }

        ChangeSet.sort(dcs);

        return dcs;
    }

    /**
     * A property id checks the vertex's property keys, an edge id checks its outgoing edges, and a
     * bare vertex id checks only that the vertex exists.
     */
    public boolean contains(ElementID e) {
        WVertex wv = this.vertices.get(e.vertexID);
        if (wv == null) { return false; }
        if (e.propertyName != null) {
            return wv.properties().containsKey(e.propertyName);
        } else if (e.edgeLabel != null) {
            return wv.out().contains(e.edgeLabel, e.edgeTargetID);
        } else {
            return true;
        }
    }
}
