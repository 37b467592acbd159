/*
 * Parses and builds colon-separated link target strings of the form schema:kind:vertexId followed
 * by kind-specific fields. The constructor splits the string and fills either the property field
 * or the edge label and direction, leaving the unused ones empty or null. The two factories
 * Base64-encode the property name or edge label, and that alphabet has no colon, so a name cannot
 * add extra fields. Equality and hashing use only the raw target string.
 */
package com.calbetia.graph.messages.link;

import org.apache.commons.codec.binary.Base64;
import org.apache.tinkerpop.gremlin.structure.Direction;

public class LinkTarget {
    /**
     * Longest encoded name kept; longer encodings are replaced in encodeString.
     */
    private static final int propertySize = 64;
    public final String target;
    public final String schemaTarget;
    public final String linkType;
    public final String vertexId;

    public final String property;

    public final String edgeLabel;
    public final Direction direction;

    /**
     * Fields are split on ':' with no limit; a property target needs at least 4 parts and an edge
     * target 5, otherwise indexing throws ArrayIndexOutOfBoundsException. Example:
     * "graph:edge:v1:Zm9v:out" gives edgeLabel "Zm9v", still encoded, and direction OUT.
     */
    public LinkTarget(String target) {
        this.target = target;
        String[] items = target.split(":");

        schemaTarget = items[0];
        linkType = items[1];
        vertexId = items[2];

        switch (linkType) {
            case "property":
                // Property fields
                property = items[3];
                // Edge fields
                edgeLabel = "";
                direction = null;
                break;
            case "edge":
                // Property fields
                property = "";
                // Edge fields
                edgeLabel = items[3];
                direction = getDirection(items[4]);
                break;
            default:
                property = "";
                edgeLabel = "";
                direction = null;
        }
    }

    public static LinkTarget PropertyLinkTarget(String vertexId, String property) {
        // The fifth field is the literal "null", which property parsing ignores.
        String target = String.format("%s:%s:%s:%s:%s", "graph", "property", vertexId, encodeString(property), "null");
        return new LinkTarget(target);
    }

    public static LinkTarget EdgeLinkTarget(String vertexId, String edgelabel, Direction dir) {
        String target = String.format("%s:%s:%s:%s:%s", "graph", "edge", vertexId, encodeString(edgelabel),
                dir.name().toLowerCase());
        return new LinkTarget(target);
    }

    /**
     * Matching is case-insensitive; any unrecognised value falls back to BOTH.
     */
    protected Direction getDirection(String value) {
        Direction d;
        switch (value.toLowerCase()) {
            case "in":
                d = Direction.IN;
                break;
            case "out":
                d = Direction.OUT;
                break;
            case "both":
                d = Direction.BOTH;
                break;
            default:
                d = Direction.BOTH;
                break;
        }
        return d;
    }

    /**
     * Uses the platform default charset and strips '=' padding. Example: 48 bytes encode to
     * exactly 64 characters and are kept, while 49 bytes give 66 and fall back to the hash, which
     * may start with '-'.
     */
    protected static String encodeString(String s) {
        String encoding = Base64.encodeBase64String(s.getBytes()).replaceAll("=", "");
        // Encodings longer than propertySize fall back to the string's hash code.
        if (encoding.length() > propertySize) {
            encoding = Integer.toString(s.hashCode());
        }
        return encoding;
    }

    /**
     * Two targets are equal only when their raw strings match, so "out" and "OUT" in the direction
     * field make them unequal despite parsing to the same direction.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof LinkTarget) {
            LinkTarget ot = (LinkTarget) o;
            return ot.target.equals(this.target);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.target.hashCode();
    }
}
