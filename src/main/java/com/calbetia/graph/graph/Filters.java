/*
 * Bundles predicates for vertices, properties and edge triples that decide which graph content a
 * view includes, plus a name test for the transient graph. currentVersionUserData keeps typed,
 * unexpired vertices, user properties and edges not marked deleted; typed only restricts vertices;
 * everything passes all.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.messages.Triple;

import java.util.Arrays;
import java.util.Date;
import java.util.function.Function;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class Filters {
    /**
     * @-names handed to GraphFunctions.isUserProperty when properties are filtered for user views.
     */
    public static String[] atPropsUsedInUserViews = {"@display", "@type", "@id", "@uid", "@createdBy", "@role", "@username"};

    static public class FilterSet {
        public Function<Vertex, Boolean> vertex;
        public Function<VertexProperty, Boolean> property;
        public Function<Triple, Boolean> edge;

        public FilterSet(Function<Vertex, Boolean> vertex, Function<VertexProperty, Boolean> property,
                         Function<Triple, Boolean> edge) {
            this.vertex = vertex;
            this.property = property;
            this.edge = edge;
        }
    }

    public static FilterSet currentVersionUserData() {
        return new FilterSet(Filters::typedAndCurrent, Filters::userProperty, Filters::notDeleted);
    }

    public static FilterSet typed() {
        return new FilterSet(Filters::typed, p -> true, e -> true);
    }

    public static FilterSet everything() {
        return new FilterSet(v -> true, p -> true, e -> true);
    }

    public static Boolean notDeleted(Triple e) {
        return !e.label.endsWith(".deleted");
    }

    // Any vertices that have a "deleted" @type must be filtered out.
    public static Boolean notDeleted(Vertex v) {
        return !GraphFunctions.propAsString(v, "@type").endsWith(".deleted");
    }

    public static Boolean archetype(Vertex v) {
        return GraphFunctions.isSystemType(v, "archetype");
    }

    public static Boolean typedAndCurrent(Vertex v) {
        if (!typed(v)) return false;
        VertexProperty<Long> vp = v.property("@validUntil");
        // @validUntil is compared with the current epoch milliseconds; a vertex without it, or
        // whose time has passed, is dropped.
        return vp.isPresent() && vp.value() > new Date().getTime();
    }

    public static Boolean typed(Vertex v) {
        String t = GraphFunctions.propAsString(v, "@type");
        // An empty type, a ".deleted" suffix or the "@untyped" marker all count as untyped.
        if (t.length() == 0 || t.endsWith(".deleted") || t.equals("@untyped")) {
            return false;
        }
        return true;
    }

    public static Boolean userProperty(VertexProperty vp) {
        return GraphFunctions.isUserProperty(vp.key(), atPropsUsedInUserViews);
    }

    public static boolean usedInTransientGraph(String propName) {
        // These rejections run first, so e.g. "@type.hist" is excluded even though "@type" is
        // allowed.
        if (propName.startsWith("_")) {
            return false;
        }
        if (propName.endsWith(".deleted")) {
            return false;
        }
        if (propName.endsWith(".hist")) {
            return false;
        }
        String[] atProps = { "@id", "@display", "@type", "@application", "@archetype", "@uid", "@role", "@system", "@validUntil"};

        // Only these @-names pass; every other @-prefixed name is excluded below, while names
        // without "@" pass.
        if (Arrays.asList(atProps).contains(propName)) {
            return true;
        }
        if (propName.startsWith("@")) {
            return false;
        }
        return true;
    }
}
