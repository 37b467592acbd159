/*
 * Presents a list of graph elements plus an AggregationOperation as one TinkerPop Element, so an
 * aggregate can travel through code that expects elements. Its value is computed on demand by
 * turning each source element into a Thrift Value and applying the operation with the arguments
 * captured at construction. Its id is a readable expression built from the source ids, and its
 * label comes from the combined ElementID range. Writing a property throws, and most property
 * reads return null.
 */
package com.calbetia.graph.traversal;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.thrift.Value;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;

/*
Bundles a list of elements for aggregation
 */
public class Aggregation implements Element {
    List<Element> sources;
    AggregationOperation operation;
    final List<Value> arguments;

    public final ElementID unionID;

    public Aggregation(List<Element> elements, AggregationOperation operation)
    {
        this.operation = operation;
        // The arguments are taken now because the enum constant is shared, and a later
        // setArguments on it would otherwise change this aggregate.
        this.arguments = operation.arguments;
        this.sources = elements;
        this.unionID = ElementID.elementRange(elements);
    }

    @Override
    public Object id() {
        // For sources whose ids print as a and b, ids is "a, b", so SUM gives "SUM(a, b)" and a
        // join with no arguments gives "JOIN(, , a, b)" because joiner falls back to ", ".
        String ids = String.join(", ", sources.stream().map(e -> ElementID.forElement(e).toString())
                                                       .collect(Collectors.toList()));
        switch (this.operation)
        {
            case STRING_JOIN:
                return String.format("JOIN(%s, %s)", AggregationOperation.joiner(arguments), ids);
            case SUM:
                return String.format("SUM(%s)", ids);
            case AVERAGE:
                return String.format("AVERAGE(%s)", ids);
            case COUNT:
                return String.format("COUNT(%s)", ids);
            case COUNT_UNIQUE:
                return String.format("COUNT_UNIQUE(%s)", ids);
            case EXISTS:
                return String.format("EXISTS(%s)", ids);
            case JOIN_UNIQUE:
                return String.format("JOIN_UNIQUE(%s, %s)", AggregationOperation.joiner(arguments), ids);
            default:
                // NONE and any other operation show the bare list, as "[a, b]".
                return String.format("[%s]", ids);
        } // switch

    }

    public Value value()
    {
        // Recomputed on every call from the current source elements; nothing is cached.
        List<Value> vals = sources.stream().map(e -> ThriftTypeConversions.valueOfElement(e))
                                           .collect(Collectors.toList());
        return operation.apply(vals, arguments);
    }

    @Override
    public String label() {
        return unionID.edgeLabel;
    }

    @Override
    public Graph graph() {
        // Returns the graph of the first source that has one, or null when the list is empty or
        // none do.
        for (Element e: sources)
            if (e.graph() != null)
                return e.graph();
        return null;
    }

    @Override
    public <V> Property<V> property(String s, V v) {
        throw new UnsupportedOperationException("can't set a value on an aggregate");
    }

    @Override
    public <V> Property<V> property(String key) {
        return null;
    }

    @Override
    public void remove() {};

    @Override
    public Set<String> keys() {
        Set<String> ks = new HashSet<>();
        // Union of all source keys; sources whose keys() is null are skipped.
        this.sources.stream().filter(e -> e.keys() != null)
                             .forEach(e -> ks.addAll(e.keys()));
        return ks;
    }

    @Override
    public <V> V value(String key) throws NoSuchElementException {
        // The key is ignored: every key returns the whole aggregate value converted to a plain
        // Java value.
        Value v = this.value();
        try
        {
            return (V) ThriftTypeConversions.readValue(v);
        } catch (ClassCastException cse) { return null; }
    }

    @Override
    public <V> Iterator<V> values(String... propertyKeys) {
        return null;
    }

    @Override
    public <V> Iterator<? extends Property<V>> properties(String... strings) {
        return null;
    }
}
