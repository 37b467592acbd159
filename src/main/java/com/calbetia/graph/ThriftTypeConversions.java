/*
 * Converts between the in-memory graph and message types (WGraph, WVertex, Edges, ChangeSet,
 * DataChange) and their Thrift wire forms, and between plain Java objects and the Thrift Value
 * union. Going out, wgraphToThrift sends each vertex through vertexToThrift, which encodes
 * properties with objectAsValue and out-edges with edgesToThrift. Coming in, graphFromThrift
 * replays a list of DataChanges through WGraph.fromChangeList. Change sets go both ways:
 * dataChange validates ids, labels and serialized properties before decoding values with
 * readValue, and dataChangeToThrift encodes them back. The other static helpers render, compare,
 * classify or deserialize single Values, and no state is shared between calls.
 */
package com.calbetia.graph;

import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.immutable.Edges;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.thrift.Edge;
import com.calbetia.graph.thrift.EdgeID;
import com.calbetia.graph.thrift.FilterOperator;
import com.calbetia.graph.thrift.Graph;
import com.calbetia.graph.thrift.PropertySet;
import com.calbetia.graph.thrift.Serialized;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.thrift.Vertex;
import com.calbetia.graph.thrift.VertexCreate;
import com.calbetia.graph.traversal.Aggregation;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.DataFormatException;

import org.apache.thrift.TBase;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;

public class ThriftTypeConversions {

    //CONVERSIONS BETWEEN THRIFT AND VANILLA JAVA:
    //- thrift types to WGraph format
    //- a couple of little helpers for working with Value

    //==========================
    //DATA TYPES
    //==========================

    public static Graph wgraphToThrift(WGraph wg){
        // The Graph starts with the WGraph's version and an empty vertex map that is filled below,
        // keyed by vertex id; the structure is copied only when present, so a null structure
        // leaves the Thrift field unset.
        Graph g = new Graph(wg.version, new HashMap<>());
        if(wg.structure() != null)
            g.setStructure(wg.structure());
        // Only out-edges are written (vertexToThrift uses wv.out()), so each edge appears once,
        // under its source vertex.
        wg.vertices().values().forEach(wv -> g.vertices.put(wv.id(), vertexToThrift(wv)));
        return g; 
    }

    public static Vertex vertexToThrift(WVertex wv){
        Vertex v = new Vertex();
        v.setId(wv.id());
        v.setType(wv.type());
        final Map<String,Value> props = new HashMap<>();
        // Each property goes through objectAsValue, so a value of an unsupported class becomes an
        // errorMessage Value instead of throwing.
        wv.properties().forEach((k,val) -> props.put(k, objectAsValue(val)));
        v.setProperties(props);
        v.setEdges(edgesToThrift(wv.out()));
        return v;
    }

    /**
     * Null, deleted, missing and error Values count as empty; any other set field is non-empty, so
     * Value.str("") or an empty list returns false.
     */
    public static Boolean isEmpty(Value v){
        return v == null || v.isSetDeleted() || v.isSetMissing() || v.isSetErrorMessage();
    }

    /**
     * The order of checks matters: existing Values and SerializedThriftObjects pass through before
     * any type test, and TBase is tested last so only Thrift structs not already handled get
     * serialized. Null becomes missing, not deleted; Integer and Long both become integer, and
     * Float is widened to a double.
     */
    public static Value objectAsValue(Object o){
        //short-circuit if it's a value
        if(o == null)
            return Value.missing(true);
        if(o instanceof Value)
            return (Value) o;
        if(o instanceof SerializedThriftObject)
            return ((SerializedThriftObject) o).asValue();
        if(o instanceof Integer || o instanceof Long)
            return Value.integer(TypeConversions.getLong(o));
        if(o instanceof Double || o instanceof Float)
            return Value.number(((Number) o).doubleValue());
        if(o instanceof Boolean)
            return Value.bit((Boolean) o);
        if(o instanceof String)
            return Value.str((String) o);
        if(o instanceof Date)
            return Value.date(((Date) o).getTime());
        if(o instanceof List) {
            // Map keys are cast to String without a check, and each nested value is converted
            // recursively.
            @SuppressWarnings("unchecked") List<Object> lo = (List<Object>) o;
            List<Value> l = lo.stream().map(ThriftTypeConversions::objectAsValue).collect(Collectors.toList());
            return Value.listV(l);
        }
        if(o instanceof Set) {
            @SuppressWarnings("unchecked") Set<Object> lo = (Set<Object>) o;
            // Collecting into a set can merge elements whose converted Values are equal, e.g.
            // Integer 1 and Long 1 both become integer(1) and leave one element.
            Set<Value> l = lo.stream().map(ThriftTypeConversions::objectAsValue).collect(Collectors.toSet());
            return Value.setV(l);
        }
        if(o instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> lo = (Map<String, Object>) o;
            Map<String, Value> m = new HashMap<>();
            lo.forEach((k, v) -> m.put(k, objectAsValue(v)));
            return Value.mapV(m);
        }
        if(o instanceof TBase) {
            try {
                // A serialization failure is logged and returned as an errorMessage Value, so
                // callers never see the exception.
                return SerializedThriftObject.fromTBase((TBase) o, false).asValue();
            } catch (Exception e){
                ActorSystemContainer.logError("thrift type conversions", e);
                return Value.errorMessage(e.getMessage());
            }
        }
        // Any other class, e.g. a Character, is logged and yields an errorMessage Value that names
        // the class.
        Exception e = new Exception("objectAsValue received instance of unsupported class " + o.getClass().getName());
        ActorSystemContainer.logError("thrift type conversions", e);
        return Value.errorMessage(e.getMessage());
    }

    public static Object readValue(Value v){
        if(v.isSetStr())
            return v.getStr();
        if(v.isSetInteger())
            return TypeConversions.getLong(v.getInteger());
        if(v.isSetNumber())
            return TypeConversions.getDouble(v.getNumber());
        if(v.isSetBit())
            return v.getBit();
        if(v.isSetDeleted())
            return null;
        if(v.isSetMissing())
            return "@missing";
        if(v.isSetId())
            return v.getId();
        if(v.isSetDate())
            return new Date(v.getDate());
        if(v.isSetListV())
            return v.getListV().stream().map(ThriftTypeConversions::readValue).collect(Collectors.toList());
        if(v.isSetSetV())
            return v.getSetV().stream().map(ThriftTypeConversions::readValue).collect(Collectors.toSet());
        if(v.isSetMapV()) {
            Map<String, Object> m = new HashMap<>();
            v.getMapV().forEach((k, val) -> m.put(k, readValue(val)));
            return m;
        }
        if(v.isSetErrorMessage())
            return v.getErrorMessage();
        if(v.isSetSerialized())
            return SerializedThriftObject.fromSerializedValue(v);
        // Reached only when no union field is set.
        throw new NullPointerException("graphDataTypes.Value is null, but should be one of the types in the union");
    }

    public static Set<Edge> edgesToThrift(Edges edges){
        Set<Edge> thriftEdges = new HashSet<>();
        // Each arc pair from the iterator is passed in order to the Edge constructor; collecting
        // into a HashSet collapses arcs that produce equal Edges.
        edges.arcIterator().forEachRemaining(p -> thriftEdges.add(new Edge(p.getValue0(), p.getValue1()))
        );
        return thriftEdges;
    }

    /**
     * Identity fields (correlation id, user, account) come from the caller's context, not from the
     * message. One invalid change throws and aborts the whole set, and decoded changes are
     * re-sorted with ChangeSorter, so replay order follows that comparator rather than arrival
     * order.
     */
    public static ChangeSet changeSet(com.calbetia.graph.thrift.ChangeSet changeSet, ThriftOp.Context context) throws Exception {
        List<DataChange> changes = new ArrayList<>();
        for (com.calbetia.graph.thrift.DataChange dc: changeSet.changes) {
            changes.add(dataChange(dc));
        }
        changes.sort(new ChangeSet.ChangeSorter());
        return new ChangeSet(changes, changeSet.timeStamp, context.correlationId, context.user, context.account, null, changeSet.graphVersion);
    }

    /**
     * Same as the overload above, but correlation, membership and account ids are taken from the
     * Thrift message itself.
     */
    public static ChangeSet changeSet(com.calbetia.graph.thrift.ChangeSet changeSet) throws Exception {
        List<DataChange> changes = new ArrayList<>();
        for (com.calbetia.graph.thrift.DataChange dc: changeSet.changes) {
            changes.add(dataChange(dc));
        }
        changes.sort(new ChangeSet.ChangeSorter());
        return new ChangeSet(changes, changeSet.timeStamp, changeSet.correlationID, changeSet.membershipID, changeSet.accountID, null, changeSet.graphVersion);
    }

    /**
     * The union fields are tested in a fixed order. Structure sets and deletes pass through
     * unchecked, while creates and property sets have their ids, labels and serialized properties
     * verified before values are decoded with readValue.
     */
    public static DataChange dataChange(com.calbetia.graph.thrift.DataChange dc) throws Exception {
        if(dc.isSetStructureSet())
            return DataChange.structureSet(dc.getStructureSet());
        if(dc.isSetVertexDelete())
            return DataChange.vertexDelete(dc.getVertexDelete());
        if (dc.isSetEdgeDelete())
            return DataChange.edgeDelete(dc.getEdgeDelete().vertexID, dc.getEdgeDelete().edgeLabel, dc.getEdgeDelete().edgeTargetID);
        if (dc.isSetVertexCreate()){
            verifyVertexId(dc.getVertexCreate().getVertexID());
            for (Value pv: dc.getVertexCreate().getProperties().values())
                verifyProperty(pv);
            return DataChange.vertexCreate(dc.getVertexCreate().vertexID,
                    dc.getVertexCreate().properties.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, e -> readValue(e.getValue())))
            );
        }
        if (dc.isSetPropertySet()) {
            verifyVertexId(dc.getPropertySet().vertexID);
            verifyProperty(dc.getPropertySet().value);
            return DataChange.propertySet(dc.getPropertySet().vertexID, dc.getPropertySet().propertyName,
                    readValue(dc.getPropertySet().value));
        }
        if(dc.isSetEdgeCreate()) {
            verifyVertexId(dc.getEdgeCreate().vertexID);
            verifyVertexId(dc.getEdgeCreate().edgeTargetID);
            verifyEdgeLabel(dc.getEdgeCreate().edgeLabel);
            return DataChange.edgeCreate(dc.getEdgeCreate().vertexID, dc.getEdgeCreate().edgeLabel, dc.getEdgeCreate().edgeTargetID);
        }
        throw new Exception("Data Change has no values set");
    }

    /**
     * Only serialized values are checked, and the result of instanceOf is discarded, so the check
     * works only through an exception it may throw for the data type name.
     */
    public static void verifyProperty(Value property) throws Exception{
        if (property.isSetSerialized())
            SerializedThriftObject.instanceOf(property.getSerialized().dataType);
    }

    /**
     * String.matches needs the whole id to match, and the + requires at least one character: "a-1"
     * passes, while "", "a_1" or "a 1" throw DataFormatException.
     */
    public static void verifyVertexId(String id) throws Exception {
        if (id == null)
            throw new DataFormatException("Vertex Id can not be null");
        if (!id.matches("[0-9a-zA-Z\\-]+"))
            throw new DataFormatException("Vertex Id can only use characters: [0-9a-zA-Z\\-]+");
    }

    /**
     * Only null is rejected; an empty label passes.
     */
    public static void verifyEdgeLabel(String label) throws Exception {
        if (label == null)
            throw new DataFormatException("Edge Label can not be null");
    }

    public static com.calbetia.graph.thrift.ChangeSet changeSetToThrift(ChangeSet cs){
        List<com.calbetia.graph.thrift.DataChange> changes = cs.changes.stream().map(ThriftTypeConversions::dataChangeToThrift).collect(Collectors.toList());
        // The arguments follow the Thrift constructor order: account, correlation id, timestamp,
        // changes, graph version, uid. A change of unrecognised type ends up as a null entry in
        // the list.
        return new com.calbetia.graph.thrift.ChangeSet(cs.account, cs.correlationId, cs.timeStamp, changes, cs.graphVersion, cs.uid);
    }

    @SuppressWarnings("unchecked")
    protected static com.calbetia.graph.thrift.DataChange dataChangeToThrift(DataChange dc) {
        switch(dc.type){
            case STRUCTURE_SET:
                return com.calbetia.graph.thrift.DataChange.structureSet(dc.structure());
            case VERTEX_CREATE:
                // Relies on dc.value being a Map, as dataChange builds it for vertex creates, so
                // that objectAsValue yields a mapV to unwrap.
                return com.calbetia.graph.thrift.DataChange.vertexCreate(new VertexCreate(dc.vertexId, objectAsValue(dc.value).getMapV()));
            case VERTEX_DELETE:
                return com.calbetia.graph.thrift.DataChange.vertexDelete(dc.vertexId);
            case PROPERTY_SET:
                return com.calbetia.graph.thrift.DataChange.propertySet(new PropertySet(dc.vertexId, dc.propertyName, objectAsValue(dc.value)));
            case EDGE_CREATE:
                return com.calbetia.graph.thrift.DataChange.edgeCreate(edgeIDFromDC(dc));
            case EDGE_DELETE:
                return com.calbetia.graph.thrift.DataChange.edgeDelete(edgeIDFromDC(dc));
            default:
                ActorSystemContainer.logError("thrift type conversions", new Exception("untyped data change"));
                return null;
        }
    }
    /**
     * Shared by edge create and delete, which both encode the same source, label and target
     * triple.
     */
    protected static EdgeID edgeIDFromDC(DataChange dc){
        return new EdgeID(dc.vertexId, dc.edgeLabel, dc.edgeTargetID);
    }

    //==========================
    //ATTEMPTS AT CANONICALIZING VALUE TO WRITE OUT AS STRING
    //==========================

    public static String stringValue(Value v){
        //a string version of the value as would normally be displayed for tables etc
        if(v == null || v.getSetField() == null)
            return "__UNSET__";
        // Switches on the name of the set union field, so each case string must match a generated
        // field constant name. SimpleDateFormat is created per call because instances are not
        // thread-safe; in GMT, date 0 renders as "01/01/1970".
        switch(v.getSetField().name()){
            case "STR":
                return v.getStr();
            case "INTEGER":
                return Long.toString(v.getInteger());
            case "NUMBER":
                return Double.toString(v.getNumber());
            case "DATE":
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                return sdf.format(Date.from(Instant.ofEpochMilli(v.getDate())));
            case "ID":
                return v.getId();
            case "BIT":
                return v.getBit() ? "true" : "false";
            case "DELETED":
                return "__DELETED__";
            case "MISSING":
                return "__MISSING__";
            case "LIST_V":
                return String.format("[%s]", String.join(",",
                        v.getListV().stream().map(ThriftTypeConversions::stringValue).collect(Collectors.toList())));
            case "SET_V":
                // Collecting the rendered elements into a set merges equal strings and leaves
                // order unspecified; a set holding integer(1) and str("1") renders as "{1}".
                return String.format("{%s}", String.join(",",
                        v.getSetV().stream().map(ThriftTypeConversions::stringValue).collect(Collectors.toSet())));
            case "MAP_V":
                return String.format("{%s}", String.join(",",
                        v.getMapV().entrySet().stream()
                                .map(e -> String.format("%s: %s", e.getKey(), stringValue(e.getValue())))
                                .collect(Collectors.toList())));
            case "ERROR_MESSAGE":
                return "ERROR: " + v.getErrorMessage();
            case "SERIALIZED":
                // Reports the type name and the bytes remaining in the buffer, not the content.
                return String.format("Serialized %s (%d bytes)", v.getSerialized().dataType, v.getSerialized().bytes.remaining());
            default:
                return "__UNKNOWN_VALUE__ " + v.getSetField().name();
        }
    }

    /**
     * Strings are not parsed, so str("5") gives NaN; a bit gives 1.0 or 0.0, and a date gives
     * epoch milliseconds.
     */
    public static Double numericalValue(Value v){
        //no description of the value but an attempt at rendering to a meaningful epoch-like number
        if(v.isSetBit())
            return v.getBit() ? 1.0 : 0.0;
        if(v.isSetDate())
            return (double) v.getDate();
        if(v.isSetInteger())
            return (double) v.getInteger();
        if(v.isSetNumber())
            return v.getNumber();
        return Double.NaN;
    }

    //helper for getting a Value as either vertex id or an aggregated value
    public static Value valueOfElement(Element e){
        // Aggregations are tested before Properties; an absent Property becomes missing, and any
        // other element (vertex, edge) is represented by its ElementID string as an id Value.
        if(e == null)
            return Value.missing(true);
        if(e instanceof Aggregation)
            return ((Aggregation) e).value();
        else if (e instanceof Property) {
            if(((Property) e).isPresent())
                return objectAsValue(((Property) e).value());
            return Value.missing(true);
        }
        else
            return Value.id(ElementID.forElement(e).toString());
    }

    public static com.calbetia.graph.thrift.ElementID idOfElement(Element e){
        return ElementID.forElement(e).toThrift();
    }

    //CONVERSION FUNCTIONS FROM THRIFT GRAPH

    public static Map<String,Object> vertexProps(Vertex v){
        // The "@type" entry is put last, so it overwrites any property of that name.
        Map<String,Object> m = new HashMap<>();
        v.properties.forEach((k, val) -> m.put(k, readValue(val)));
        m.put("@type", v.type);
        return m;
    }
    /**
     * The structure change, when set, comes first, then each vertex's create followed by its
     * edges. The order of vertices follows the Thrift map's iteration, and unlike dataChange no
     * ids or labels are validated.
     */
    public static WGraph graphFromThrift(Graph g) throws Exception {
        List<DataChange> dcs = new ArrayList<>();
        if(g.isSetStructure())
            dcs.add(DataChange.structureSet(g.structure));
        g.vertices.values().forEach(v -> {
            dcs.add(DataChange.vertexCreate(v.id, vertexProps(v)));
            v.edges.forEach(e -> dcs.add(DataChange.edgeCreate(v.id, e.label, e.target)));
        });
        return WGraph.fromChangeList(dcs);
    }

    public static Double numerical(Value v){
        // Gives the same results as numericalValue, since a union has only one field set and the
        // order of tests cannot change the outcome.
        if(v.isSetInteger())
            return (double) v.getInteger();
        else if(v.isSetBit())
            return v.getBit() ? 1.0 : 0.0;
        else if(v.isSetNumber())
            return v.getNumber();
        else if(v.isSetDate())
            return (double) v.getDate();
        else
            return Double.NaN;
    }
    /**
     * EQUALS uses union equality, so integer(1) is not equal to number(1.0), while GREATER and
     * LESS go through numerical. Any comparison with NaN is false, so GREATER on two strings
     * returns false. EXISTS and NOT_EXISTS ignore v2.
     */
    public static boolean compare(Value v1, FilterOperator op, Value v2){
        switch(op) {
            case EQUALS:
                return v1.equals(v2);
            case NOT_EQUALS:
                return !v1.equals(v2);
            case EXISTS:
                return !v1.isSetMissing() && !v1.isSetDeleted() && !v1.isSetErrorMessage();
            case NOT_EXISTS:
                return v1.isSetMissing() || v1.isSetDeleted() || v1.isSetErrorMessage();
            case CONTAINS:
                // Two strings give a substring test; otherwise v1 must be an element of v2's set
                // or list.
                if(v1.isSetStr() && v2.isSetStr())
                    return v1.getStr().contains(v2.getStr());
                else if(v2.isSetSetV())
                    return v2.getSetV().contains(v1);
                else if(v2.isSetListV())
                    return v2.getListV().contains(v1);
                else
                    return false;
            case GREATER:
                return numerical(v1) > numerical(v2);
            case LESS:
                return numerical(v1) < numerical(v2);
            case REGEX:
                // matches() needs the whole string to match; the pattern is compiled on each call,
                // and an invalid pattern throws PatternSyntaxException.
                return v1.isSetStr() && v2.isSetStr() && Pattern.compile(v2.getStr()).matcher(v1.getStr()).matches();
            default:
                return false;
        }
    }
    public static TBase deserializeValue(Value v) throws Exception {
        if(!v.isSetSerialized())
            throw new Exception("not a serialized value");
        Serialized s = v.getSerialized();
        // Rebuilds the wrapper from the type name, the bytes and the zipped flag before
        // deserializing.
        return new SerializedThriftObject(s.dataType, s.getBytes(), s.zipped).deserialize();
    }

    //type names for each of the active types in the graph Value union
    public static String valueTypeName(Value v){
        // Null and unset Values both map to "*"; id Values report "String", the same as str.
        if (v == null)
            return "*";
        if(v.isSetStr())
            return "String";
        if(v.isSetInteger())
            return "Integer";
        if(v.isSetNumber())
            return "Double";
        if(v.isSetBit())
            return "Boolean";
        if(v.isSetId())
            return "String";
        if(v.isSetDeleted())
            return "__DELETED__";
        if(v.isSetMissing())
            return "__MISSING__";
        if(v.isSetDate())
            return "Date";
        if(v.isSetListV())
            return "List";
        if(v.isSetSetV())
            return "Set";
        if(v.isSetMapV())
            return "Map";
        if(v.isSetErrorMessage())
            return "Exception";
        if(v.isSetSerialized())
            return "SerializedThriftObject";
        return "*";
    }
    public static Optional<Value> exampleValueOfType(String type){
        // Maps a type name to a placeholder Value of the matching union field, e.g. "Long" gives
        // integer(0) and "URL" an empty map. "Set" and unknown names give empty, and a null name
        // throws in the switch.
        switch (type){
            case "String":
            case "LongString":
            case "Character":
                return Optional.of(Value.str(""));
            case "Boolean":
                return Optional.of(Value.bit(true));
            case "Short":
            case "Integer":
            case "Long":
                return Optional.of(Value.integer(0L));
            case "Float":
            case "Double":
            case "Number":
                return Optional.of(Value.number(0.0));
            case "Date":
                return Optional.of(Value.date(0L));
            case "Map":
            case "URL":
            case "HashMap":
                return Optional.of(Value.mapV(new HashMap<>()));
            case "List":
            case "ArrayList":
                return Optional.of(Value.listV(new ArrayList<>()));
            case "Serialized":
                return Optional.of(Value.serialized(new Serialized()));
        }
        return Optional.empty();
    }
}
