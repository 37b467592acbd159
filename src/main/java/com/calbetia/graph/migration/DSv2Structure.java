/*
 * Converts type descriptions between a nested-map layout and the Thrift Structure types, in both
 * directions. Reading goes from typeDefFromV2Map per type through makeProperty, pvdFromMap and
 * edgeFromMap. Writing goes through the toV2Map overloads, which emit the same keys the readers
 * look for. fromAnyMap uses isLegacyStructureMap to choose between this layout's reader and the
 * default StructureFunctions one, and customType interprets a single tagged property value.
 */
package com.calbetia.graph.migration;

import akka.japi.Pair;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.TypeConversions;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.Property;
import com.calbetia.graph.thrift.PropertyValueDescription;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All methods are static. The unchecked casts trust the nested maps to hold the declared types; a
 * mismatch shows up as ClassCastException only where a value is later used.
 */
@SuppressWarnings("unchecked")
public class DSv2Structure {
    /**
     * A non-map input logs a warning and yields an empty, non-hidden description. Property names
     * are the union of the properties and computedProperties keys, so a name present only in
     * customTypes produces no property; their order follows a set and is not fixed.
     */
    public static TypeDescription typeDefFromV2Map(Object me) {
        if (!(me instanceof Map)) {
            ActorSystemContainer.logWarning("Structure deserialization", "invalid type description map");
            return new TypeDescription(new ArrayList<>(), new HashMap<>(), new HashMap<>(), false);
        }
        Map<String, Object> m = (Map<String, Object>) me;
        Map<String, String> pt = (Map<String, String>) m.getOrDefault("properties", new HashMap<>());
        Map<String, List<String>> comp = (Map<String, List<String>>) m.getOrDefault("computedProperties", new HashMap<>());
        Map<String, Map<String, Object>> custom = (Map<String, Map<String, Object>>) m.getOrDefault("customTypes", new HashMap<>());

        Set<String> pkeys = Stream.concat(pt.keySet().stream(), comp.keySet().stream()).collect(Collectors.toSet());
        List<Property> properties = pkeys.stream().map(k -> makeProperty(k, pt, comp, custom)).collect(Collectors.toList());
        // Each "in" and "out" entry maps an edge name to an edge description parsed by
        // edgeFromMap; missing keys give empty maps.
        Map<String, EdgeDescription> in = ((Map<String, Object>) m.getOrDefault("in", new HashMap<>())).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> edgeFromMap(e.getValue())));
        Map<String, EdgeDescription> out = ((Map<String, Object>) m.getOrDefault("out", new HashMap<>())).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> edgeFromMap(e.getValue())));
        return new TypeDescription(properties, in, out, TypeConversions.asBoolean(m.get("hidden")));
    }

    /**
     * Starts from a plain Property and layers on a type, a computed list and a description. The
     * type is set only when the type name converts to an example value. A customTypes entry wins
     * over the built-in descriptions; otherwise "LongString" and "URL" type names get a
     * description naming that type. Example: types {bio: LongString} with no custom entry gives a
     * description of type LongString.
     */
    public static Property makeProperty(String name, Map<String, String> types, Map<String, List<String>> computed, Map<String, Map<String, Object>> custom) {
        Property p = new Property(name, false);
        if (types.containsKey(name)) {
            Optional<Value> ov = ThriftTypeConversions.exampleValueOfType(types.get(name));
            if (ov.isPresent()) {
                p.setType(ov.get());
            }
        }

        if (computed.containsKey(name)) {
            p.setComputed(computed.get(name));
        }

        if (custom.containsKey(name)) {
            p.setDescription(pvdFromMap(custom.get(name)));
        } else if (types.get(name) != null && (types.get(name).equals("LongString") || types.get(name).equals("URL"))) {
            p.setDescription(new PropertyValueDescription(types.get(name)));
        }
        return p;
    }

    /**
     * Only "type" is read unconditionally; enumValues and properties are passed by reference
     * through raw casts when present.
     */
    public static PropertyValueDescription pvdFromMap(Map<String, Object> m) {
        PropertyValueDescription pvd = new PropertyValueDescription((String) m.get("type"));
        if (m.containsKey("enumValues")) {
            pvd.setEnumeration((List) m.get("enumValues"));
        }
        if (m.containsKey("properties")) {
            pvd.setProperties((Map) m.get("properties"));
        }
        return pvd;
    }

    public static EdgeDescription edgeFromMap(Object me) {
        if (!(me instanceof Map)) {
            ActorSystemContainer.logWarning("Structure deserialization", "invalid type description map");
            return new EdgeDescription(new HashSet<>(), false);
        }
        Map<String, Object> m = (Map<String, Object>) me;
        // Targets come from "@type" first, then "target", then "targets", else an empty list.
        Object tp = m.getOrDefault("@type", m.getOrDefault("target", m.getOrDefault("targets", Collections.EMPTY_LIST)));
        Collection<String> targets;
        // Accepts several shapes: a list or set as is, a lone string as one target, a map's keys,
        // or any other value's toString. Example: target "Person" gives {Person}.
        if (tp instanceof List) {
            targets = (List<String>) tp;
        } else if (tp instanceof Set) {
            targets = (Set<String>) tp;
        } else if (tp instanceof String) {
            targets = Collections.singletonList((String) tp);
        } else if (tp instanceof Map) {
            targets = ((Map<String, Object>) tp).keySet();
        } else {
            targets = Collections.singletonList(tp.toString());
        }
        // Collecting into a set drops duplicate targets.
        EdgeDescription ed = new EdgeDescription(targets.stream().collect(Collectors.toSet()), TypeConversions.asBoolean(m.get("single")));
        if (m.containsKey("label")) {
            ed.setLabel((String) m.get("label"));
        }
        return ed;

    }

    /**
     * One entry per type name, each holding a fresh copy of that type's map.
     */
    public static Map<String, Object> toV2Map(Structure s) {
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<String, TypeDescription> e : s.types.entrySet()) {
            Map<String, Object> tdMap = new HashMap<>();
            tdMap.putAll(toV2Map(s.types.get(e.getKey())));
            m.put(e.getKey(), tdMap);
        }
        return m;
    }

    /**
     * Every property goes into properties with its type name, including computed ones, so reading
     * back rebuilds them from both keys. hidden is always written, while in and out are written
     * only when non-empty; the reader treats a missing key as an empty map.
     */
    public static Map<String, Object> toV2Map(TypeDescription td) {
        Map<String, Object> rv = new HashMap<>();
        Map<String, String> pt = new HashMap<>();
        Map<String, List<String>> comp = new HashMap<>();
        Map<String, Map<String, Object>> custom = new HashMap<>();
        td.properties.forEach(p -> pt.put(p.name, ThriftTypeConversions.valueTypeName(p.type)));
        td.properties.stream().filter(p -> p.isSetComputed()).forEach(p -> comp.put(p.name, p.computed));
        td.properties.stream().filter(p -> p.isSetDescription()).forEach(p -> custom.put(p.name, toV2Map(p.description)));
        rv.put("properties", pt);
        rv.put("computedProperties", comp);
        rv.put("customTypes", custom);
        rv.put("hidden", td.hidden);
        if (!td.incoming.isEmpty()) {
            Map<String, Object> in = new HashMap<>();
            td.incoming.forEach((k, ed) -> in.put(k, toV2Map(ed)));
            rv.put("in", in);
        }
        if (!td.outgoing.isEmpty()) {
            Map<String, Object> out = new HashMap<>();
            td.outgoing.forEach((k, ed) -> out.put(k, toV2Map(ed)));
            rv.put("out", out);
        }
        return rv;
    }

    public static Map<String, Object> toV2Map(EdgeDescription ed) {
        Map<String, Object> m = new HashMap<>();
        if (ed.single) {
            m.put("single", true);
        }
        if (ed.isSetLabel()) {
            m.put("label", ed.getLabel());
        }
        m.put("@type", ed.target.stream().collect(Collectors.toList()));
        return m;
    }

    /**
     * Inverse of pvdFromMap: the optional parts are written only when set.
     */
    public static Map<String, Object> toV2Map(PropertyValueDescription pvd) {
        Map<String, Object> m = new HashMap<>();
        m.put("type", pvd.type);
        if (pvd.isSetEnumeration()) {
            m.put("enumValues", pvd.enumeration);
        }
        if (pvd.isSetProperties()) {
            m.put("properties", pvd.properties);
        }
        return m;
    }

    /**
     * True when the first value in iteration order that is a map containing "properties" holds a
     * map there. Example: {Person: {properties: {name: String}}} counts as legacy; a map with no
     * such value does not.
     */
    public static boolean isLegacyStructureMap(Object m) {
        if (m == null)  {
            return false;
        } else if (!(m instanceof Map)) {
            return false;
        }
        final Map mm = (Map) m;
        Optional<Object> props = mm.values().stream().filter(o -> o instanceof Map && ((Map) o).containsKey("properties")).map(o -> ((Map) o).get("properties")).findFirst();
        return props.isPresent() && props.get() instanceof Map;
    }

    /**
     * An empty map returns an empty Structure directly; otherwise a legacy layout is read type by
     * type through typeDefFromV2Map, and anything else goes to StructureFunctions.fromMap.
     */
    public static Structure fromAnyMap(Map<String, Object> m) {
        if (m.isEmpty()) {
            return new Structure(new HashMap<>());
        }
        return isLegacyStructureMap(m) ? StructureFunctions.fromMap(m, DSv2Structure::typeDefFromV2Map) : StructureFunctions.fromMap(m);
    }

    /**
     * Needs a map holding both propertyDataType and value, else returns empty. Date values go
     * through TypeConversions.getDate, LongString values are cast to String, URL keeps the whole
     * map, and other types pass the raw value through. Example: {propertyDataType: URL, value: x}
     * gives the pair (URL, that same map).
     */
    public static Optional<Pair<String, Object>> customType(Object p) {
        if (!(p instanceof Map)) {
            return Optional.empty();
        }
        Map<String, Object> m = (Map<String, Object>) p;
        if (m.containsKey("propertyDataType") && m.containsKey("value")) {
            String cdt = (String) m.get("propertyDataType");
            Object value;
            switch (cdt) {
                case "Date":
                    value = TypeConversions.getDate(m.get("value"));
                    break;
                case "LongString":
                    value = (String) m.get("value");
                    break;
                case "URL":
                    value = m;
                    break;
                default:
                    value = m.get("value");
                    break;
            }
            return Optional.of(Pair.apply(cdt, value));
        }
        return Optional.empty();
    }
}
