/*
 * Static helpers for a graph schema, where a Structure maps type names to TypeDescriptions that
 * hold property lists and incoming and outgoing edge descriptions. A structure can be turned into
 * bytes or YAML-shaped maps and back, inferred from existing vertices, merged, or trimmed by
 * deletion sets. Validation walks a change list in order: it tracks the types of vertices created
 * earlier in the same list, and a STRUCTURE_SET switches later checks to the new structure.
 * Pruning produces the changes that bring an existing graph back into line with a structure.
 * finalizeProps keeps a required string display property in each type, and getDisplayProperty and
 * structureIsValid rely on it.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.PropertyValue;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.DataChange.DataChangeType;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.thrift.EdgeDescription;
import com.calbetia.graph.thrift.Property;
import com.calbetia.graph.thrift.PropertyValueDescription;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.StructureDeletions;
import com.calbetia.graph.thrift.TypeDescription;
import com.calbetia.graph.thrift.TypeDescriptionDeletions;
import com.calbetia.graph.thrift.Value;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.yaml.snakeyaml.Yaml;

import static com.calbetia.graph.ThriftTypeConversions.objectAsValue;
import static com.calbetia.graph.TypeConversions.asBoolean;
import static com.calbetia.graph.TypeConversions.getDouble;
import static com.calbetia.graph.TypeConversions.getLong;
import static com.calbetia.graph.messages.DataChange.DataChangeType.EDGE_CREATE;
import static com.calbetia.graph.messages.DataChange.DataChangeType.EDGE_DELETE;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class StructureFunctions {


  /**
   * Carries the offending change, the requested name and the permitted names. The message is built
   * from the cause, then the requested name, then the permitted names joined with commas; e.g.
   * cause "x", requested "Foo", permitted {A,B} gives "Structure violation due to x.  Foo  { A,B
   * }", with the order following set iteration.
   */
  public static class StructureViolation extends Exception {

    public final DataChange change;
    public final String requested;
    public final Set<String> permitted;

    public StructureViolation(DataChange dc, String requested, Set<String> permitted, String cause) {
      super(String.format("Structure violation due to %s.  %s  { %s }", cause,  requested, String.join(",", permitted)));
      this.change = dc;
      this.requested = requested;
      this.permitted = permitted;

    }
  }

//
// Serde
//

  public static byte[] toBytes(Structure structure) {
    // A null structure is written as one with an empty types map, so a structure is always
    // serialized.
    if (structure == null) {
      structure = new Structure(new HashMap<>());
    }
    try {
      return SerializedThriftObject.fromTBase(structure, false).toDB();
    }
    catch (Exception te) {
      // On failure this returns an empty byte array, which fromBytes reads back as the base
      // structure rather than an empty one.
      ActorSystemContainer.logError("Structure Functions - serializing", te);
      return "".getBytes();
    }
  }

  public static Structure fromBytes(byte[] bytes) {
    // An empty byte array stands for "no stored structure" and yields the default from the bundled
    // resource.
    if (bytes.length == 0) {
      return StructureFunctions.base();
    }
    try {
      // The deserializer can return other property kinds; anything that is not a Structure is
      // logged and replaced by the base structure.
      Object o = Serializer.deserializeProperty(bytes);
      if (o instanceof Structure) {
        return (Structure) o;
      }
      else {
        ActorSystemContainer.logError("Structure Functions - deserializing", new Exception("Serialized value is not a structure: " + o.getClass().getName()));
        return StructureFunctions.base();
      }
    }
    catch (Exception te) {
      ActorSystemContainer.logError("Structure Functions - deserializing", te);
      return StructureFunctions.base();
    }
  }

  public static Structure base() {
    // Loads PermissionsStructure.yaml from this class's package. Its top-level keys are type
    // names, parsed by fromMap; any failure is logged and gives a structure with no types.
    try (InputStream input = StructureFunctions.class.getResourceAsStream("PermissionsStructure.yaml")) {
      Yaml yaml = new Yaml();
      Map<String, Object> m = yaml.load(input);
      return StructureFunctions.fromMap(m);
    }
    catch (Exception e) {
      ActorSystemContainer.logError("structure deserialize", e);
      return new Structure(new HashMap<>());
    }
  }

  public static Structure inferFrom(Map<String, WVertex> verts) {
    Structure s = new Structure(new HashMap<>());
    verts.values().forEach(wv -> {
      if (!wv.type().equals("@untyped")) {
        if (s.types.containsKey(wv.type())) {
          s.types.put(wv.type(), merge(s.types.get(wv.type()), inferTypeFrom(verts, wv)));
        } else {
          s.types.put(wv.type(), inferTypeFrom(verts, wv));
        }
      }
    });
    return s;
  }

  public static TypeDescription inferTypeFrom(Map<String, WVertex> verts, WVertex wv) {
    // Every user property becomes an optional property typed by the class name of its value.
    // finalizeProps then adds or promotes a display property.
    TypeDescription td = new TypeDescription(new ArrayList<>(), new HashMap<>(), new HashMap<>(), false);
    wv.properties().forEach((k, v) -> {
      if (GraphFunctions.isUserProperty(k)) {
        td.properties.add(simpleProperty(k, PropertyValue.className(v)));
      }
    });
    finalizeProps(td.properties);
    // For each outgoing label with at least one neighbour, an edge description collects the
    // neighbours' types. Every neighbour id must be a key of verts, because its type is read from
    // there.
    wv.out().data().forEach((e, t) -> {
      if (!t.isEmpty() && ! td.outgoing.containsKey(e)) {
        td.outgoing.put(e, new EdgeDescription(new HashSet<>(), false));
      }
      t.forEach((tid) -> {
        td.outgoing.get(e).target.add(verts.get(tid).type());
      });
    });
    // Same as the outgoing loop, but for incoming edges, giving the types of the source vertices.
    wv.in().data().forEach((e, t) -> {
      if (!t.isEmpty() && ! td.incoming.containsKey(e)) {
        td.incoming.put(e, new EdgeDescription(new HashSet<>(), false));
      }
      t.forEach((tid) -> {
        td.incoming.get(e).target.add(verts.get(tid).type());
      });
    });
    return td;
  }

  /**
   * Returns the computed formula only when the type exists, declares the property and the property
   * has a computed list; otherwise empty.
   */
  public static Optional<List<String>> formulaFor(TypeDescription td, String prop) {
    if (td == null) {
      return Optional.empty();
    }
    Optional<Property> p = getProperty(td, prop);
    if (p.isPresent() && p.get().isSetComputed()) {
      return Optional.of(p.get().getComputed());
    }
    else {
      return Optional.empty();
    }
  }


//
// Map marshaller
//

  public static Structure fromMap(Map<String, Object> map) { return fromMap(map, StructureFunctions::typeDefFromMap); }

  /**
   * Each top-level entry becomes one type, parsed by the given function so callers can substitute
   * their own parser.
   */
  public static Structure fromMap(Map<String, Object> map, Function<Object, TypeDescription> tdFromMap) {
    Structure s = new Structure(new HashMap<>());
    map.forEach((k,v) -> s.types.put(k, tdFromMap.apply(v)));
    return s;
  }


  public static Property displayPlaceholder() {
    // A required string property named "Display Name" whose value is computed by "compose" with
    // the pattern "%s: %s" over @type and @id, e.g. "Person: 123".
    Property p = new Property("Display Name", true);
    p.setComputed(asList("compose", "%s: %s", "@type", "@id"));
    p.setType(Value.str(""));
    p.isRequired = true;
    return p;
  }

  public static void finalizeProps(List<Property> props) {
    Optional<Property> odn = props.stream().filter(p -> p.name.equals("@display")).findFirst();
    if (odn.isPresent()) {
      // if there's an @display property declared
      Property dn = odn.get();
      // Removing then inserting at 0 moves it to the front; e.g. [a, @display, b] becomes [Display
      // Name, a, b].
      props.remove(dn);
      props.add(0, dn);
      dn.name = "Display Name";
      dn.isRequired = true;
    }
    else {
      // if there isn't, add a display property - preferably the 1st string property - using the computed `compose` method
      List<Property> dprops = props.stream().filter(p -> p.isSetType() && p.type.isSetStr()).collect(toList());
      if (dprops.isEmpty()) {
        // no string properties exist, implicitly add the display property
        props.add(0, displayPlaceholder());
      }
      else {
        // If no string property is required yet, the first one becomes required, so it is the
        // first required string property.
        if (! dprops.stream().filter(p -> p.isRequired).findFirst().isPresent()) {
          dprops.get(0).isRequired = true;
        }
      }
    }
  }

  public static void finalizeProps(Collection<TypeDescription> types) {
    types.forEach(td -> finalizeProps(td.properties));
  }

  /**
   * Reads "properties" (a list), "in" and "out" (maps of label to edge) and "hidden"; missing keys
   * default to empty. A non-map value gives an empty, visible type and a warning.
   */
  public static TypeDescription typeDefFromMap(Object me) {
    if (! (me instanceof Map)) {
      ActorSystemContainer.logWarning("Structure deserialization", "invalid type description map");
      return new TypeDescription(new ArrayList<>(), new HashMap<>(), new HashMap<>(), false);
    }
    else {
      Map<String, Object> m = (Map<String, Object>)me;
      List<Property> properties = ((List<Object>) m.getOrDefault("properties", new ArrayList<>())).stream()
          .map(StructureFunctions::propertyFromMap).collect(toList());
      Map<String, EdgeDescription> in = ((Map<String, Object>) m.getOrDefault("in", new HashMap<>()))
          .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> edgeFromMap(e.getValue())));
      Map<String, EdgeDescription> out = ((Map<String, Object>) m.getOrDefault("out", new HashMap<>()))
          .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> edgeFromMap(e.getValue())));
      return new TypeDescription(properties, in, out, asBoolean(m.get("hidden")));
    }
  }


  public static Property propertyFromMap(Object me) {
    if (! (me instanceof Map)) {
      ActorSystemContainer.logWarning("Structure deserialization", "invalid type description map");
      return new Property("@error", false);
    }
    else {
      Map<String, Object> m = (Map<String, Object>)me;
      Property p = new Property((String)m.get("name"), asBoolean(m.get("required")));
      if (m.containsKey("computed")) {
        p.setComputed((List<String>)m.get("computed"));
      }
      if (m.containsKey("label")) {
        p.setLabel((String)m.get("label"));
      }
      if (m.containsKey("type")) {
        Optional<Value> ov = ThriftTypeConversions.exampleValueOfType((String)m.get("type"));
        if (ov.isPresent()) {
          p.setType(ov.get());
        }
        else {
          ActorSystemContainer.logWarning("Structure deserialization", "invalid type string " + m.get("type"));
        }
      }
      if (m.containsKey("description")) {
        p.setDescription(pvdFromMap(m.get("description")));
      }
      return p;
    }
  }

  public static EdgeDescription edgeFromMap(Object me) {
    if (! (me instanceof Map)) {
      ActorSystemContainer.logWarning("Structure deserialization", "invalid type description map");
      return new EdgeDescription(new HashSet<>(), false);
    }
    else {
      Map<String, Object> m = (Map<String, Object>)me;
      // The "target" list becomes a set, so duplicate target types collapse.
      EdgeDescription ed = new EdgeDescription(((List<String>) m.get("target")).stream().collect(toSet()),
          asBoolean(m.get("single")));
      if (m.containsKey("label")) {
        ed.setLabel((String)m.get("label"));
      }
      return ed;
    }
  }

  /**
   * "type" names the custom value type; "enumeration" and "properties" are copied only when
   * present.
   */
  public static PropertyValueDescription pvdFromMap(Object me) {
    if (! (me instanceof Map)) {
      ActorSystemContainer.logWarning("Structure deserialization", "invalid type description map");
      return new PropertyValueDescription("@error");
    }
    else {
      Map<String, Object> m = (Map<String, Object>)me;
      PropertyValueDescription pvd = new PropertyValueDescription((String)m.get("type"));
      if (m.containsKey("enumeration")) {
        pvd.setEnumeration((List<String>)m.get("enumeration"));
      }
      if (m.containsKey("properties")) {
        pvd.setProperties((Map<String, String>)m.get("properties"));
      }
      return pvd;
    }
  }



  /**
   * Produces the same map shape that fromMap and typeDefFromMap read, keyed by type name.
   */
  public static Map<String, Object> toMap(Structure structure) {
    Map<String, Object> m = new HashMap<>();
    structure.types.forEach((k,td) -> m.put(k, toMap(td)));
    return m;
  }

  public static Map<String, Object> toMap(TypeDescription td) {
    Map<String, Object> m = new HashMap<>();
    m.put("properties",td.properties.stream().map(StructureFunctions::toMap).collect(toList()));
    m.put("hidden", td.hidden);
    // "in" and "out" are written only when non-empty; the reader defaults them to empty maps, so
    // the round trip keeps them.
    if (! td.incoming.isEmpty()) {
      m.put("in", td.incoming.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> toMap(e.getValue()))));
    }
    if (! td.outgoing.isEmpty()) {
      m.put("out", td.outgoing.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> toMap(e.getValue()))));
    }
    return m;
  }

  public static Map<String, Object> toMap(EdgeDescription ed) {
    Map<String, Object> m = new HashMap<>();
    // "single" and "label" are written only when set, and the reader treats a missing "single"
    // through asBoolean.
    if (ed.single) {
      m.put("single", true);
    }
    if (ed.isSetLabel()) {
      m.put("label", ed.getLabel());
    }
    // The target set becomes a list whose order follows set iteration.
    m.put("target", ed.target.stream().collect(toList()));
    return m;
  }

  public static Map<String, Object> toMap(Property td) {
    Map<String, Object> m = new HashMap<>();
    m.put("name", td.name);
    // "required" is written only when true; every other optional field is written only when set.
    if (td.isRequired) {
      m.put("required", true);
    }
    if (td.isSetLabel()) {
      m.put("label", td.getLabel());
    }
    if (td.isSetType()) {
      // Written as a type name string, which propertyFromMap turns back into an example Value.
      m.put("type", ThriftTypeConversions.valueTypeName(td.getType()));
    }
    if (td.isSetDescription()) {
      m.put("description", toMap(td.getDescription()));
    }
    if (td.isSetComputed()) {
      m.put("computed", td.computed);
    }
    return m;
  }

  public static Map<String, Object> toMap(PropertyValueDescription pvd) {
    Map<String, Object> m = new HashMap<>();
    m.put("type", pvd.type);
    if (pvd.isSetEnumeration()) {
      m.put("enumeration", pvd.enumeration);
    }
    if (pvd.isSetProperties()) {
      m.put("properties", pvd.properties);
    }
    return m;
  }


  /**
   * Types named in removeTypes are dropped, types in editTypes get their own deletions applied,
   * and all others are carried over as the same TypeDescription objects.
   */
  public static Structure delete(Structure old, StructureDeletions deletions) {
    Structure merged = new Structure(new HashMap<>());
    old.types.forEach((k, v) -> {
      if (!deletions.removeTypes.contains(k)) {
        if (deletions.editTypes.containsKey(k)) {
          merged.types.put(k, delete(v, deletions.editTypes.get(k)));
        } else {
          merged.types.put(k, v);
        }
      }
    });
    return merged;
  }

  public static TypeDescription delete(TypeDescription old, TypeDescriptionDeletions deletions) {
    // Drops the named properties. Properties listed in removeCustomTypes are copied before their
    // description is unset, so the old type's property is not changed by that step.
    List<Property> properties = old.properties.stream()
        .filter(p -> !deletions.removeProperties.contains(p.name))
        .map(p -> {
          if (p.isSetDescription() && deletions.removeCustomTypes.contains(p.name)) {
            Property p2 = new Property(p);
            p2.unsetDescription();
            return p2;
          }
          else {
            return p;
          }
        }).collect(toList());
    // Runs again because a removed display property must be replaced by another one or by the
    // placeholder.
    finalizeProps(properties);
    return new TypeDescription(properties,
        delete(old.incoming, deletions.removeEdgesIn),
        delete(old.outgoing, deletions.removeEdgesOut),
        old.hidden);
  }

  /**
   * Keeps every edge whose label is not in the deletion set.
   */
  public static Map<String, EdgeDescription> delete(Map<String, EdgeDescription> old, Set<String> deletions) {
    return old.entrySet().stream()
        .filter(e -> !deletions.contains(e.getKey()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Merge structures - note that the right side structure takes priority
   * e.g. if it's property lists are in a different order those are used.
   */
  public static Structure merge(Structure old, Structure newStructure) {
    // Types only in the old structure are kept as they are; types in the new one are merged with
    // any old type of the same name.
    Structure merged = new Structure(new HashMap<>());
    merged.types.putAll(old.types);
    newStructure.types.forEach((k,td) -> {
      merged.types.put(k, merge(merged.types.get(k), td));
    });
    return merged;
  }


  /**
   * With no old type, the new one is used as it is. Otherwise the new properties come first in
   * their own order, each merged with the old property of the same name, and then old-only
   * properties are appended; e.g. old [a,b,c] and new [c,a] give [c,a,b]. The new type wins per
   * edge label, while old-only labels are kept, and hidden comes from the new type.
   */
  public static TypeDescription merge(TypeDescription old, TypeDescription newTD) {
    if (old == null) {
      return newTD;
    }
    TypeDescription merged = new TypeDescription(new ArrayList<>(), new HashMap<>(), new HashMap<>(), newTD.hidden);
    final Set<String> newNames = newTD.properties.stream().map(p -> p.name).collect(toSet());
    newTD.properties.forEach(p -> merged.properties.add(merge(getPropertyNullable(old, p.name), p)));
    old.properties.stream().filter(p -> !newNames.contains(p.name)).forEach(p -> merged.properties.add(p));
    newTD.outgoing.forEach((label, ed) -> merged.outgoing.put(label, ed));
    old.outgoing.keySet().stream().filter(label -> !newTD.outgoing.containsKey(label)).forEach(label ->
        merged.outgoing.put(label, old.outgoing.get(label))
    );
    newTD.incoming.forEach((label, ed) -> merged.incoming.put(label, ed));
    old.incoming.keySet().stream().filter(label -> !newTD.incoming.containsKey(label)).forEach(label ->
        merged.incoming.put(label, old.incoming.get(label))
    );

    return merged;
  }

  /**
   * Name, required flag and description come only from the new property; computed and label come
   * from the new one, else the old one.
   */
  public static Property merge(Property old, Property newP) {
    if (old == null) {
      return newP;
    }
    Property merged = new Property(newP.name, newP.isRequired);
    if (newP.isSetDescription()) {
      merged.setDescription(newP.getDescription());
    }
    if (newP.isSetComputed()) {
      merged.setComputed(newP.getComputed());
    }
    else if (old.isSetComputed()) {
      merged.setComputed(old.getComputed());
    }
    // A type is kept only when both sides set one and typesMatch accepts the new against the old;
    // if only one side has a type, the merged property has none.
    if ((newP.isSetType() && old.isSetType()) && typesMatch(newP.type, old.type)) {
      merged.setType(newP.type);
    }
    if (newP.isSetLabel()) {
      merged.setLabel(newP.getLabel());
    }
    else if (old.isSetLabel()) {
      merged.setLabel(old.getLabel());
    }
    return merged;
  }

  /**
   * The type name is turned into an example value; "LongString" and "URL" also get a description
   * naming that custom type, which typeNameString prefers over the value type.
   */
  public static Property simpleProperty(String name, String type) {
    Property p = new Property(name, false);
    Optional<Value> v = ThriftTypeConversions.exampleValueOfType(type);
    if (v.isPresent()) {
      p.setType(v.get());
    }
    if (type.equals("LongString") || type.equals("URL")) {
      p.setDescription(new PropertyValueDescription(type));
    }
    return p;
  }

  public static Property computedProperty(String name, Value type, List<String> formula) {
    Property p = new Property(name, false);
    p.setType(type);
    p.setComputed(formula);
    return p;
  }


  /**
   * The display property is the first property that is required and string-typed, which
   * finalizeProps arranges; returns null if there is none or td is null.
   */
  public static Property getDisplayProperty(TypeDescription td) {
    if (td == null) {
      return null;
    }
    Optional<Property> dp = td.properties.stream()
        .filter(p -> p.isRequired && p.isSetType() && p.type.isSetStr())
        .findFirst();
    if (dp.isPresent()) {
      return dp.get();
    }
    else {
      return null;
    }
  }


  /**
   * Matches by exact name and returns the first hit; a null type description gives empty.
   */
  public static Optional<Property> getProperty(TypeDescription td, String name) {
    if (td == null) {
      return Optional.empty();
    }
    return td.properties.stream().filter(p -> p.name.equals(name)).findFirst();
  }

  public static Value getPropertyType(TypeDescription td, String name) {
    Optional<Property> op = getProperty(td, name);
    if (op.isPresent() && op.get().isSetType()) {
      return op.get().type;
    }
    else {
      return null;
    }
  }

  public static Property getPropertyNullable(TypeDescription td, String name) {
    Optional<Property> p = getProperty(td, name);
    if (p.isPresent()) {
      return p.get();
    }
    else {
      return null;
    }
  }


  /**
   * Property names in declared order, or nothing for a type the structure lacks.
   */
  public static Stream<String> propertyKeysForType(Structure structure, String type) {
    if (structure.types.containsKey(type)) {
      return structure.types.get(type).properties.stream().map(p -> p.name);
    }
    else {
      return Stream.empty();
    }
  }


  /**
   * Unions the target types of one edge label across the starting types, following outgoing or
   * incoming descriptions. Unknown types or labels add nothing; e.g. {Person} with outgoing "owns"
   * targeting {Car, House} gives {Car, House}.
   */
  public static Set<String> typesReached(Structure structure, Set<String> startingTypes, String edge, Boolean outgoing) {
    Set<String> tt = new HashSet<>();
    if (startingTypes.isEmpty()) {
      return tt;
    }
    for (String type : startingTypes) {
      if (structure.types.containsKey(type)) {
        TypeDescription td = structure.types.get(type);
        Map<String, EdgeDescription> edges = outgoing ? td.outgoing : td.incoming;
        if (edges.containsKey(edge)) {
          tt.addAll(edges.get(edge).target);
        }
      }
    }
    return tt;
  }

  public static Map<String, Long> typeCount(TraversableGraph graph) {
    Map<String, Long> counts = new HashMap<>();
    Structure s = graph.structure();
    // Every structure type starts at zero, so types without vertices still appear; vertices whose
    // type is not in the structure are not counted.
    s.types.keySet().stream().forEach((tn) -> counts.put(tn, 0L));
    graph.vertices().forEachRemaining(v -> {
      String t = GraphFunctions.typeOf(v);
      if (counts.containsKey(t)) {
        counts.put(t, counts.get(t) + 1);
      }
    });
    return counts;
  }


  public static String typeNameString(TypeDescription td, String property) {
    Optional<Property> op = getProperty(td, property);
    if (! op.isPresent()) {
      return "@untyped";
    }
    else {
      Property p = op.get();
      if (p.isSetDescription()) {
        return p.description.type;
      } else if (p.isSetType()) {
        return ThriftTypeConversions.valueTypeName(p.getType());
      } else {
        return "*";
      }
    }
  }

//
// Validate data changes against a structure
//

  /**
   * validate one or more data changes against a structure.
   * The combined effects of the changes are checked, i.e. one change can be used to reverse / modify another
   * Callers should wrap this method in try/catch and handle or propagate StructureViolation
   * @param s the structure
   * @param dcs a list of data changes
   *
   * @throws StructureViolation
   */
  public static void validate(Structure s, DataChange... dcs) throws StructureViolation {
    validate(s, Arrays.asList(dcs));
  }

  /**
   * validate a list of data changes, wrapped in a ChangeSet
   * A structure set anywhere in the change list causes the following changes to be checked with the new structure
   * The combined effects of the changes are checked, i.e. one change can be used to reverse / modify another
   * Callers should wrap this method in try/catch and handle or propagate StructureViolation
   * @param s the structure
   * @param dcs a list of data changes
   *
   * @throws StructureViolation
   */
  public static void validate(Structure s, List<DataChange> dcs) throws StructureViolation {
    // Validates against a fresh graph with structure s, so only the changes themselves and the
    // types they create are seen.
    validate(WGraph.newGraph(s), new ChangeSet(dcs));
  }

  /**
   * validate a standalone list of changes.
   * The first change must be a structure set; the remaining changes are checked against that structure
   * The combined effects of the changes are checked, i.e. one change can be used to reverse / modify another
   * Callers should wrap this method in try/catch and handle or propagate StructureViolation
   * @param dcs a list of data changes
   *
   * @throws StructureViolation
   */
  public static void validate(List<DataChange> dcs) throws StructureViolation {
    if (dcs.isEmpty()) {
      return;
    }
    else if (dcs.get(0).type != DataChangeType.STRUCTURE_SET) {
      // Stand-alone validation needs a structure to check against, and it is taken only from the
      // first change.
      throw new StructureViolation(dcs.get(0), "", new HashSet<>(), "Stand alone validation on a change list. First change is not a structure set");
    }
    else {
      Structure s = dcs.get(0).structure();
      validate(s, dcs.subList(1, dcs.size()));
    }
  }

  /**
   * Validate a list of DataChanges against a graph and structure
   * Callers should wrap this method in try/catch and handle or propagate StructureViolation
   * @throws StructureViolation
   */
  public static void validate(WGraph graph, ChangeSet edits) throws StructureViolation {
    Structure s = graph.structure();
    Map<String, String> newVertexTypes = new HashMap<>();
    // A vertex's type comes from a VERTEX_CREATE earlier in this set, else from the graph, else
    // "@untyped".
    Function<String, String> typeFromID = (id) -> {
      if (newVertexTypes.containsKey(id)) {
        return newVertexTypes.get(id);
      }
      else if (graph.vertices().containsKey(id)) {
        return graph.vertices().get(id).type();
      }
      else {
        return "@untyped";
      }
    };

    // Changes are checked in order, so a structure set or vertex creation affects only later
    // changes. Change kinds not listed in the switch pass unchecked.
    for (DataChange dc : edits.changes) {
      switch (dc.type) {
        case STRUCTURE_SET:
          // A new structure must give every type a display property before later changes are
          // checked against it.
          structureIsValid(dc);
          s = dc.structure();
          break;
        case VERTEX_CREATE: {
          // The type comes from the created vertex's "@type" value, defaulting to "@untyped".
          String type = (String) dc.valueMap().getOrDefault("@type", "@untyped");
          if (type.equals("@untyped")) {
            // new untyped vertices are always valid
            newVertexTypes.put(dc.vertexId, type);
          } else if (! s.types.containsKey(type)) {
            throw new StructureViolation(dc, type, s.types.keySet(), "creation of new vertex with unknown type");
          }
          else {
            TypeDescription td = s.types.get(type);
            for (Map.Entry<String, Object> e : dc.valueMap().entrySet()) {
              if (GraphFunctions.isUserProperty(e.getKey())) {
                validateProperty(dc, type, td, e.getKey(), e.getValue());
              }
            }
            // Names whose values are not unset. Every required, non-computed property must appear
            // here; e.g. a required "name" given as an empty value fails.
            Set<String> setProps = dc.valueMap().entrySet().stream().filter(e -> !isUnset(e.getValue())).map(Map.Entry::getKey).collect(toSet());
            Optional<Property> missingRequired = td.properties.stream().filter(p -> p.isRequired && !p.isSetComputed() && !setProps.contains(p.name)).findAny();
            if (missingRequired.isPresent()) {
              throw new StructureViolation(dc, missingRequired.get().name, setProps, "vertex created without required properties");
            } else {
              newVertexTypes.put(dc.vertexId, type);
            }
          }
          break;
        }
        case PROPERTY_SET: {
          // Properties on untyped vertices, or on vertices whose type is missing from the current
          // structure, are not checked.
          String type = typeFromID.apply(dc.vertexId);
          if (type.equals("@untyped")) {
            break;
          }
          TypeDescription td = s.types.get(type);
          if (td == null) {
            break;
          }
          validateProperty(dc, type, td, dc.propertyName, dc.value);
          break;
        }
        case EDGE_CREATE: {
          String type = typeFromID.apply(dc.vertexId);
          if (type.equals("@untyped")) {
            break;
          }
          TypeDescription td = s.types.get(type);
          if (td == null) {
            break;
          }
          // The label must be declared as outgoing on the source type; the target's type only
          // matters for the single-incoming check below.
          if (! td.outgoing.containsKey(dc.edgeLabel)) {
            throw new StructureViolation(dc, dc.edgeLabel, td.outgoing.keySet(), "creation of unknown edge from a " + type);
          }
          String targetType = typeFromID.apply(dc.edgeTargetID);
          TypeDescription targetTD = s.types.get(targetType);
          // An edge marked single on the source side allows at most one such edge out of this
          // vertex.
          if (td.outgoing.get(dc.edgeLabel).single) {
            validateSingleEdge(dc, edits.changes, graph, Direction.OUT);
          }
          // The target side is checked only when the target has a known type that declares this
          // label as single incoming.
          if (! targetType.equals("@untyped") && targetTD != null) {
            if (targetTD.incoming.containsKey(dc.edgeLabel) && targetTD.incoming.get(dc.edgeLabel).single) {
              validateSingleEdge(dc, edits.changes, graph, Direction.IN);
            }
          }
          break;
        }
      }
    }
  }

  /**
   * Validate singleton edges
   * This occurs on edge creations
   * @param direction direction of the checked edge
   * @throws StructureViolation
   */
  static void validateSingleEdge(DataChange dc, List<DataChange> changes, WGraph g, Direction direction) throws StructureViolation {

    // Counts edge creations and deletions with the same label anywhere in the whole change list,
    // including dc itself, restricted to the same source (OUT) or target (IN) vertex.
    Stream<DataChange> edgeChanges = changes.stream()
        .filter(c -> (c.type == EDGE_CREATE || c.type == EDGE_DELETE) && c.edgeLabel.equals(dc.edgeLabel));

    String id, dir;
    boolean alreadyExists;
    if (direction == Direction.OUT) {
      id = dc.vertexId;
      dir = "from";
      edgeChanges = edgeChanges.filter(c -> c.vertexId.equals(id));
      alreadyExists = g.vertices().containsKey(id)
          && g.vertices().get(id).out().data().containsKey(dc.edgeLabel)
          && !g.vertices().get(id).out().data().get(dc.edgeLabel).isEmpty();
    }
    else {
      id = dc.edgeTargetID;
      dir = "to";
      edgeChanges = edgeChanges.filter(c -> c.edgeTargetID.equals(id));
      alreadyExists = g.vertices().containsKey(id)
          &&  g.vertices().get(id).in().data().containsKey(dc.edgeLabel)
          && !g.vertices().get(id).in().data().get(dc.edgeLabel).isEmpty();
    }

    // Creations add one and deletions subtract one, and an existing edge in the graph adds one
    // more. E.g. an existing edge, one delete and one create give 1 - 1 + 1 = 1, which passes; an
    // existing edge plus one create gives 2, which fails.
    long nadded = edgeChanges.mapToLong(c -> c.type == EDGE_CREATE ? 1 : -1).sum();
    if (alreadyExists) {
      nadded += 1;
    }
    if (nadded > 1) {
      throw new StructureViolation(dc, dc.edgeLabel, Collections.EMPTY_SET, String.format("attempt to create %d singleton %s edges %s %s", nadded, dc.edgeLabel, dir, id));
    }
  }

  /**
   * Each type in the new structure must have a required string property to act as its display
   * property.
   */
  static void structureIsValid(DataChange dc) throws StructureViolation {
    for (Map.Entry<String, TypeDescription> td : dc.structure().types.entrySet()) {
      Property dn = getDisplayProperty(td.getValue());
      if (dn == null) {
        throw new StructureViolation(dc, td.getKey(), new HashSet<>(), "new structure specifies type with no display property");
      }
    }
  }

  /**
   * System properties are ignored. An undeclared property may only be unset, a required
   * non-computed property may not be unset, and a set value must match the declared type and may
   * not target a property with noOverride set.
   */
  public static void validateProperty(DataChange dc, String type, TypeDescription td, String key, Object value) throws StructureViolation {
    if (! GraphFunctions.isUserProperty(key)) {
      return;
    }
    Optional<Property> op = getProperty(td, key);
    if (! op.isPresent()) {
      if (isUnset(value)) {
        return;
      }
      else {
        throw new StructureViolation(dc, key,
            td.properties.stream().map(Property::getName).collect(toSet()),
            "setting an unknown property on a " + type);
      }
    }
    Property p = op.get();
    if (isUnset(value)) {
      if (p.isRequired && ! p.isSetComputed()) {
        throw new StructureViolation(dc, key, new HashSet<>(), "attempt to delete required property");
      }
    }
    else {
      // Only the presence of noOverride is tested, not its value.
      if (p.isSetNoOverride()) {
        throw new StructureViolation(dc, key, Collections.EMPTY_SET, "attempt to set computed property " + key + " on " + type + ", which specifies no override");
      }
      if (p.isSetType() && (! (typesMatch(value, p.type)))) {
        throw new StructureViolation(dc, key, Collections.singleton(ThriftTypeConversions.valueTypeName(p.type)), "attempt to set property to incompatible type " + ThriftTypeConversions.valueTypeName(objectAsValue(value)));
      }
    }
  }

  /**
   * An unset value matches any type, equal set fields match, and a string is accepted where an ID
   * is declared; e.g. a string for an ID property passes, but an ID value for a string property
   * does not.
   */
  static boolean typesMatch(Object o, Value v2) {
    Value v1 = objectAsValue(o);
    return isUnset(v1) || v1.getSetField().equals(v2.getSetField())
        || (v1.isSetStr() && v2.isSetId()); // string type allowed for ID but not vice versa
  }

  /**
   * A value counts as unset when its Value form is empty by ThriftTypeConversions.isEmpty.
   */
  public static boolean isUnset(Object o) {
    return ThriftTypeConversions.isEmpty(objectAsValue(o));
  }


  public static <T> Stream<T> streamOf(Iterator<T> iterator) {
    // Wraps the iterator in a lazy, sequential, ordered stream; the iterator is consumed as the
    // stream runs.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
  }


  public static boolean allowsEdgeTo(String label, String targetType, TypeDescription td) {
    // Labels starting with "@" or "_" are always allowed; other labels need the target type listed
    // for that outgoing label.
    if (label.startsWith("@") || label.startsWith("_")) {
      return true;
    }
    else {
      return td.outgoing.containsKey(label) && td.outgoing.get(label).target.contains(targetType);
    }
  }

  public static List<DataChange> prune(TraversableGraph graph, Structure structure) {
    // Collects the pruning changes of every vertex in the graph into one list.
    Stream<DataChange> deletions = streamOf(graph.traversableVertices())
        .flatMap(v -> prune(v, structure));
    return deletions.collect(Collectors.toList());
  }

  /**
   * produce a stream of data changes of which if applied to the given vertex will bring it back into line with the given structure
   */
  public static Stream<DataChange> prune(TraversableVertex vert, Structure structure) {
    String type = GraphFunctions.typeOf(vert);
    // System vertices and untyped vertices are left alone. A vertex whose type the structure lacks
    // is deleted as a whole instead of being fixed piece by piece.
    if (vert.property("@system").isPresent() || type.equals("@untyped")) {
      return Stream.empty();
    }
    else {
      if (! structure.types.containsKey(type)) {
        return Stream.of(DataChange.vertexDelete(vert.id()));
      } else {
        TypeDescription td = structure.types.get(type);
        // Combines property fixes with deletions of outgoing edges that the source type does not
        // allow. Edges whose target type is missing from the structure are skipped here.
        return Stream.concat(
            streamOf(vert.properties())
                .map(p -> fixProperty(p.key(), p.value(), vert.id(), td))
                .filter(dc -> dc != null),
            streamOf(vert.edges(Direction.OUT))
                .filter(e -> {
                  String targetType = GraphFunctions.typeOf(e.inVertex());
                  return structure.types.containsKey(targetType) && ! allowsEdgeTo(e.label(), targetType, td);
                }).map(e -> DataChange.edgeDelete(vert.id(), e.label(), GraphFunctions.guid(e.inVertex())))
        );
      }
    }
  }

  /**
   * Returns null when nothing needs changing. An undeclared user property is set to null, and a
   * declared typed property with the wrong type is set to the value cast to that type.
   */
  public static DataChange fixProperty(String key, Object value, String vertId, TypeDescription td) {
    if (value == null) {
      return null;
    }
    if (! GraphFunctions.isUserProperty(key)) {
      return null;
    }
    if (! getProperty(td, key).isPresent()) {
      return DataChange.propertySet(vertId, key, null);
    }
    Property p = getProperty(td, key).get();
    if (! p.isSetType()) {
      return null;
    }
    if (typesMatch(value, p.type)) {
      return null;
    }
    else {
      // castValue can return null, in which case the property is set to null; e.g. a string for a
      // MAP_V property without a URL description.
      return DataChange.propertySet(vertId, key, castValue(value, p.type, p.description));
    }
  }

  public static Object castValue(Object value, Value type, PropertyValueDescription pvd) {
    // The target is chosen by the Value's set field: text-like kinds use toString, INTEGER uses
    // getLong, NUMBER uses getDouble and BIT uses asBoolean.
    switch (type.getSetField().name()) {
      case "STR":
      case "ERROR_MESSAGE":
      case "ID":
        return value.toString();
      case "INTEGER":
        return getLong(value);
      case "NUMBER":
        return getDouble(value);
      case "BIT":
        return asBoolean(value);
      case "MAP_V":
        // A string becomes a URL map only when the description names "URL", with both "url" and
        // "text" set to the string; every other case reaches the final null.
        if (value instanceof String && pvd != null && pvd.type.equals("URL")) {
          Map<String, String> m = new HashMap<>();
          m.put("url", value.toString());
          m.put("text", value.toString());
          return m;
        }
    }
    return null;
  }

  public static void setCustomType(Structure s, String type, String prop, String custom) {
    // Changes the structure in place, and only when the property exists and has no description
    // yet; a missing type gives no property, so nothing happens.
    Optional<Property> p = getProperty(s.types.get(type), prop);
    if (p.isPresent() && ! p.get().isSetDescription()) {
      p.get().setDescription(new PropertyValueDescription(custom));
    }
  }

  public static boolean edgeIsSingleIncoming(Structure s, String type, String label) {
    EdgeDescription ed;
    TypeDescription otd = s.types.get(type);
    if (otd == null) {
      return false;
    }
    else {
      // Only the first target type of the outgoing edge is examined, by set iteration order. The
      // result is true only when that type declares the same label as incoming with single set and
      // true.
      ed = otd.outgoing.get(label);
      if (ed == null || ed.target.isEmpty()) {
        return false;
      }
      String target = ed.target.iterator().next();
      TypeDescription itd = s.types.get(target);
      if (itd == null) {
        return false;
      }
      else {
        ed = itd.incoming.get(label);
        return ed != null && ed.isSetSingle() && ed.single;
      }
    }
  }

}
