/*
 * Identifies a vertex, a vertex property or an edge through string fields, where a null field
 * means that level is unused: edgeLabel set means an edge, propertyName set means a property,
 * otherwise a vertex. Factory methods build ids from graph elements, thrift ids or "::"-separated
 * strings, and toThrift converts back. Equality and hashing use the vertex, property and edge
 * fields only, never dependencies. union merges ids field by field so a group of elements can be
 * described by one id, with "*" wherever they differ.
 */
package com.calbetia.graph.graph;

import com.google.common.collect.ImmutableSet;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.traversal.Aggregation;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * ElementID represents the identity of a single graph element.
 * It can be any one of: a vertex or one of its properties, or an edge.
 * It can also represent a range of elements: union() sets each field
 * on which the combined ids differ to "*".
 */
public class ElementID {
    /**
     * For an edge this is the source vertex id.
     */
    public final String vertexID;
    public final String propertyName;
    public final String edgeLabel;
    public final String edgeTargetID;
    /**
     * Ids of vertices a computed property was derived from; empty for every other kind of id.
     */
    public final ImmutableSet<String> dependencies;

    protected ElementID(String vertexID, String propertyName, String edgeLabel, String edgeTargetID, Stream<String> dependencies) {
        this.vertexID = vertexID;
        this.propertyName = propertyName;
        this.edgeLabel = edgeLabel;
        this.edgeTargetID = edgeTargetID;
        // The stream is consumed here and copied into an immutable set, so duplicate ids collapse.
        this.dependencies = ImmutableSet.copyOf(dependencies.collect(Collectors.toSet()));
    }

    protected ElementID(String vertexID, String propertyName, String edgeLabel, String edgeTargetID) {
        this(vertexID, propertyName, edgeLabel, edgeTargetID, Stream.empty());
    }

    /**
     * Edge is tested before property, the same precedence toString, equals and toThrift use.
     */
    public Class elementType() {
        if (edgeLabel != null) {
            return Edge.class;
        }
        if (propertyName != null) {
            return VertexProperty.class;
        }
        return Vertex.class;
    }

    public boolean isVertex() {
        // The reserved "@graphStructure" vertex id is not counted as a vertex.
        return propertyName == null && edgeLabel == null && !vertexID.equals("@graphStructure");
    }

    public boolean isProperty() {
        return propertyName != null;
    }

    public boolean isSystemProperty() {
        return propertyName != null && propertyName.startsWith("@");
    }

    public ElementID vertexElement() {
        return vertex(vertexID);
    }

    public boolean isEdge() {
        return edgeLabel != null;
    }

    static public ElementID edge(String vertexID, String edgeLabel, String edgeTargetID) {
        return new ElementID(vertexID, null, edgeLabel, edgeTargetID);
    }

    static public ElementID edge(Triple e) {
        return new ElementID(e.source, null, e.label, e.target);
    }

    static public ElementID vertex(String vertexID) {
        return new ElementID(vertexID, null, null, null);
    }

    static public ElementID property(String vertexID, String propertyName) {
        return new ElementID(vertexID, propertyName, null, null);
    }

    public static ElementID computedProperty(String vertexID, String propertyName, Stream<String> dependencies) {
        return new ElementID(vertexID, propertyName, null, null, dependencies);
    }

    /**
     * Starts from an all-null id so the first element's fields are taken as they are; an empty
     * list returns that all-null id.
     */
    public static ElementID elementRange(List<Element> components) {
        ElementID eid = new ElementID(null, null, null, null);
        for (Element e: components) {
            eid = eid.union(forElement(e));
        }
        return eid;
    }

    public static ElementID fromThrift(com.calbetia.graph.thrift.ElementID eid) {
        if (eid.isSetEdge()) {
            return edge(eid.vertex, eid.edge.label, eid.edge.target);
        }
        if (eid.isSetPropertyName()) {
            // toThrift only sets computedFrom for properties with dependencies, so its presence
            // marks a computed property.
            if (eid.isSetComputedFrom()) {
                return computedProperty(eid.vertex, eid.propertyName, eid.computedFrom.stream());
            }
            return property(eid.vertex, eid.propertyName);
        }
        return vertex(eid.vertex);
    }

    static public ElementID forElement(Element e) {
        if (e == null) {
            return missing();
        }
        if (e instanceof Vertex) {
            return vertex(GraphFunctions.guid((Vertex) e));
        }
        // Checked ahead of the plain VertexProperty branch so a computed property keeps its
        // dependencies.
        if (e instanceof ComputedProperty) {
            ComputedProperty vp = (ComputedProperty) e;
            return computedProperty(GraphFunctions.guid(vp.element()), vp.key(), vp.getDependencies());
        }
        if (e instanceof VertexProperty) {
            VertexProperty vp = (VertexProperty) e;
            return property(GraphFunctions.guid(vp.element()), vp.key());
        }
        if (e instanceof Edge) {
            return edge(GraphFunctions.edgeTriple((Edge)e));
        }
        // An aggregation already carries the union id of its members.
        if (e instanceof Aggregation) {
            return ((Aggregation)e).unionID;
        }
        // Unknown element types are logged and mapped to the missing id rather than throwing.
        ActorSystemContainer.logError("element id", new Exception("id request for unknown element type: " + e.getClass().getName()));
        return missing();
    }

    /**
     * The number of parts picks the kind: three is source, label, target; two is vertex, property;
     * one is a vertex; e.g. "v1::name" gives a property id.
     */
    public static ElementID fromIDs(String... parts) {
        if (parts.length == 3) {
            return edge(parts[0], parts[1], parts[2]);
        }
        if (parts.length == 2) {
            return property(parts[0], parts[1]);
        }
        if (parts.length == 1) {
            return vertex(parts[0]);
        }
        ActorSystemContainer.logError("element id", new Exception("fromString request for unparsable id: " + String.join("::", parts)));
        return missing();
    }

    public static ElementID missing() {
        return vertex("@missing");
    }

    static public ElementID fromString(String s) {
        String parts[] = s.split("::");
        return fromIDs(parts);
    }

    @Override
    public String toString() {
        if (edgeLabel != null) {
            return String.format("%s :: %s :: %s", vertexID, edgeLabel, edgeTargetID);
        } else if (propertyName != null) {
            return String.format("%s :: %s", vertexID, propertyName);
        } else {
            return vertexID;
        }
    }

    @Override
    public int hashCode() {
        // Hashes toString, which covers the same fields equals compares, so equal ids hash alike.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ElementID) {
            ElementID oeid = (ElementID) other;
            if (!vertexID.equals(oeid.vertexID)) {
                return false;
            }
            if (edgeLabel != null) {
                // Dependencies are ignored, so a computed property id equals a plain property id
                // with the same vertex and name.
                return oeid.edgeLabel != null && edgeLabel.equals(oeid.edgeLabel) && edgeTargetID.equals(oeid.edgeTargetID);
            }
            if (propertyName != null) {
                return oeid.propertyName != null && propertyName.equals(oeid.propertyName);
            }
            return oeid.propertyName == null && oeid.edgeLabel == null;
        } else {
            // Any non-ElementID falls back to Object identity, which gives false.
            return super.equals(other);
        }
    }

    public com.calbetia.graph.thrift.ElementID toThrift() {
        com.calbetia.graph.thrift.ElementID eid = new com.calbetia.graph.thrift.ElementID(vertexID);
        if (edgeLabel != null) {
            eid.setEdge(new com.calbetia.graph.thrift.Edge(edgeLabel, edgeTargetID));
        } else if (propertyName != null) {
            eid.setPropertyName(propertyName);
            // Dependencies are sent only for properties and only when non-empty, which fromThrift
            // relies on to rebuild a computed property.
            if (!dependencies.isEmpty()) {
                eid.setComputedFrom(dependencies.asList());
            }
        }
        return eid;
    }

    private String composedValue(String a, String b) {
        if (a==null || a.equals("@missing")) {
            return b;
        }
        if (b==null || b.equals("@missing")) {
            return a;
        }
        if (a.equals(b)) {
            return a;
        }
        return "*";
    }

    /**
     * Example: v1::name union v2::name gives "* :: name". The result carries no dependencies.
     */
    public ElementID union(ElementID other) {
        return new ElementID(
            composedValue(this.vertexID, other.vertexID),
            composedValue(this.propertyName, other.propertyName),
            composedValue(this.edgeLabel, other.edgeLabel),
            composedValue(this.edgeTargetID, other.edgeTargetID));
    }

}
