/*
 * Derives a vertex property's value lazily from a formula list whose first entry picks find, join
 * or compose, and keeps the result in the inherited value field. value() and isPresent() trigger
 * compute(). compute() either runs traversals anchored at the owning vertex through refIterator or
 * formats the owner's own properties. It records the ids of vertices that supplied data in
 * dependencies. Errors are logged and leave the value null instead of being thrown.
 */
package com.calbetia.graph.graph;

import akka.japi.Pair;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.traversal.MappingIterator;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * computed property formula types:
 *
 * join refPropName joiner traversal
 *   computed value is a join of values (in no particular order) of refPropName from all elements matching traversal
 *
 * find refPropName traversal1 traversal2 ...
 *   computed value is the first non-null value of refPropName found by trying each traversal in turn
 *
 * compose formatstring prop1 prop2 ...
 *   computed value is a formatted composite string from propN values
 */
public class ComputedProperty<V> extends TraversableProperty {
    /**
     * Entry 0 is the formula type and the rest are its arguments, e.g. [find, name, t1, t2] or
     * [compose, "%s-%s", first, last].
     */
    List<String> formula;
    /**
     * True only while compute() runs on this instance, so a re-entrant call can detect that it is
     * recursive.
     */
    boolean computing;
    /**
     * Vertex ids whose data fed this property; the find, join and compose helpers add to it as
     * they read values.
     */
    private Set<String> dependencies;

    public ComputedProperty(TraversableVertex owner, String key, List<String> formula) {
        super(owner, key);
        this.present = null;
        this.formula = formula;
        this.computing = false;
        this.dependencies = new HashSet<>();
    }

    @Override
    public V value() throws NoSuchElementException {
        // A null result is not cached, so a formula that yields nothing is recomputed on every
        // call.
        if (value == null) {
            compute();
        }
        return (V) value;
    }

    @Override
    public boolean isPresent() {
        // Null means presence is not known yet; once computed, the boolean is kept even if value
        // changes later.
        if (present == null) {
            compute();
            present = value != null;
        }
        return present;
    }

    public Stream<String> getDependencies() { value(); return dependencies.stream(); }

    protected void compute() {
        value = null;

        if (formula.size() < 3) {
            ActorSystemContainer.logError("computed property", new Exception(String.format("computed property %s doesn't specify a valid formula", key)));
            return;
        }

        // Reached when evaluating a referenced traversal comes back to this same property; it
        // returns with the value left null.
        if (computing) {
            ActorSystemContainer.logError("Computed property " + key + " on " + GraphFunctions.guid(owner),
                new Exception("Recursive computation reference."));
            return;
        }

        computing = true;
        try {
            switch (formula.get(0)) {
                case "find":
                    // Entries from index 2 on are traversals tried in order; the first non-null
                    // value of the property named at index 1 wins.
                    for (int i = 2; i < formula.size(); i++) {
                        Object val = getRef(formula.get(i), formula.get(1));
                        if (val != null) {
                            value = val;
                            return;
                        }
                    }
                    break;

                case "join":
                    // A join needs four entries: its name, property, separator and traversal.
                    if (formula.size() < 4) {
                        ActorSystemContainer.logError("computed property", new Exception(String.format("computed property %s doesn't specify a valid formula", key)));
                        break;
                    }
                    value = getRefList(formula.get(3), formula.get(1), formula.get(2));
                    break;

                case "compose":
                    value = computeComposite(formula.get(1), formula.subList(2, formula.size()));
                    break;

                default:
                    ActorSystemContainer.logError("computed property", new Exception("Unknown computation type: " + formula.get(0)));
                    break;
            }
        } finally {
            // Cleared in finally so the early return from find, or an exception, does not leave
            // later calls reported as recursive.
            computing = false;
        }
    }

    protected Iterator<Pair<String, Object>> refIterator(Vertex v, String traversal, String propRef) throws Exception {
        // Anchors the traversal at v by prefixing a start step on its guid, so formula traversals
        // are written relative to the owner.
        traversal = "[\"" + GraphFunctions.guid(v) + "\"](start)" + traversal;
        Report r = WargTranslations.toReport(traversal).init(owner.graph(), "0");
        return new MappingIterator<>(r.traversal.iterator(), p -> {
            Object prop = p.getProperty(propRef);
            // Each result becomes a pair of the id of the vertex holding propRef and its value, or
            // null when the property is absent.
            return prop==null?null:Pair.apply(p.getVertexIDFor(propRef), prop);
        });
    }

    protected Object getRef(String traversal, String ref) {
        try {
            Iterator<Pair<String, Object>> i = refIterator(owner, traversal, ref);
            if (!i.hasNext()) {
                return null;
            } else {
                Pair<String, Object> p = i.next();
                // Only the first result is used, and only its source vertex becomes a dependency.
                dependencies.add(p.first());
                return p.second();
            }
        } catch (Exception e) {
            ActorSystemContainer.logError("reference property computation", e);
            return null;
        }
    }

    protected String getRefList(String traversal, String ref, String joiner) {
        List<String> values = new ArrayList<>();
        try {
            Iterator<Pair<String, Object>> i = refIterator(owner, traversal, ref);
            while (i.hasNext()) {
                Pair<String, Object> p = i.next();
                dependencies.add(p.first());
                values.add(ThriftTypeConversions.stringValue(ThriftTypeConversions.objectAsValue(p.second())));
            }
        } catch (Exception e) {
            ActorSystemContainer.logError("reference property computation", e);
        }
        // Values gathered before a failure are still joined; with no matches the result is an
        // empty string, which isPresent counts as present.
        return String.join(joiner, values);
    }

    public String computeComposite(String format, List<String> propNames) {
        List<Object> vlist = new ArrayList<>();
        for (String pn : propNames) {
            VertexProperty vp = owner.property(pn);
            // Missing properties print as "?", e.g. format "%s-%s" with first=Ann and last absent
            // gives "Ann-?".
            vlist.add(vp.isPresent()?vp.value():"?");
        }
        try {
            String s = String.format(format, vlist.toArray());
            dependencies.add(owner.id());
            return s;
        } catch (Exception e) {
            // A bad format yields this message as the value instead of null, and adds no
            // dependency.
            return "Bad computation formula: " + e.getMessage();
        }
    }
}
