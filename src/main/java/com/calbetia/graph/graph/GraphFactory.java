/*
 * Builds immutable WGraph instances, and ChangeSets against an existing graph, by turning YAML
 * documents, traversal reports, TinkerPop graphs or vertex iterators into a list of DataChange
 * records and then applying that list. YAML top-level keys are vertex ids mapped to vertex maps,
 * where keys starting with "_" carry metadata ("_type", "_edges", "_delete_edges", and a top-level
 * "_STRUCTURE") rather than properties. When reading TinkerPop vertices that are not
 * TraversableVertex, and edges from traversal reports, the FilterSet's vertex, edge and property
 * predicates decide what is kept. Property keys and edge labels from TinkerPop pass through
 * stripNamespace.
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
import com.calbetia.graph.messages.Triple;
import com.calbetia.graph.migration.DSv2Structure;
import com.calbetia.graph.thrift.Structure;
import com.calbetia.graph.thrift.Value;
import com.calbetia.graph.traversal.FlatMapIterator;
import com.calbetia.graph.traversal.MappingIterator;
import com.calbetia.graph.traversal.Report;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.javatuples.Pair;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class GraphFactory {

	/**
	 * Predicates consulted by fromSource, fromVertices, readTinkerpopVertex and copyPropsFrom; the
	 * YAML readers never use them.
	 */
	public final Filters.FilterSet filters;

	public GraphFactory(Filters.FilterSet filters) {
		this.filters = filters;
	}

	public static Map<String, Object> propsFromYamlMap(Map<String, Object> yamlMap) {
		Map<String, Object> props = new HashMap<>();
		yamlMap.forEach((k, val) -> {
			Object pv = PropertyValue.decode(val);

			if (!k.startsWith("_")) {
				if (pv.equals("@DELETE")) {
					props.put(k, null);
				} else {
					props.put(k, pv);
				}
			} else {
				if (!(k.equals("_type") || k.equals("_edges") || k.equals("_delete_edges"))) {
					props.put("@" + k.substring(1, k.length()), pv);
				}
			}
		});
		return props;
	}

	/**
	 * Lazily flattens a map of edge label to target-id list into (label, target) pairs, so {knows:
	 * [a, b]} yields (knows, a) then (knows, b). Each value must be a List of strings, or a
	 * ClassCastException is thrown when that label is reached.
	 */
	public static Iterator<Pair<String, String>> edgesFromYamlMap(Map<String, Object> m) {
		return new FlatMapIterator<>(m.keySet().iterator(), (edgeLabel) -> {
			Iterator<String> targets = ((List<String>) m.get(edgeLabel)).iterator();
			return new MappingIterator<>(targets, target -> Pair.with(edgeLabel, target));
		});
	}

	public WGraph fromYaml(InputStream input) throws Exception {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> m = (Map<String, Object>) yaml.load(input);

		List<DataChange> changes = new ArrayList<>();
		m.forEach((k, v) -> {
			Map<String, Object> vm = (Map<String, Object>) v;
			if (!k.startsWith("_")) {
				Map<String, Object> props = propsFromYamlMap(vm);
				props.put("@type", vm.getOrDefault("_type", "untyped"));
				changes.add(DataChange.vertexCreate(k, props));

				Map<String, Object> edges = (Map<String, Object>) vm.getOrDefault("_edges", new HashMap<String, Object>());
				edgesFromYamlMap(edges).forEachRemaining(pair -> {
					changes.add(DataChange.edgeCreate(k, pair.getValue0(), pair.getValue1()));
				});
			}
		});
		ChangeSet.sort(changes);
		// With a _STRUCTURE section the graph starts from that structure and withChanges gets
		// false; without one it starts from an empty graph and gets true.
		if (m.containsKey("_STRUCTURE")) {
			Structure structure = StructureFunctions.fromMap((Map<String, Object>) m.get("_STRUCTURE"));
			return WGraph.newGraph(structure).withChanges(changes, false);
		}
		return WGraph.newGraph().withChanges(changes, true);
	}

	/**
	 * Makes two passes over source.traversal, so its iterator() must yield the same paths each
	 * time. The first pass creates each distinct vertex named by a step, copying all of its
	 * properties from loadPropertiesFrom by guid. The second adds each step's edge triple that
	 * passes the edge filter.
	 */
	public WGraph fromSource(Report source, TraversableGraph loadPropertiesFrom) {
		List<DataChange> changes = new ArrayList<>();
		changes.add(DataChange.structureSet(loadPropertiesFrom.structure()));
		List<String> ids = new ArrayList<>();

		source.traversal.iterator().forEachRemaining(p -> {
			p.stepNames().forEach(n -> {
				Vertex v = p.getV(n);
				String id = GraphFunctions.guid(v);

				// ids keeps a vertex reached by several steps or paths from being created twice;
				// being a List, each check scans every id seen so far.
				if (!ids.contains(id)) {
					changes.add(DataChange.vertexCreate(id, GraphFunctions.propertiesMap(
						loadPropertiesFrom.getVertex(id), vp -> true)));
					ids.add(id);
				}
			});
		});
		source.traversal.iterator().forEachRemaining(p -> {
			p.stepNames().forEach(n -> {
				Triple t = source.edgeTriple(p, n);
				// A step with no edge triple gives null and adds nothing.
				if (t != null) {
					if (filters.edge.apply(t)) {
						changes.add(DataChange.edgeCreate(t.source, t.label, t.target));
					}
				}
			});
		});
		return WGraph.newGraph().withChanges(changes, false);
	}

	/**
	 * TraversableGraph input keeps its own structure via fromTraversableGraph; any other graph has
	 * its structure read with GraphFunctions.getStructure.
	 */
	public WGraph fromGraph(Graph graph) {
		if (graph instanceof TraversableGraph) {
			return fromTraversableGraph((TraversableGraph) graph);
		}
		Structure s = GraphFunctions.getStructure(graph);
		return fromVertices(graph.vertices(), s);
	}

	/**
	 * No vertex filter is applied here, unlike fromVertices; the structure change is added first
	 * and the whole list is then sorted with ChangeSet.sort.
	 */
	public WGraph fromTraversableGraph(TraversableGraph g) {
		List<DataChange> changes = new ArrayList<>();
		changes.add(DataChange.structureSet(g.structure()));
		g.traversableVertices().forEachRemaining(v -> {
			changes.addAll(vertexChangeStream(v).collect(Collectors.toList()));
		});
		ChangeSet.sort(changes);
		return WGraph.fromChangeList(changes);
	}

	/**
	 * Vertices failing the vertex filter are dropped before conversion. A non-null structure is
	 * inserted at index 0 so it precedes every vertex change; the list is not sorted.
	 */
	public WGraph fromVertices(Iterator<Vertex> vs, Structure s) {
		Stream<Vertex> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(vs, Spliterator.ORDERED),
			false);
		List<DataChange> changes = stream
			.filter(filters.vertex::apply)
			.flatMap(this::vertexChangeStream)
			.collect(Collectors.toList());
		if (s != null) {
			changes.add(0, DataChange.structureSet(s));
		}
		return WGraph.fromChangeList(changes);
	}

	public static ChangeSet changesFromYaml(TraversableGraph baseGraph, InputStream graphYaml) throws Exception {
		Yaml yaml = new Yaml(new SafeConstructor());
		Map<String, Object> m = (Map<String, Object>) yaml.load(graphYaml);

		List<DataChange> dcs = new ArrayList<>();
		if (m.containsKey("_STRUCTURE")) {
			// The YAML structure is merged into the base graph's structure instead of replacing
			// it.
			Structure newStructure = StructureFunctions.merge(baseGraph.structure(),
				DSv2Structure.fromAnyMap((Map<String, Object>) m.get("_STRUCTURE")));
			StructureFunctions.finalizeProps(newStructure.types.values());
			dcs.add(DataChange.structureSet(newStructure));
			// Removed so the vertex loop below never casts the structure map as a vertex.
			m.remove("_STRUCTURE");
		}
		m.forEach((id, v) -> {
			if (v.equals("@DELETE")) {
				if (baseGraph.wgraph().vertices().containsKey(id)) {
					dcs.add(DataChange.vertexDelete(id));
				}
			} else {
				Map<String, Object> vm = (Map<String, Object>) v;
				Map<String, Object> props = propsFromYamlMap(vm);
				if (!baseGraph.wgraph().vertices().containsKey(id)) {
					props.put("@type", vm.getOrDefault("_type", "untyped"));
					dcs.add(DataChange.vertexCreate(id, props));
				} else {
					// For an existing vertex each decoded property becomes its own propertySet,
					// with null for "@DELETE"; "_type" is dropped by propsFromYamlMap, so an
					// existing vertex's type stays as it is.
					props.forEach((key, val) -> {
						dcs.add(DataChange.propertySet(id, key, val));
					});
					if (vm.containsKey("_delete_edges")) {
						WVertex vert = baseGraph.wgraph().vertices().get(id);
						Object delEdges = vm.get("_delete_edges");
						// _delete_edges: true deletes every outgoing edge the base vertex has,
						// while a label-to-targets map deletes only the listed edges.
						if (delEdges instanceof Boolean && (Boolean)delEdges) {
							vert.out().arcIterator().forEachRemaining(p -> dcs.add(DataChange.edgeDelete(id, p.getValue0(), p.getValue1())));
						} else {
							Map<String, Object> delEdgesMap = (Map<String, Object>) delEdges;
							edgesFromYamlMap(delEdgesMap).forEachRemaining(p -> {
									dcs.add(DataChange.edgeDelete(id, p.getValue0(), p.getValue1()));
							});
						}
					}
				}
				Map<String, Object> edges = (Map<String, Object>) vm.getOrDefault("_edges", new HashMap<String, Object>());
				edgesFromYamlMap(edges).forEachRemaining(p -> {
					dcs.add(DataChange.edgeCreate(id, p.getValue0(), p.getValue1()));
				});
			}
		});
		ChangeSet.sort(dcs);
		return new ChangeSet(dcs);
	}

	/**
	 * Every vertex, TinkerPop or not, is first normalised to a WVertex, whose asChanges supplies
	 * the records.
	 */
	protected Stream<DataChange> vertexChangeStream(Vertex v) {
		return readTinkerpopVertex(v).asChanges().stream();
	}

	/**
	 * A TraversableVertex's own wvertex is returned unchanged, so no filter applies to it. Other
	 * vertices get their guid, or a random UUID when it is null, the filtered properties and the
	 * outgoing edges passing the edge filter; incoming edges are not read.
	 */
	protected WVertex readTinkerpopVertex(Vertex v) {
		if (v instanceof TraversableVertex) {
			return ((TraversableVertex) v).wvertex;
		}
		String id = GraphFunctions.guid(v);
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		WVertex.Builder b = new WVertex.Builder(id);

		b.props.putAll(copyPropsFrom(v));

		v.edges(Direction.OUT).forEachRemaining(e -> {
			Triple t = new Triple(e);
			if (filters.edge.apply(t)) {
				// The edge filter sees the namespaced label, and only the stored label is
				// stripped.
				t.label = stripNamespace(t.label);
				b.withEdge(Direction.OUT, t.label, t.target);
			}
		});
		return b.build();
	}

	protected Map<String, Object> copyPropsFrom(Vertex from) {
		Map<String, Object> map = new HashMap<>();
		from.properties().forEachRemaining(p -> {
			if (filters.property.apply(p)) {
				Object val;
				if (p.key().equals("@uid")) {
					val = p.value().toString();
					if (val.equals("-1")) {
						val = "";
					}
				} else if (!(p.value() instanceof byte[])) {
					val = p.value();
				} else {
					try {
						val = Serializer.deserializeProperty((byte[]) p.value());
						if (val instanceof Value) {
							val = ThriftTypeConversions.readValue((Value) val);
						}
					} catch (Exception e) {
						ActorSystemContainer.logError("deserializing property", e);
						val = new String((byte[]) p.value());
					}
				}
				map.put(stripNamespace(p.key()), val);
			}
		});
		return map;
	}

	/**
	 * Keys starting with "@" and keys without the "titanUser" prefix come back as they are.
	 * Otherwise the prefix plus one more character is cut, then everything up to and including the
	 * first ".", so "titanUser_3.name" becomes "3.name" and then "name"; with no "." left, nothing
	 * more is cut.
	 */
	protected String stripNamespace(String key) {
		if (key.startsWith("@")) {
			return key;
		} else {
			if (key.startsWith("titanUser")) {
				int i = "titanUser".length() + 1;
				key = key.substring(i);
				key = key.substring(key.indexOf(".") + 1);
			} else {
				return key;
			}
		}
		return key;
	}
}
