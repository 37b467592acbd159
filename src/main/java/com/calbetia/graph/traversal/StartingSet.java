package com.calbetia.graph.traversal;

import com.calbetia.graph.ThriftTypeConversions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Defines where a traversal begins. Subclasses supply the raw vertices through getSources, and
 * this class narrows them with the thrift filters matched against label. start() wraps each
 * remaining vertex in a Path under label. init stores the graph and user for subclasses before
 * sources are read.
 */
public abstract class StartingSet {
    protected Graph graph;
    protected String user;
    public String label;
    public List<com.calbetia.graph.thrift.Filter> filters;

    public StartingSet(String label) {
        this.label = label;
        this.filters = new ArrayList<>();
    }

    public void init(Graph g, String uid) {
        graph = g;
        user = uid;
    }

    public abstract Iterator<Vertex> getSources();

    public Iterator<Vertex> iterator() {
        if (filters.isEmpty()) {
            return getSources();
        } else {
            // With filters present, the sources are wrapped so that only vertices passing the
            // combined filter are returned.
            return new FilterIterator<>(getSources(), filter().test);
        }
    }

    public Filter<Vertex> filter() {
        // Rebuilt from the current filters on every call, so filters added later take effect.
        return Filter.pathFilterOnVertex(label, Filter.fromFrugalFilters(label, filters));
    }

    public Iterator<Path> start() {
        return new MappingIterator<>(iterator(), v -> Path.with(label, v));
    }

    /**
     * Checks the filter first, then scans the sources comparing ids, so a vertex that is not found
     * costs a pass over the whole starting set.
     */
    public boolean canStartAt(Vertex v) {
        // first check if it passes the filter
        if (!filter().test.apply(v)) {
            return false;
        } else {
            Iterator<Vertex> sources = iterator();
            while (sources.hasNext()) {
                if (v.id().equals(sources.next().id())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String vertexType() {
        // Uses the first property filter on "@type"; "*" means no type restriction was found.
        Optional<com.calbetia.graph.thrift.Filter> tf = filters.stream()
                .filter(f -> f.isSetProperty() && f.getProperty().property.equals("@type"))
                .findFirst();
        return tf.isPresent() ? ThriftTypeConversions.stringValue(tf.get().getProperty().target) : "*";
    }
}
