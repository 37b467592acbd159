package com.calbetia.graph;

import akka.japi.Pair;

import com.calbetia.graph.exporter.ExportReportAsDef;
import com.calbetia.graph.exporter.ExportReportAsExcel;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.migration.DSv2Structure;
import com.calbetia.graph.permissions.PermissionUtilities;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.Property;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.warg.WargTranslations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class ImportExportOps {
    /** The classes an account export holds; an import reads no others. */
    static final ObjectInputFilter importFilter = ObjectInputFilter.Config.createFilter(
            "com.calbetia.graph.**;java.lang.*;java.util.*;java.math.*;java.sql.*;com.google.common.collect.*;!*");

    /*
     * findUserInGraph used to find a user in the graph based on user properties. Currently for import
     *
     * Rules for matching
     * 1. Try to UID match
     * 2. Try to match the UID against the username
     * 3. Try to first name last name email
     *
     * @param graph graph
     * @param uid user id
     * @param user user properties
     *
     * @return TraversableVertex null if not found
     */
    public static TraversableVertex findUserInGraph(TraversableGraph graph, String uid, Map<String, Object> user) throws Exception {
        String uname = user.getOrDefault("@username", "").toString();
        Vertex v = null;
        //fast path our UID lookup
        Iterator<Vertex> i = graph.verticesWith("@type", "Person", "@uid", uid);
        if (i.hasNext()) {
            v = i.next();
        }
        // match by user name
        i = graph.verticesWith("@type", "Person", "@username", uid);
        if (i.hasNext()) {
            if (v == null) {
                v = i.next();
            } else if (!v.equals(i.next())) {
                throw new Exception(String.format("UID %s and username %s already used on two separate vertices", uname, uname));
            }
        }

        if (v == null) { //if we found no matches

            // match by email/firstName/lastName
            i = graph.verticesWith("@type", "Person", "email", user.getOrDefault("email", ""));
            while (i.hasNext()) {
                Vertex curUser = i.next();
                if (curUser.value("firstName").toString().equalsIgnoreCase(
                        user.getOrDefault("firstName", "").toString())
                        && curUser.value("lastName").toString().equalsIgnoreCase(

                        user.getOrDefault("lastName", "").toString())) {
                    v = curUser;
                    break;
                }
            }
        }

        return (TraversableVertex) v;
    }

    private static InputStream getFile(Map<String, Object> params) throws Exception {
        String fileURL = (String) params.get("file");
        String fileKey = (String) params.get("secret");
        Map<String, Object> req = new HashMap<>();
        req.put("X-File-Secret", fileKey);
        return new Rest().get(fileURL, req);
    }

    private static Map<String, String> getTypeOrders(Worker w) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String key : w.graph().structure().types.keySet()) {
            String value = w.account().getKey(key, "scopefocusOrder");
            out.put(key, value);
        }
        return out;
    }

    private static void setTypeOrders(Worker w, Map<String, String> m) throws Exception {
        for (String k : m.keySet()) {
            String v = m.get(k);
            if (v != null) {
                w.account().putKey(k, "scopefocusOrder", v);
            }
        }
    }

    protected static byte[] exportAccount(Worker w, Map<String, Object> params) throws Exception {
        TraversableGraph graph = w.graph();
        ChangeSet cs = new ChangeSet(graph.asChanges(), params.get("@account").toString());
        Map<String, String> m = getTypeOrders(w);
        DataChange dc = DataChange.propertySet("Structure", "Sorting", m);
        List<DataChange> addChanges = new ArrayList<>();
        addChanges.add(dc);
        cs = cs.withAdditionalChanges(addChanges);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(baos);
        out.writeObject(cs);
        out.close();
        return baos.toByteArray();
    }

    private static TraversableVertex getPersonVertex(TraversableGraph g, Map<String, Object> props) {
        Vertex user;
        Iterator<Vertex> i = g.verticesWith("@type", "Person");
        String UID = "";
        boolean SourceIsUser = false;
        if (props.containsKey("@uid")) {
            SourceIsUser = true;
            UID = props.get("@uid").toString();
        }
        while (i.hasNext()) {
            user = i.next();
            VertexProperty userId = user.property("@uid");
            if (SourceIsUser && userId.isPresent() && userId.value().equals(UID)) {
                return (TraversableVertex) user;
            }
            VertexProperty email = user.property("email");
            if (email.isPresent() && email.value().equals(props.get("email"))) {
                return (TraversableVertex) user;
            }
            VertexProperty firstname = user.property("firstName");
            VertexProperty lastname = user.property("lastName");
            if (firstname.isPresent() && lastname.isPresent()) {
                if (firstname.value().equals(props.get("firstName")) && lastname.value().equals(props.get("lastName"))) {
                    return (TraversableVertex) user;
                }
            }
        }
        return null;
    }

    private static DataChange removePropsNotInStructure(Structure structure,
                                                        DataChange dc) {
        List<String> keysToRemove = new ArrayList<>();
        for (String key : dc.valueMap().keySet()) {
            if (GraphFunctions.isUserProperty(key)) {
                TypeDescription td = structure.types.get(dc.createdVertexType());
                try {
                    StructureFunctions.validateProperty(dc, dc.createdVertexType(), td, key, dc.valueMap().get(key));
                } catch (StructureFunctions.StructureViolation sv) {
                    keysToRemove.add(key);
                }
            }
            if (dc.valueMap().get(key) == null) {
                keysToRemove.add(key);
            }
        }
        for (String key : keysToRemove) {
            dc = dc.withValue(removeKey(dc.valueMap(), key));
        }
        return dc;
    }

    private static Map<String, Object> removeKey(Map<String, Object> m, String k) {
        return m.entrySet().stream()
                .filter(e -> !e.getKey().equals(k))
                .collect(HashMap::new, (out, e) -> out.put(e.getKey(), e.getValue()), HashMap::putAll);
    }

    /**
     * In DSv2 you had the option to mark a property as "required" and provide a "validation" like Text.
     * Instead of displayProperty.  DSv3 uses displayProperty as an indicator and it completely replaces the
     * previous required option.  a mandatory display name placeholder is used in the place of any DSv2 accounts
     * that don't have a displayProperty and this helper finds the correct property to use as required as it
     * can be inferred from the import data.
     *
     * @param name the name of the type
     * @param td the type description to update
     * @param adds all users/properties being added
     */
    static void updateRequiredProps(String name,
                                    TypeDescription td,
                                    List<Map<String, Object>> adds) {
        // this can be ignored if there is a displayProperty already.
        if (StructureFunctions.getProperty(td, "Display Name").isPresent()) {
            return;
        } else if (adds.isEmpty()) {
            // nothing to infer from, so pick any string user property or fall back to the placeholder
            Optional<Property> requiredProperty = td.properties.stream()
                    .filter(p -> GraphFunctions.isUserProperty(p.name)
                            && p.isSetType() && p.type.isSetStr())
                    .findAny();
            if (requiredProperty.isPresent()) {
                requiredProperty.get().isRequired = true;
            } else {
                td.properties.add(0, StructureFunctions.displayPlaceholder());
            }
            return;
        }
        Function<Map<String, Object>, Set<String>> userProperties =
                (Map<String, Object> m) -> m.keySet().stream().filter(key -> GraphFunctions.isUserProperty(key)).collect(Collectors
                        .toSet());
        Set<String> mayRequireProps = userProperties.apply(adds.get(0));

        // this is all user properties that are in every single one of these create vertex calls.
        adds.forEach(addMap -> {
            mayRequireProps.retainAll(userProperties.apply(addMap));
        });

        // now remove anything not here from requires
        td.properties.stream().forEach(p -> {
            if (!mayRequireProps.contains(p.name)) {
                p.isRequired = false;
            }
        });
        // already has a display property
        if (StructureFunctions.getDisplayProperty(td) != null) {
            return;
        }

        Optional<String> requiredProperty = mayRequireProps.stream().filter(s -> {
            Optional<Property> op = StructureFunctions.getProperty(td, s);
            return op.isPresent()
                    && op.get().isSetType() && op.get().type.isSetStr();
        }).findAny();
        boolean foundRequiredProperty = false;
        if (requiredProperty.isPresent()) {
            Optional<Property> op = StructureFunctions.getProperty(td, requiredProperty.get());
            if (op.isPresent()) {
                foundRequiredProperty = true;
                op.get().isRequired = true;
            }
        }

        // if you didn't find a property just set the placeholder.
        if (!foundRequiredProperty) {
            td.properties.add(0, StructureFunctions.displayPlaceholder());
        }
    }

    static DataChange updateCompoundValue(DataChange dc, Structure s) {
        if (dc.type == DataChange.DataChangeType.VERTEX_CREATE) {
            // this is a vertex_create
            Map<String, Object> vm = new HashMap<>();
            vm.putAll(dc.valueMap());
            String type = (String) vm.getOrDefault("@type", "@untyped");
            dc.valueMap().forEach((String k, Object v) -> {
                Optional<Pair<String, Object>> customPair = DSv2Structure.customType(v);
                if (customPair.isPresent()) {
                    vm.put(k, customPair.get().second());
                    StructureFunctions.setCustomType(s, type, k, customPair.get().first());
                } else {
                    if (s != null && !type.equals("@untyped")) {
                        // this is a System URL
                        Optional<Property> p = StructureFunctions.getProperty(s.types.get(type), k);
                        if (p != null && p.isPresent()
                                && p.get().isSetDescription()
                                && (p.get().getDescription().type.equals("URL") &&
                                !(v instanceof Map))) {
                            Map<String, Object> urlMap = new HashMap<>();
                            urlMap.put("title", v);
                            urlMap.put("url", v);
                            vm.put(k, urlMap);
                        }
                    }
                }
                if (v instanceof SerializedThriftObject) {
                    SerializedThriftObject so = (SerializedThriftObject) v;
                    try {
                        SerializedThriftObject.instanceOf(so.type);
                    } catch (Exception e) {
                        ActorSystemContainer.logError("Account import contains bad serialized object", e);
                        vm.remove(k);
                    }
                }
            });
            // unset values stay until removePropsNotInStructure drops them
            return dc.withValue(vm);

        } else if (dc.type == DataChange.DataChangeType.STRUCTURE_SET) {
            Optional<Pair<String, Object>> customPair = DSv2Structure.customType(dc.value);
            if (customPair.isPresent()) {
                return DataChange.propertySet(dc.vertexId,
                        dc.propertyName,
                        customPair.get().second());
            }
        }
        return dc;
    }

    /**
     * Unwraps custom typed values in the changes and records their types in the leading structure set.
     *
     * @param cs change set to update
     * @return the updated change set
     */
    public static ChangeSet updateCompoundValues(ChangeSet cs) {
        if (cs.changes.isEmpty()) {
            return cs;
        }
        Structure s = cs.changes.get(0).type == DataChange.DataChangeType.STRUCTURE_SET ?
                cs.changes.get(0).structure() : null;
        List<DataChange> dcs = cs.changes.stream()
                .map(dc -> updateCompoundValue(dc, s))
                .collect(Collectors.toList());
        if (null != s) {
            dcs.set(0, DataChange.structureSet(s));
        }
        return cs.withChanges(dcs);
    }

    /**
     * This handles the case of an account import that has a DSV2 structure in addition to new properties added.
     * <p>
     * To make things as functional as possible we want to keep as many things that get imported and default to some
     * type of reasonable property so they don't "disappear".
     * <p>
     * Old:{ "website": {"dataType" : "url" , "validation": "Text" }, ... }
     * Required: false
     * New: { "website": { "description": {"type": "URL"}
     * <p>
     * Old: { required : "true" }
     * New: requiredProperty
     *
     * @param cs Change set to be inspected and modified
     * @return ChangeSet that may be unmodified or have the structureSet with DS2 structure replaced
     */
    public static ChangeSet updateStructureSets(ChangeSet cs) {
        Optional<DataChange> legacyStructureSet = cs.changes.stream()
                .filter(dc -> dc.type == DataChange.DataChangeType.STRUCTURE_SET &&
                        DSv2Structure.isLegacyStructureMap(dc.value))
                .findFirst();

        if (!legacyStructureSet.isPresent()) {
            return cs;
        }
        Structure newStructure = StructureFunctions.fromMap(legacyStructureSet.get().valueMap(), DSv2Structure::typeDefFromV2Map);
        List<Map<String, Object>> creates = cs.changes.stream()
                .filter(dc -> dc.type == DataChange.DataChangeType.VERTEX_CREATE)
                .map(DataChange::valueMap)
                .collect(Collectors.toList());

        newStructure.types.forEach((typeName, typeDescription) -> {
            updateRequiredProps(typeName,
                    typeDescription,
                    creates.stream().filter(m -> typeName.equals(m.getOrDefault("@type", "@untyped"))).collect
                            (Collectors.toList()));
        });

        List<DataChange> newDCs = cs.changes.stream()
                .filter(dc -> dc.type != DataChange.DataChangeType.STRUCTURE_SET)
                .collect(Collectors.toList());
        newDCs.add(0, DataChange.structureSet(newStructure));
        return cs.withChanges(newDCs);
    }

    public static ChangeSet importAccount(Worker w, Map<String, Object> params) throws Exception {
        String uid = params.get("@uid").toString();
        Vertex u = w.graph().verticesWith("@uid", uid).next();
        if (u == null) {
            throw new Exception("Importer must be present in the graph to import");
        }
        String id = u.property("@id").value().toString();
        byte[] file;
        if (!params.containsKey("secret")) {
            if (TypeConversions.asBoolean(params.get("http"))) {
                file = (byte[]) params.get("file");
            } else {
                file = Base64.decodeBase64(((String) params.get("file")).getBytes());
            }
        } else { // file is the URL of the file; get it, and parse headers for what we need
            InputStream stream = getFile(params);
            String s = IOUtils.toString(stream); // stream from http
            //chop header
            s = s.substring(s.indexOf(',') + 1);
            file = Base64.decodeBase64(s.getBytes()); // base64 encoded
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(file);
        ObjectInputStream in = new ObjectInputStream(bais);
        in.setObjectInputFilter(importFilter);
        ChangeSet cs = (ChangeSet) in.readObject();
        cs = updateStructureSets(cs);
        cs = updateCompoundValues(cs);
        List<DataChange> changes = new ArrayList<>();
        Map<String, String> userMap = new HashMap<>();
        TraversableGraph graph = w.graph();
        WGraph accountGraph = WGraph.fromChangeList(cs.changes.subList(0, 1));
        Set<String> alreadyOwned = new HashSet<>();
        for (DataChange dc : cs.changes) {
            if (dc.type == DataChange.DataChangeType.VERTEX_CREATE) {
                // if we do not have the type skip it
                if (!accountGraph.structure().types.containsKey(dc.createdVertexType())) {
                    continue;
                }

                // handle removing extra props not in the structure
                dc = removePropsNotInStructure(accountGraph.structure(), dc);
                if (dc.createdVertexType().equals("Person")) {
                    if (dc.valueMap().containsKey("@uid")) {
                        Object uidVal = dc.valueMap().get("@uid");
                        // an empty UID is dropped so a new one gets used
                        if (uidVal == null || uidVal.equals("")) {
                            dc = dc.withValue(removeKey(dc.valueMap(), "@uid"));
                        }
                    }
                    // if the user already exists, in this new database, use them
                    TraversableVertex user = getPersonVertex(graph, (Map) dc.value);
                    if (user != null) {
                        userMap.put(dc.vertexId, user.id().toString());
                        dc.valueMap().forEach((k, v) -> {
                            changes.add(DataChange.propertySet(user.id().toString(), k, v));
                        });
                        continue; // already in the graph, don't create it
                    }
                }
            } else if (dc.type == DataChange.DataChangeType.EDGE_CREATE) {
                dc = dc.withVertexId(userMap.getOrDefault(dc.vertexId, dc.vertexId));
                dc = dc.withEdgeTargetID(userMap.getOrDefault(dc.edgeTargetID, dc.edgeTargetID));
                if (dc.parameters.getOrDefault("@type", "").equals("Person") && PermissionUtilities.isPermissionEdge(dc.edgeLabel)) {
                    if (dc.edgeLabel.equals("owns")) {
                        if (!alreadyOwned.contains(dc.edgeTargetID)) {
                            alreadyOwned.add(dc.edgeTargetID);
                            dc = dc.withVertexId(id);
                        } else {
                            // TODO: Make this a warning later
                            // already has an owner
                            continue;
                        }
                    } else {
                        // TODO: Make this a warning later
                        // other permission edges are skipped
                        continue;
                    }
                }
                // The below ensures that only Edges that exist within the structure are created
                if (!PermissionUtilities.isPermissionEdge(dc.edgeLabel)) {
                    TypeDescription td = accountGraph.structure().types.get(dc.parameters.get("@type"));
                    if (td == null || !td.outgoing.containsKey(dc.edgeLabel)) {
                        continue;
                    }
                    DataChange dcEffectivelyFinal = dc;
                    List<DataChange> v = changes.parallelStream()
                            .filter(o -> o.vertexId.equals(dcEffectivelyFinal.edgeTargetID))
                            .filter(o -> o.type.equals(DataChange.DataChangeType.VERTEX_CREATE))
                            .collect(Collectors.toList());
                    EdgeDescription ed = td.outgoing.get(dc.edgeLabel);
                    // a target matched to an existing user has no create here, and is a Person
                    String targetType = v.size() == 1 ? v.get(0).createdVertexType()
                            : userMap.containsValue(dc.edgeTargetID) ? "Person" : null;
                    if (ed == null || targetType == null || !ed.target.contains(targetType)) {
                        continue;
                    }
                }
            } else if (dc.type == DataChange.DataChangeType.PROPERTY_SET &&
                    dc.vertexId.equals("Structure")) {
                setTypeOrders(w, (Map<String, String>) dc.value);
                continue;
            }
            changes.add(dc);
        }
        ChangeSet.sort(changes);
        return new ChangeSet(changes);
    }

    protected static byte[] reportExcelExport(Worker w, Map<String, Object> params) throws Exception {
        TraversableGraph graph = w.graph();
        String id = params.get("@id").toString();
        String uid = params.get("@uid").toString();

        ExportReportAsExcel exporter = new ExportReportAsExcel(graph, id, uid);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        exporter.exportToStream(bos);
        return bos.toByteArray();
    }

    protected static byte[] templateExcelExport(Worker w, Map<String, Object> params) throws Exception {
        String warg = params.get("warg").toString();
        String uid = params.get("@uid").toString();
        Report r = WargTranslations.toReport(warg).init(w.graph(), uid);
        ExportReportAsDef exporter = new ExportReportAsDef(w.graph(), r);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        exporter.exportToStream(bos);
        return bos.toByteArray();
    }


}
