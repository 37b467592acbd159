/*
 * Represents one vertex as an id, an immutable property map and two Edges collections, incoming
 * and outgoing, with a mutable Builder for making changed copies. WGraph's builder turns a vertex
 * into a Builder, edits properties and edges, and calls build() to freeze it again. A vertex can
 * also render itself as DataChange lists, either as full creation changes or as the difference
 * from another vertex.
 */
package com.calbetia.graph.graph.immutable;

import com.google.common.collect.ImmutableMap;
import com.calbetia.graph.messages.DataChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;

/* WVertex
 * WVertex is the vertex representation of a graph
 */
public class WVertex {

    private Map<String, Object> properties;
    private final Edges out;
    private final Edges in;
    private final String id;

    /**
     * A fresh vertex gets a random UUID id and no properties or edges.
     */
    public WVertex() {
        this.properties = ImmutableMap.of();
        this.id = UUID.randomUUID().toString();
        this.out = new Edges(id, Direction.OUT, ImmutableMap.of());
        this.in = new Edges(id, Direction.IN, ImmutableMap.of());
    }

    public WVertex(String id, Map<String, Object> props, Edges in, Edges out) {
        this.id = id;
        this.properties = ImmutableMap.copyOf(props);
        this.in = in;
        this.out = out;
    }

    public Edges in() { return this.in; }
    public Edges out() { return this.out; }

    public String id() {
        return id;
    }

    public String type() {
        if (properties.containsKey("@type")) {
            return properties.get("@type").toString();
        } else {
            return "@untyped";
        }
    }

    /**
     * Mutable mirror of a WVertex, with edges held as label → set of neighbour ids.
     */
    public static class Builder {
        public Map<String, Object> props;
        public Map<String, Set<String>> out;
        public Map<String, Set<String>> in;
        public final String id;

        public Builder(String id) {
            this.props = new HashMap<>();
            this.id = id;
            this.in = new HashMap<>();
            this.out = new HashMap<>();
        }

        /**
         * Each edge set is copied per label, so edits to the builder do not reach the source
         * vertex's Edges.
         */
        public Builder(WVertex wv) {
            this(wv.id);
            this.props.putAll(wv.properties);
            wv.in.data.forEach((k,s) -> {
                this.in.put(k, new HashSet<>());
                this.in.get(k).addAll(s);
            });
            wv.out.data.forEach((k,s) -> {
                this.out.put(k, new HashSet<>());
                this.out.get(k).addAll(s);
            });
        }

        public Builder withProperty(String key, Object value) {
            if (value == null) { props.remove(key); }
            else if (key.equals("@id")) ;
            else { props.put(key, value); }
            return this;
        }

        public Builder withProperties(Map<String, Object> properties) {
            properties.forEach(this::withProperty);
            return this;
        }

        public String type() {
            if (props.containsKey("@type")) {
                return props.get("@type").toString();
            } else {
                return "@untyped";
            }
        }

        private void addEdge(Map<String, Set<String>> edges, String label, String target) {
            if (!edges.containsKey(label)) { edges.put(label, new HashSet<>()); }
            edges.get(label).add(target);
        }

        /**
         * Removes the label once its last target is gone, so no label maps to an empty set; a
         * missing label or target is a no-op.
         */
        private void rmEdge(Map<String, Set<String>> edges, String label, String target) {
            if (edges.containsKey(label)) {
                if (edges.get(label).contains(target)) {
                    edges.get(label).remove(target);
                    if (edges.get(label).isEmpty()) { edges.remove((label)); }
                }
            }
        }

        /**
         * BOTH adds the target to both the out and the in map.
         */
        public Builder withEdge(Direction dir, String edge, String target) {
            switch (dir) {
                case OUT:
                    addEdge(out, edge, target);
                    break;
                case IN:
                    addEdge(in, edge, target);
                    break;
                case BOTH:
                    addEdge(out, edge, target);
                    addEdge(in, edge, target);
                    break;
                default:
                    break;
            }
            return this;
        }

        public Builder withoutEdge(Direction dir, String edge, String target) {
            switch (dir) {
                case OUT:
                    rmEdge(out, edge, target);
                    break;
                case IN:
                    rmEdge(in, edge, target);
                    break;
                case BOTH:
                    rmEdge(out, edge, target);
                    rmEdge(in, edge, target);
                    break;
                default:
                    break;
            }
            return this;
        }

        public String id() {
            return this.id;
        }

        /**
         * Freezes the properties and both edge maps into immutable forms.
         */
        public WVertex build() {
            Edges i = new Edges(this.id, Direction.IN, Edges.immutableData(this.in));
            Edges o = new Edges(this.id, Direction.OUT, Edges.immutableData(this.out));
            return new WVertex(this.id, ImmutableMap.copyOf(props), i, o);
        }
    }

    public Builder builder() {
        return new Builder(this);
    }

    public List<DataChange> asChanges() {
        List<DataChange> dcs = new ArrayList<>();
        if (this.properties.containsKey("@system") && this.properties.get("@system").equals("options")) {
            return dcs;
        }
        dcs.add(DataChange.vertexCreate(id(), propsWithoutId()).withParameters(vertexParameters()));
        out.asChanges().forEach(c -> dcs.add(c.withParameters(vertexParameters())));
        return dcs;
    }

    private Map<String, Object> vertexParameters() {
        Map<String, Object> params = new HashMap<>();
        params.put("@type", type());
        return params;
    }

    private Map<String, Object> propsWithoutId() {
        return properties().entrySet().stream()
                .filter(e -> !e.getKey().equals("@id"))
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
    }

    public Map<String, Object> properties() {
        return properties;
    }

    /**
     * Lists the changes that turn other into this vertex. With different ids it is a full
     * replacement: an optional delete of other, then this vertex's creation. With the same id,
     * properties whose values differ or that exist only in this are set to this vertex's value.
     * Properties only in other are set to null, and outgoing edges are diffed through
     * Edges.changesFrom.
     */
    public List<DataChange> changesFrom(WVertex other, boolean delete) {
        List<DataChange> dcs = new ArrayList<>();
        if (!other.id().equals(this.id())) {
            if (delete) {
                dcs.add(DataChange.vertexDelete(other.id()).withParameters(vertexParameters()));
            }
            dcs.addAll(this.asChanges());
            return dcs;
        }

        Set<String> inThis = new HashSet<>();
        inThis.addAll(this.properties.keySet());
        for (String key : other.properties().keySet()) {
            if (this.properties.containsKey(key)) {
                inThis.remove(key);
                if (!this.properties.get(key).equals(other.properties.get(key))) {
                    dcs.add(DataChange.propertySet(this.id(), key, this.properties.get(key)).withParameters(vertexParameters()));
                }
            } else {
                dcs.add(DataChange.propertySet(this.id(), key, null).withParameters(vertexParameters()));
            }
        }

        inThis.forEach(k -> {
            dcs.add(DataChange.propertySet(this.id(), k, this.properties.get(k)).withParameters(vertexParameters()));
        });

        dcs.addAll(this.out.changesFrom(other.out, delete));

        return dcs;
    }

    public String toString() {
        // A one-element array lets the lambdas append to the string, since captured locals must be
        // effectively final.
        String s[] = new String[]{id() + ":\n"};
        properties().forEach((k,v) -> s[0] += "    " + k + ":" + v.toString() + "\n");
        // Only outgoing edges are printed, one line per label and target.
        out().data().forEach((k,v) -> v.forEach(t -> {
            s[0] += "    " + "--" + k + "-> " + t + "\n";
        }));
        return s[0];
    }
}
