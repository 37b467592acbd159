/*
 * Maps graph element ids to values of type V; the checked put and get first call contains and
 * throw NotInGraph for an absent id, while plain put and get do no check.
 */
package com.calbetia.graph.graph;

public interface Annotation<V> {
    boolean contains(ElementID eid);
    void put(ElementID eid, V val);

    default void putChecked(ElementID eid, V val) throws NotInGraph {
        if (!contains(eid)) {
            throw new NotInGraph(eid.toString() + "not in graph");
        }
        put(eid, val);
    }

    V get(ElementID eid);

    default V getChecked(ElementID eid, V val) throws NotInGraph {
        if (!contains(eid)) {
            throw new NotInGraph(eid.toString() + "not in graph");
        }
        return get(eid);
    }
}
