/*
 * Converts property values to and from the byte form stored for them, and writes a graph as YAML.
 * Decoding picks a format from the first byte: '[' is a JSON list, '|' a serialized thrift object,
 * anything else a JSON object. Encoding ends in thrift form: null becomes a deleted Value, thrift
 * objects are serialized directly, and other values are first converted by
 * ThriftTypeConversions.objectAsValue. graphToYaml writes the "_STRUCTURE", "_type" and "_edges"
 * layout that GraphFactory reads back.
 */
package com.calbetia.graph.graph;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.graph.immutable.WVertex;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.thrift.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.thrift.TBase;
import org.codehaus.jackson.map.ObjectMapper;
import org.yaml.snakeyaml.Yaml;

public class Serializer {

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Raw classes given to Jackson, so JSON objects decode to HashMap and arrays to ArrayList.
	 */
	private static final Class mapStringObject = HashMap.class;
	private static final Class listObject = ArrayList.class;

	/**
	 * An empty array throws ArrayIndexOutOfBoundsException at data[0].
	 */
	public static Object deserializeProperty(byte[] data) throws Exception {
		if (data[0] == (byte) '[') {
			return mapper.readValue(data, listObject);
		}

		if (data[0] == (byte) '|') {
			SerializedThriftObject so = SerializedThriftObject.fromDB(data);
			return so.deserialize();
		}
		return mapper.readValue(data, mapStringObject);
	}

	/**
	 * Both the null case and the plain-object case recurse once with a Value, which is then
	 * encoded as a thrift object.
	 */
	public static byte[] serializeProperty(Object value) throws Exception {
		if (value == null) {
			return serializeProperty(Value.deleted(true));
		}
		if (value instanceof SerializedThriftObject) {
			return ((SerializedThriftObject) value).toDB();
		}
		if (value instanceof TBase) {
			return SerializedThriftObject.fromTBase((TBase) value, false).toDB();
		}
		return serializeProperty(ThriftTypeConversions.objectAsValue(value));
	}

	/**
	 * Plain JSON with no marker byte.
	 */
	public static byte[] jsonize(Object value) throws Exception {
		return mapper.writeValueAsBytes(value);
	}

	/**
	 * Keys starting with "@" are left out of the properties, the type goes under "_type" instead,
	 * and only outgoing edges are written.
	 */
	protected static Map<String, Object> vertexToMap(WVertex wv) {
		Map<String, Object> map = new HashMap<>();

		map.put("_type", wv.type());

		Map<String, List<String>> edges = new HashMap<>();
		wv.out().data().forEach((edge, targets) -> {
			edges.put(edge, targets.stream().collect(Collectors.toList()));
		});
		map.put("_edges", edges);

		wv.properties().forEach((k, v) -> {
			if (!k.startsWith("@")) {
				map.put(k, v);
			}
		});
		return map;
	}

	public static String graphToYaml(WGraph graph) {
		Map<String, Object> map = new HashMap<>();

		map.put("_STRUCTURE", StructureFunctions.toMap(graph.structure()));
		graph.vertices().forEach((id, wv) -> {
			map.put(id, vertexToMap(wv));
		});
		Yaml yaml = new Yaml();
		return yaml.dump(map);
	}
}
