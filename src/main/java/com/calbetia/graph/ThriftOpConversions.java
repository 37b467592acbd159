/*
 * Maps each gremlin op name to a builder that turns an op id and a mutable parameter map into a
 * thrift op. It also maps each op class's simple name to a converter that turns the completed op
 * back into a gremlin-side result. The static initializer fills both registries once, at class
 * load. A caller looks up a builder by op name, sends the op, then looks up a converter by the
 * simple class name of the op that comes back. Every builder goes through requestContext, which
 * reads the caller identity from the params and may rewrite it in place. Several converters
 * rethrow the op's error; others cast and return the payload without checking it.
 */
package com.calbetia.graph;

import com.calbetia.graph.importer.ExcelImporterOp;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.messages.ThriftApplyChanges;
import com.calbetia.graph.messages.ThriftGetCommitlog;
import com.calbetia.graph.messages.ThriftGetCorrelationID;
import com.calbetia.graph.messages.ThriftGetEdgeHistory;
import com.calbetia.graph.messages.ThriftGetHistoryCSV;
import com.calbetia.graph.messages.ThriftGetPropHistory;
import com.calbetia.graph.messages.ThriftGetStructure;
import com.calbetia.graph.messages.ThriftModifyStructure;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.ThriftQuery;
import com.calbetia.graph.migration.DSv2Structure;
import com.calbetia.graph.thrift.ChangeSet;
import com.calbetia.graph.thrift.EdgeHistory;
import com.calbetia.graph.thrift.EdgeHistoryValue;
import com.calbetia.graph.thrift.GraphVersion;
import com.calbetia.graph.thrift.OutputFormat;
import com.calbetia.graph.thrift.PropertyHistory;
import com.calbetia.graph.thrift.PropertyHistoryLog;
import com.calbetia.graph.thrift.PropertyHistoryValue;
import com.calbetia.graph.thrift.Query;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructureDeletions;
import com.calbetia.graph.thrift.StructuredResult;
import com.calbetia.graph.thrift.TableFormatType;
import com.calbetia.graph.thrift.TypeDescriptionDeletions;
import com.calbetia.graph.util.function.ThrowingBiFunction;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.thrift.TDeserializer;
import org.apache.tinkerpop.gremlin.util.function.ThrowingFunction;

public class ThriftOpConversions
{
    /**
     * Keyed by the op name from the wire. Each builder receives the caller's params map itself, so
     * any keys a builder writes (identity ids, the strict flag) stay visible to whoever holds that
     * map.
     */
    static public Map<String, ThrowingBiFunction<UUID, Map<String, Object>, ThriftOp>> opBuilders = new HashMap<>();
    /**
     * Keys are simple class names, not op names, so several op names can share one converter when
     * their builders produce the same op class.
     */
    static public Map<String, ThrowingFunction<ThriftOp, Object>> resultBuilders = new HashMap<>();
    static public boolean gremlinOpsSendResourceIDs = false;

    static
    {
        // op builders, from the gremlin op name parsed from the wire to the binary thrift op we will send over the cradle
        opBuilders.put("history.properties", ThriftOpConversions::propertyHistoryOp);
        opBuilders.put("history.edges", ThriftOpConversions::edgeHistoryOp);
        opBuilders.put("history.log", ThriftOpConversions::logHistoryOp);
        opBuilders.put("history.csv", ThriftOpConversions::csvFromHistoryOp);
        opBuilders.put("current.table", ThriftOpConversions::tableOp);
        opBuilders.put("graphCorrelationID", ThriftOpConversions::graphCorrelationIDOp);
        opBuilders.put("applyChangeset", ThriftOpConversions::changesetOp);

        // Both import names build an ExcelImporterOp and differ only in the strict flag they write
        // into params.
        opBuilders.put("admin.importProfiledExcel", ThriftOpConversions::importProfiledExcelOp);
        opBuilders.put("admin.importProfiledExcelStrict", ThriftOpConversions::importProfiledExcelStrictOp);
        opBuilders.put("structure.get", ThriftOpConversions::getStructure);
        opBuilders.put("structure.set", ThriftOpConversions::setStructure);
        opBuilders.put("structure.merge", ThriftOpConversions::mergeStructure);
        opBuilders.put("structure.remove", ThriftOpConversions::removeStructure);


        // reply converters, for turning the thrift messages we get back into gremlin results
        resultBuilders.put(ThriftGetPropHistory.class.getSimpleName(), ThriftOpConversions::propertyHistoryResults);
        resultBuilders.put(ThriftGetEdgeHistory.class.getSimpleName(), ThriftOpConversions::edgeHistoryResults);
        resultBuilders.put(ThriftGetCommitlog.class.getSimpleName(), ThriftOpConversions::logHistoryResults);
        resultBuilders.put(ThriftGetHistoryCSV.class.getSimpleName(), ThriftOpConversions::historyCSVResults);
        resultBuilders.put(ThriftQuery.class.getSimpleName(), ThriftOpConversions::queryResults);
        resultBuilders.put(ThriftGetCorrelationID.class.getSimpleName(), ThriftOpConversions::correlationID);
        // structure.set also produces a ThriftApplyChanges (via structureSetCS), so it shares this
        // status converter with applyChangeset.
        resultBuilders.put(ThriftApplyChanges.class.getSimpleName(),ThriftOpConversions::status);
        // A single converter covers both the strict and the non-strict Excel import, since both
        // produce this class.
        resultBuilders.put(
            ExcelImporterOp.class.getSimpleName(),
            ThriftOpConversions::importProfiledExcelResults
        );
        resultBuilders.put(ThriftGetStructure.class.getSimpleName(), ThriftOpConversions::structure);
        // Both structure.merge and structure.remove produce a ThriftModifyStructure, so both
        // replies go through structureModified.
        resultBuilders.put(ThriftModifyStructure.class.getSimpleName(), ThriftOpConversions::structureModified);
    }

    // common stuff for all ops

    protected static ThriftOp.Context requestContext(UUID opid, Map<String, Object> params)
    {
        // @uid and @account are required; a missing key makes toString throw a
        // NullPointerException before any op is built. @userid is optional.
        String membershipResourceID = params.get("@uid").toString();
        String accountResourceID = params.get("@account").toString();
        String userResourceID = null;
        if (params.containsKey("@userid")) {
            userResourceID = params.get("@userid").toString();
        }

        if (!gremlinOpsSendResourceIDs) {
            // ops still carry internal ids; convert them to resource ids
            try {
                // A value that is not a plain number makes parseLong throw, which the catch below
                // turns into a warning and leaves the ids as they arrived.
                Long membershipInternalID = Long.parseLong(membershipResourceID);
                membershipResourceID = ResourceIdHack.stringFromLong(membershipInternalID, ResourceIdHack.ResourceType.MEMBERSHIP);

                accountResourceID = ResourceIdHack.resourceIdFromAccountID(accountResourceID);
                if (userResourceID != null) {
                    userResourceID = ResourceIdHack.stringFromLong(Long.parseLong(userResourceID), ResourceIdHack.ResourceType.USER);
                    // The converted ids are written back into the caller's map, so later readers
                    // of params, such as ExcelImporterOp, see resource ids rather than internal
                    // ones.
                    params.put("@userid", userResourceID);
                }
                // The map is written only after every conversion succeeds. If a later step throws,
                // params keep their old values, but any local already reassigned, such as the
                // membership id, is still used for the context.
                params.put("@uid", membershipResourceID);
                params.put("@account", accountResourceID);
            } catch (Exception e) {
                ActorSystemContainer.logWarning("Gremlin thrift bridge", "Got old-school user ID. Can't convert to membership resource ID: " + membershipResourceID);
            }

        }

        // The constructor is chosen by whether a user id was supplied. The op id string becomes
        // the context's last argument in both cases.
        if (userResourceID != null) {
            return new ThriftOp.Context(membershipResourceID, accountResourceID, userResourceID, opid.toString());
        }

        return new ThriftOp.Context(membershipResourceID, accountResourceID, opid.toString());
    }


    /// properties

    protected static ThriftGetPropHistory propertyHistoryOp(UUID opid, Map<String, Object> params) throws Exception
    {
        // @id must be a String; any other type throws a ClassCastException here, and a missing key
        // yields a null vertex id.
        String vertexID = (String) params.get("@id");

        return new ThriftGetPropHistory(requestContext(opid, params), vertexID);
    }

    /// invisible correlationID stuff


    protected static ThriftGetCorrelationID graphCorrelationIDOp(UUID opid,Map<String, Object> params) throws Exception
    {
        return new ThriftGetCorrelationID(requestContext(opid, params));
    }

    /**
     * The checks run in order (wrong subclass, then an error carried on the op, then a missing
     * history), so the first problem found is the one thrown.
     */
    protected static Object propertyHistoryResults(ThriftOp op) throws Exception
    {
        if (!(op instanceof ThriftGetPropHistory)) {
            throw new Exception("propertyHistoryResults got op of wrong subclass: " + op.getClass().getSimpleName());
        }

        if (op.error != null) {
            throw op.error;
        }

        PropertyHistory history = ((ThriftGetPropHistory) op).history;

        if (history == null) {
            throw new Exception("propertyHistoryResults got a history instance with no results ");
        }

        // The result shape is {"@id": vertex, "@type": type, "properties": {name: [{"@uid",
        // "time", "value"}, ...]}}, with one list entry per logged change.
        Map<String, Object> result = new HashMap<>();

        result.put("@id", history.vertexId);
        result.put("@type", history.type);
        Map<String, List<Map<String, Object>>> props = new HashMap<>();
        result.put("properties", props);

        for (Map.Entry<String, PropertyHistoryLog> entry: history.properties.entrySet()) {
            // Properties whose log is not set are left out of the map entirely rather than given
            // an empty list.
            if (entry.getValue().isSetLog()) {
                props.put(entry.getKey(), entry.getValue().getLog().stream().map((PropertyHistoryValue propertyHistoryValue) -> {
                    Map<String, Object> phv = new HashMap<>();
                    phv.put("@uid", propertyHistoryValue.uid);
                    phv.put("time", propertyHistoryValue.time);
                    // The thrift value is first decoded to a Java value, then re-encoded with
                    // PropertyValue.encode, so values match the property encoding used elsewhere.
                    phv.put("value", PropertyValue.encode(ThriftTypeConversions.readValue(propertyHistoryValue.value)));
                    return phv;
                }).collect(Collectors.toList()));
            }
        }

        return result;
    }

    /// edges
    ///
    protected static ThriftGetEdgeHistory edgeHistoryOp(UUID opid, Map<String, Object> params) throws Exception
    {
        // Same parameter rule as the property history op: @id must be a String.
        String vertexID = (String) params.get("@id");

        return new ThriftGetEdgeHistory(requestContext(opid, params), vertexID);
    }

    /**
     * Follows the same check order as propertyHistoryResults, but returns both edge directions.
     */
    protected static Object edgeHistoryResults(ThriftOp op) throws Exception
    {
        if (!(op instanceof ThriftGetEdgeHistory)) {
            throw new Exception("edgeHistoryResults got op of wrong subclass: " + op.getClass().getSimpleName());
        }

        if (op.error != null) {
            throw op.error;
        }

        EdgeHistory history = ((ThriftGetEdgeHistory) op).history;

        if (history == null) {
            throw new Exception("edgeHistoryResults got a history instance with no results ");
        }

        Map<String, Object> result = new HashMap<>();

        result.put("@id", history.vertexId);

        List<Map<String, Object>> inedges = new ArrayList<>();
        List<Map<String, Object>> outedges = new ArrayList<>();
        result.put("inedges", inedges);
        result.put("outedges", outedges);

        // Each in-edge becomes {"@uid", "createdTime", "removedTime", "edge": {"label",
        // "target"}}; the out-edge loop below builds the identical shape for the other list.
        for (EdgeHistoryValue entry: history.inedges) {
            Map<String, Object> ehv = new HashMap<>();
            Map<String, Object> edge = new HashMap<>();
            edge.put("label", entry.edge.label);
            edge.put("target", entry.edge.target);
            ehv.put("@uid", entry.uid);
            ehv.put("createdTime", entry.createdTime);
            ehv.put("removedTime", entry.removedTime);
            ehv.put("edge", edge);
            inedges.add(ehv);
        }

        for (EdgeHistoryValue entry: history.outedges) {
            Map<String, Object> ehv = new HashMap<>();
            Map<String, Object> edge = new HashMap<>();
            edge.put("label", entry.edge.label);
            edge.put("target", entry.edge.target);
            ehv.put("@uid", entry.uid);
            ehv.put("createdTime", entry.createdTime);
            ehv.put("removedTime", entry.removedTime);
            ehv.put("edge", edge);
            outedges.add(ehv);
        }

        return result;
    }

    /// logs

    protected static ThriftGetCommitlog logHistoryOp(UUID opid, Map<String, Object> params) throws Exception
    {
        // startDate defaults to 0 and endDate to the current time. Any Number works, e.g. Integer
        // 5 becomes 5L, but a String value throws a ClassCastException.
        Long startDate = ((Number) params.getOrDefault("startDate", 0L)).longValue();

        Long endDate = ((Number) params.getOrDefault("endDate", System.currentTimeMillis())).longValue();

        return new ThriftGetCommitlog(requestContext(opid, params), startDate, endDate);
    }


    /**
     * The report list is returned as is, untyped, after the same subclass, error and null checks
     * as the other history converters.
     */
    protected static List logHistoryResults(ThriftOp op) throws Exception
    {
        if (!(op instanceof ThriftGetCommitlog)) {
            throw new Exception("logHistoryResults got op of wrong subclass: " + op.getClass().getSimpleName());
        }

        if (op.error != null) {
            throw op.error;
        }

        List report = ((ThriftGetCommitlog) op).report;

        if (report == null) {
            throw new Exception("logHistoryResults got a history instance with no results ");
        }

        return report;
    }

    /// current tables

    protected static ThriftQuery tableOp(UUID opid, Map<String, Object> params) throws Exception
    {
        Query query;
        // When both are present, the warg query string takes precedence over a single vertex id.
        if (params.containsKey("warg")) {
            query = Query.query((String)params.get("warg"));
        } else {
            query = Query.vertexID((String) params.get("@id"));
        }
        // Always queries the current graph version and asks for a table in the LAYOUT format.
        return new ThriftQuery(requestContext(opid, params), GraphVersion.current(true), query, new OutputFormat(TableFormatType.LAYOUT));
    }

    protected static byte[] queryResults(ThriftOp op) throws Exception
    {
        // Casts straight to ThriftQuery and serializes the output without looking at op.error.
        StructuredResult r = ((ThriftQuery) op).output;
        return SerializedThriftObject.serialize(r, false);
    }


    /// CSV
    ///
    protected static byte[] historyCSVResults(ThriftOp op)
    {
        // Returns the CSV bytes directly, with no error or null check.
        return ((ThriftGetHistoryCSV) op).file;
    }

    protected static ThriftGetHistoryCSV csvFromHistoryOp(UUID opid, Map<String, Object> params) throws Exception
    {
        // Unlike logHistoryOp, each date goes through String.valueOf and then Long.valueOf, so
        // numeric strings such as "1000" are accepted. A Double such as 1.5 becomes "1.5", which
        // fails to parse.
        return new ThriftGetHistoryCSV(
            requestContext(opid, params),
            Long.valueOf(String.valueOf(params.getOrDefault("startDate", 0L))),
            Long.valueOf(String.valueOf(params.getOrDefault("endDate", System.currentTimeMillis())))
        );
    }


    /// change sets
    ///

    private static ThriftOp changesetOp(UUID opid, Map<String, Object> params) throws Exception
    {
        String original = params.getOrDefault("changeset", "").toString();
        // The changeset parameter carries a base64-encoded thrift binary ChangeSet, which is
        // decoded and then deserialized into a fresh instance.
        byte[] object = Base64.getDecoder().decode(original);
        ChangeSet cs = new ChangeSet();
        TDeserializer deserializer = new TDeserializer();
        deserializer.deserialize(cs, object);
        if (cs.accountID.equals("")) {
            // This read happens before requestContext runs on the line below, so it takes @account
            // as it arrived, not the converted resource id.
            cs.accountID = params.get("@account").toString();
        }
        if (cs.correlationID.equals("")) {
            // A changeset without a correlation id gets the op id, the same id that goes into the
            // request context.
            cs.correlationID = opid.toString();
        }

        return new ThriftApplyChanges(requestContext(opid, params), cs);
    }

    public static String correlationID(ThriftOp op)
    {
        // Returns the id without checking op.error.
        return ((ThriftGetCorrelationID) op).id;
    }


    /* two functions for some ops that return simple status objects. */
    public static byte[] status(ThriftOp op) throws Exception
    {
        // The reply is whatever op.acknowledge() produces, serialized to bytes.
        return SerializedThriftObject.serialize(op.acknowledge(), false);
    }


    public static ThriftOp importProfiledExcelOp(UUID opid, Map<String, Object> params) throws Exception {
        // Mutates the caller's params so that ExcelImporterOp, which receives the same map, can
        // read the strict flag.
        params.put("strict", false);
        return new ExcelImporterOp(requestContext(opid, params), params);
    }

    public static ThriftOp importProfiledExcelStrictOp(UUID opid, Map<String, Object> params) throws Exception {
        params.put("strict", true);
        return new ExcelImporterOp(requestContext(opid, params), params);
    }

    public static String importProfiledExcelResults(ThriftOp op)
    {
        if (op.error != null) {
            // Errors are reported as the message string instead of being thrown; success yields
            // "ok".
            return op.error.message;
        }
        return "ok";
    }


    /// schemas

    static ThriftGetStructure getStructure(UUID opid, Map<String, Object> params) throws Exception {
        return new ThriftGetStructure(requestContext(opid, params));
    }

    /**
     * A structure replacement is wrapped as a single-change changeset and converted to thrift, so
     * structure.set runs through the apply-changes path rather than ThriftModifyStructure.
     */
    static ThriftApplyChanges structureSetCS(UUID opid, Map<String, Object> params, Structure structure) {
        ChangeSet cs = ThriftTypeConversions.changeSetToThrift(com.calbetia.graph.messages.ChangeSet.singleChange(DataChange.structureSet(structure)));
        return new ThriftApplyChanges(requestContext(opid, params), cs);

    }

    static ThriftApplyChanges setStructure(UUID opid, Map<String, Object> params) throws Exception {
        // The structure parameter must be a map; DSv2Structure.fromAnyMap turns it into a thrift
        // Structure.
        Map<String, Object> m = (Map<String, Object>) params.get("structure");
        return structureSetCS(opid, params, DSv2Structure.fromAnyMap(m));
    }

    static ThriftModifyStructure mergeStructure(UUID opid, Map<String, Object> params) throws Exception {
        Map<String, Object> m = (Map<String, Object>) params.get("structure");
        // For a merge the structure is passed and the deletions are null; removeStructure does the
        // reverse.
        return new ThriftModifyStructure(requestContext(opid, params), DSv2Structure.fromAnyMap(m), null);
    }

    static TypeDescriptionDeletions tdDeletions(Map<String, Object> del) {
        // All four sets start empty and only three are filled from the map, so absent keys mean
        // nothing is removed for that part. Lists become sets, so ["a","a","b"] yields {a, b}.
        TypeDescriptionDeletions tdd = new TypeDescriptionDeletions(new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>());
        if (del.containsKey("properties")) {
            tdd.removeProperties = ((List<String>)del.get("properties")).stream().collect(Collectors.toSet());
        }
        if (del.containsKey("out")) {
            tdd.removeEdgesOut = ((List<String>)del.get("out")).stream().collect(Collectors.toSet());
        }
        if (del.containsKey("in")) {
            tdd.removeEdgesIn = ((List<String>)del.get("in")).stream().collect(Collectors.toSet());
        }
        return  tdd;
    }

    static ThriftModifyStructure removeStructure(UUID opid, Map<String, Object> params) throws Exception {
        Map<String, Object> m = (Map<String, Object>) params.get("structure");
        // For example, {"Person": {}, "Company": {"properties": ["x"]}} removes the whole Person
        // type and only the x property from Company.
        StructureDeletions deletions = new StructureDeletions(new HashSet<>(), new HashMap<>());
        // an empty entry removes the whole type, otherwise only the listed parts of it
        m.keySet().forEach(k -> {
            // Each value must itself be a map; a non-map value throws a ClassCastException while
            // the deletions are being built.
            Map<String, Object> pm = (Map<String, Object>) m.get(k);
            if (pm.isEmpty()) {
                deletions.removeTypes.add(k);
            } else {
                deletions.editTypes.put(k, tdDeletions(pm));
            }
        });

        return new ThriftModifyStructure(requestContext(opid, params), null, deletions);
    }

    /**
     * Wraps the structure converted to the V2 map form together with status "ok", the shape both
     * structure converters return.
     */
    public static Map<String, Object> makeGremlinStructure(Structure s) {
        Map<String, Object> m = new HashMap<>();
        m.put("structure", DSv2Structure.toV2Map(s));
        m.put("status", "ok");
        return m;
    }


    /**
     * Rethrows the op's error first, then casts to ThriftGetStructure to read the fetched
     * structure.
     */
    public static Map<String, Object> structure(ThriftOp op) throws Exception {
        if (op.error != null) {
            throw op.error;
        }
        return makeGremlinStructure(((ThriftGetStructure) op).structure);
    }

    /**
     * Covers both merge and remove replies, returning the structure carried on the op after the
     * error check.
     */
    public static Map<String, Object> structureModified(ThriftOp op) throws Exception {
        if (op.error != null) {
            throw op.error;
        }
        return makeGremlinStructure(((ThriftModifyStructure) op).structure);
    }


}
