/*
 * Static helpers for report vertices, which are told apart by their "@type" property: DataSource,
 * ReportView or ReportColumn. decode turns a vertex into a StructuredQuery. A DataSource is read
 * from its "query" property, or from "warg" text when that is absent. A ReportView follows its
 * outgoing "source" edge to a DataSource and overlays its own "output" lines. uid chooses which
 * user id a report runs as, sourceVertexFor maps any of the three types to its DataSource, and
 * readFormats reads a stored format list.
 */
package com.calbetia.graph.traversal;

import com.calbetia.frugal.api.spreadsheet.Format;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.permissions.Level;
import com.calbetia.graph.permissions.PermissionUtilities;
import com.calbetia.graph.thrift.ReportViewFormats;
import com.calbetia.graph.thrift.StructuredQuery;
import com.calbetia.graph.thrift.TraversalOutput;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.thrift.TBase;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.javatuples.Pair;

public class ReportVertices {
    // these types of reports, including users/{uid}#star
    // are all @me.xyz and will thus be good enough
    public static boolean isEgoCentric(Vertex v) {
        // Only a DataSource whose warg text starts with "@me" counts as ego-centric.
        if (!GraphFunctions.propAsString(v, "@type").equals("DataSource"))
            return false;
        String warg = GraphFunctions.propAsString(v, "warg");
        return warg.startsWith("@me");

    }

    public static String uid(Graph graph, String uid, boolean asCreator, String queryID) {
        // Returns null when the user has NO_ACCESS. When asCreator is set and the report is not
        // ego-centric, the creator's id from "@createdBy" is returned; otherwise the caller's uid
        // is returned.
        Pair<Level, Vertex> p = PermissionUtilities.getReport(uid, graph, queryID);
        if (p.getValue0() == Level.NO_ACCESS) {
            return null;
        }
        if (asCreator && !isEgoCentric(p.getValue1())) {
            return p.getValue1().property("@createdBy").value().toString();
        } else {
            return uid;
        }
    }

    public static Vertex sourceVertexFor(String guid, Graph g) {
       Vertex v = GraphFunctions.getByGUID(g, guid);
       if (v == null)
           return null;
       String vType = GraphFunctions.propAsString(v, "@type");
       // A missing edge makes next() throw, and any such exception is turned into a null result,
       // the same as an unknown type.
       try {
           switch (vType) {
               case "DataSource":
                   return v;
               case "ReportView":
                   // A view's data source is the target of its first outgoing "source" edge.
                   return v.edges(Direction.OUT, "source").next().inVertex();
               case "ReportColumn":
                   // A column's data source is the origin of its first incoming "column" edge.
                   return v.edges(Direction.IN, "column").next().outVertex();
               default:
                   return null;
           }
       } catch (Exception e) {
           return null;
       }

    }

    public static StructuredQuery decodeSource(Vertex v) throws Exception {

        // The "query" property is tried as a StructuredQuery object, then as serialised thrift
        // bytes. Any other value is logged and falls through to parsing the warg text.
        Property query = v.property("query");
        if (query.isPresent()) {
            if (query.value() instanceof StructuredQuery) {
                return (StructuredQuery) query.value();
            } else if (query.value() instanceof byte[]) {
                return (StructuredQuery) SerializedThriftObject.deserialize("StructuredQuery", (byte[]) query.value());
            } else {
                ActorSystemContainer.logWarning("ReportVertices", "query property is set but can't be decoded");
            }
        }
        String warg = GraphFunctions.propAsString(v, "warg");
        return WargTranslations.parseWarg(warg);
    }

    private static String quotedString(Object o) {
        return "\"" + o.toString() + "\"";
    }

    @Deprecated
    private static String readOutlineFromVertex(Vertex v, String sort) {
        // this is easier to do with strings, than the more natural parser
        String title = GraphFunctions.propAsString(v, "title");
        String step = GraphFunctions.propAsString(v, "node");
        String prop = GraphFunctions.propAsString(v, "propertyName");
        String line = step + ".\"" + prop + "\" \"" + title + "\" ";
        VertexProperty vp = v.property("filters");
        String sep = "--";
        // Layout or aggregation strings not listed here add nothing to the line.
        switch (GraphFunctions.propAsString(v, "layout").toLowerCase()) {
            case "column_stack":
                line += sep + "col ";
                sep = " | ";
                break;
            case "row_stack":
                line += sep + "row ";
                sep = " | ";
                break;
            case "group":
                line += sep + "group ";
                sep = " | ";
                break;
        }
        switch (GraphFunctions.propAsString(v, "aggregation").toLowerCase()) {
            case "sum":
                line += sep + "sum ";
                sep = " | ";
                break;
            case "avearge":
                line += sep + "avg ";
                sep = " | ";
                break;
            case "count":
                line += sep + "count ";
                sep = " | ";
                break;
            case "unique count":
                line += sep + "count_uniq ";
                sep = " | ";
                break;

        }
        if (sort != null) {
            line += sep + sort;
            sep = " | ";
        }
        if (vp.isPresent()) {
            List<String> vals = ((List<Object>) vp.value()).stream().map(ReportVertices::quotedString).collect(Collectors.toList());
            if (vals.size() > 0) {
                // List.toString renders the quoted filters as ["a", "b"].
                line += sep + "filter " + vals.toString() + " ";
                sep = " | ";
            }
        }
        line += ";";
        return line;
    }


    /**
     * A String value is Base64-decoded and then deserialised as ReportViewFormats. A
     * SerializedThriftObject is used only when its type is ReportViewFormats. Every other case
     * gives an empty list.
     */
    public static List<Format> readFormats(Vertex v) throws Exception {
        Property<Object> format = v.property("format");
        if (format.isPresent()) {
            if (format.value() instanceof String) {
                return ((ReportViewFormats)
                        SerializedThriftObject.deserialize("ReportViewFormats",
                                Base64.getDecoder().decode(((String) format.value()).getBytes())))
                        .formats;
            } else if (format.value() instanceof SerializedThriftObject) {
                SerializedThriftObject so = (SerializedThriftObject) format.value();
                if (!so.type.equals("ReportViewFormats")) {
                    ActorSystemContainer.logWarning("Report Vertices", String.format("Report vertex %s has serialized formats with unknown type %s", GraphFunctions.guid(v), so.type));
                    return new ArrayList<>();
                }
                TBase o = ((SerializedThriftObject) format.value()).deserialize();
                if (o instanceof ReportViewFormats) {
                    return ((ReportViewFormats) o).formats;
                }
            }
        } else {
            Property<Map> vs = v.property("viewState");
            if (vs.isPresent()) {
            }
        }
        return new ArrayList<>();
    }


    // this reads the outlines in and if we are to read that graph vertex
    public static StructuredQuery decode(Vertex v) throws Exception {
        String vType = GraphFunctions.propAsString(v, "@type");
        if (vType.equals("DataSource")) {
            return decodeSource(v);
        } else if (vType.equals("ReportView")){
            Vertex ds = v.edges(Direction.OUT, "source").next().inVertex();
            StructuredQuery sq = decodeSource(ds);
            Property<String> outputs = v.property("output");
            // If parsing the view's output lines fails or gives no outputs, the data source's own
            // outputs are kept.
            if (outputs.isPresent() && !outputs.value().isEmpty()) {
                List<TraversalOutput> out = new ArrayList<>();
                try {
                    out = WargTranslations.parseOutputLines(new Tree(sq), outputs.value());
                } catch (Exception e) {
                    out = new ArrayList<>();
                }
                if (!out.isEmpty()) {
                    sq.outputs = out;
                }
            }
            return sq;
        } else if (vType.equals("ReportColumn")) {
            // we could put a pull of hierarchy here, but there's no reason
            // to do this anymore
            throw new Exception("Columns can no longer be referenced as views. Make new view instead");
        } else {
            throw new Exception("vertex " + GraphFunctions.guid(v) + " is neither a ReportView nor a ReportColumn");
        }
    }






}
