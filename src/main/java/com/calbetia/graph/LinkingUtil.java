/*
 * Turns a link target, which is a vertex ID plus an encoded property key or edge label, into a
 * Value for display. Property links read one property of the vertex. Edge links resolve the label
 * against the graph's type structure, then run a one-step traversal whose report joins the display
 * text of the linked vertices. Keys and labels arrive either as Base64 of the name or as the
 * decimal String.hashCode of the name, so each lookup tries the decoded name first and falls back
 * to comparing hashes.
 */
package com.calbetia.graph;

import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.messages.link.LinkTarget;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.IDList;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.Step;
import com.calbetia.graph.traversal.Traversal;
import com.calbetia.graph.traversal.TraversalContinuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class LinkingUtil {

    public static Value getLinkValue(final LinkTarget link, final TraversableGraph graph) {
        // Only "property" and "edge" are handled; any other link type yields a missing Value.
        switch (link.linkType) {
            case "property": return getPropertyLinkValue(link, graph);
            case "edge": return getEdgeLinkValue(link, graph);
            default:
                return Value.missing(true);
        }
    }

    public static Value getPropertyLinkValue(LinkTarget link, TraversableGraph graph) {
        VertexProperty property = getProperty(link, graph);
        // Covers both an unknown vertex and a key that neither decodes nor hashes to an existing
        // property.
        if (!property.isPresent()) {
            return Value.missing(true);
        }
        return ThriftTypeConversions.objectAsValue(property.value());
    }

    public static VertexProperty getProperty(LinkTarget link, TraversableGraph graph) {
        TraversableVertex v = graph.getVertex(link.vertexId);
        // An unknown vertex ID gives an empty property, which getPropertyLinkValue turns into a
        // missing Value.
        if (v == null) return VertexProperty.empty();

        String decodedProperty = new String(Base64.decodeBase64(link.property));
        VertexProperty property = v.property(decodedProperty);
        if (property.isPresent()) return property;

        // Fallback for when the Base64 form names no property: link.property may instead hold the
        // key's hash code.
        String match = compareHash(link.property, v.propertyKeys().iterator());
        if (match != null) return v.property(match);

        return VertexProperty.empty();
    }

    /**
     * Returns the first key whose String.hashCode equals input read as a decimal int, or null when
     * input is not an int or nothing matches. For example, input "97" matches key "a", since
     * "a".hashCode() is 97. Two keys with the same hash resolve to whichever one the iterator
     * yields first.
     */
    protected static String compareHash(String input, Iterator<String> keys) {
        int linkHash;
        try {
            linkHash = Integer.parseInt(input);
        } catch (Exception e) {
            return null;
        }

        while (keys.hasNext()) {
            String key = keys.next();
            int hash = key.hashCode();
            if (linkHash == hash) return key;
        }
        return null;
    }

    public static Value getEdgeLinkValue(LinkTarget link, TraversableGraph graph) {
        String label = getEdgeLabel(link.edgeLabel, link.vertexId, link.direction, graph);
        // An empty label means the vertex is gone or no declared label matched, and it is reported
        // as deleted rather than missing.
        if (label.equals("")) return Value.deleted(true);

        Report r = edgeDisplay(link.vertexId, label, link.direction == Direction.OUT);
        // The report is initialised against the graph before stringJoin reads its results.
        r.init(graph, "0");

        Value edgeValue = new Value();
        edgeValue.setMissing(false);
        edgeValue.setStr(r.stringJoin(", ", ", "));
        return edgeValue;
    }

    public static String getEdgeLabel(String encodedLabel, String vertexId, Direction direction, TraversableGraph graph) {
        if (!graph.hasVertex(vertexId)) {
            return "";
        }
        String type = graph.getVertex(vertexId).type();
        TypeDescription definition = graph.structure().types.get(type);
        // The first search checks only the labels declared on this vertex's own type for the
        // requested direction.
        Set<String> edgeLabels = (direction == Direction.OUT) ? definition.outgoing.keySet() : definition.incoming.keySet();
        String match = findLabelMatch(encodedLabel, edgeLabels);
        if (match != null) return match;

        // Incoming edges may be declared only as outgoing on the source type. So for IN, the
        // search widens to the outgoing labels of every type whose edge target lists this vertex's
        // type.
        if (direction == Direction.IN) {
            edgeLabels = graph.structure().types.values().stream()
                    .flatMap(tdesc -> tdesc.outgoing.entrySet().stream())
                    .filter(edgeEntry -> edgeEntry.getValue().target.contains(type))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            match = findLabelMatch(encodedLabel, edgeLabels);
            if (match != null) return match;
        }

        return "";
    }

    public static String getHumanEdgeLabel(String originType, String label, Direction direction, Structure structure) {
        // Prefers the edge description's own label text, and falls back to the raw label when the
        // description has none or no description is found.
        TypeDescription typeDescription = structure.types.get(originType);
        EdgeDescription edgeDescription = direction == Direction.OUT
                ? typeDescription.outgoing.get(label)
                : typeDescription.incoming.get(label);
        if (edgeDescription != null) {
            if (edgeDescription.label != null) return edgeDescription.label;
            return label;
        }
        // For IN, uses the outgoing description from the first type found that declares this
        // label, whatever its target; if that description has no label text, the raw label is
        // returned.
        if (direction == Direction.IN) {
            Optional<EdgeDescription> potentialUpstreamMatch =
                    structure.types.values().stream().filter(tdesc -> tdesc.outgoing.keySet().contains(label)).findFirst()
                    .map(tdesc -> tdesc.outgoing.get(label));
            if (potentialUpstreamMatch.isPresent()) {
                edgeDescription = potentialUpstreamMatch.get();
                if (edgeDescription.label != null) return edgeDescription.label;
            }
        }
        return label;
    }

    private static String findLabelMatch(String encodedLabel, Set<String> potentialLabels) {
        String decodedLabel = new String(Base64.decodeBase64(encodedLabel));
        if (potentialLabels.contains(decodedLabel)) return decodedLabel;
        return compareHash(encodedLabel, potentialLabels.iterator());
    }

    public static Report edgeDisplay(String id, String label, boolean out) {
        Map<String, Step> m = new HashMap<>();
        m.put("end", new Step("end", "start", out, label, null, null, false));
        Traversal t = new Traversal(new IDList("start", Collections.singleton(id)), new TraversalContinuation("start", m));
        List<TraversalOutput> o1 = new ArrayList<>();
        o1.add(new TraversalOutput("end", "@display", ""));
        return new Report(t, "", o1);
    }
}
