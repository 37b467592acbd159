/*
 * Immutable description of one graph edit: a vertex create or delete, an edge create or delete, a
 * property set, or a whole-structure set. Static factories fill only the fields their type uses
 * and leave the rest null, and the with methods return modified copies. Value equality and hashing
 * let ChangeSet keep changes in sets, sortRank gives ChangeSet its order, and id, element,
 * valueMap, structure and blob read the type-dependent payload.
 */
package com.calbetia.graph.messages;

import com.google.common.collect.ImmutableMap;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.thrift.Structure;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DataChange implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum DataChangeType
    {
        VERTEX_CREATE,
        EDGE_CREATE,
        VERTEX_DELETE,
        EDGE_DELETE,
        PROPERTY_SET,
        STRUCTURE_SET
    }

    /**
     * parameters is always an immutable copy, empty when params is null; Guava's ImmutableMap
     * rejects null keys and values, so such entries throw NullPointerException.
     */
    private DataChange(DataChangeType type, String vertexID, String propertyName,
        String edgeLabel, String edgeTargetID, Object value, Map<String, Object> params)
    {
        this.type = type;
        this.vertexId = vertexID;
        this.propertyName = propertyName;
        this.edgeLabel = edgeLabel;
        this.edgeTargetID = edgeTargetID;
        this.value = value;
        if (params == null)
            this.parameters = new ImmutableMap.Builder().build();
        else
            this.parameters = new ImmutableMap.Builder().putAll(params).build();
    }

    /**
     * On key clashes the new params override existing ones; null params return this unchanged.
     */
    public DataChange withParameters(Map<String, Object> params)
    {
        if (params == null)
            return this;
        
        Map<String, Object> tmpMap = new HashMap<>();
        tmpMap.putAll(this.parameters);
        tmpMap.putAll(params);
        return new DataChange(type, vertexId, propertyName, edgeLabel, edgeTargetID,
            value, tmpMap);
    }
    
    /**
     * properties is copied into an ImmutableMap, so it must not contain null keys or values.
     */
    public static DataChange vertexCreate(String vertexId, Map<String, Object> properties)
    {
        return new DataChange(DataChangeType.VERTEX_CREATE, vertexId, null, null,
                null, ImmutableMap.copyOf(properties), null);
    }

    public static DataChange edgeCreate(String vertexId, String edgeLabel, String edgeTargetID)
    {
        return new DataChange(DataChangeType.EDGE_CREATE, vertexId, null, edgeLabel,
                edgeTargetID, null, null);
    }

    public static DataChange vertexDelete(String vertexId)
    {
        return new DataChange(DataChangeType.VERTEX_DELETE, vertexId, null, null,
                null, null, null);
    }

    public static DataChange edgeDelete(String vertexId, String edgeLabel, String edgeTargetID)
    {
        return new DataChange(DataChangeType.EDGE_DELETE, vertexId, null, edgeLabel,
                edgeTargetID, null, null);
    }

    public static DataChange propertySet(String vertexId, String propertyName, Object value)
    {
        return new DataChange(DataChangeType.PROPERTY_SET, vertexId, propertyName,
                null, null, value, null);
    }

    public static DataChange structureSet(byte[] structure)
    {
        return new DataChange(DataChangeType.STRUCTURE_SET, "@structure",
                null, null, null, structure, null);
    }
    
    public static DataChange structureSet(Structure structure)
    {
        return new DataChange(DataChangeType.STRUCTURE_SET, "@structure",
                null, null, null, StructureFunctions.toBytes(structure), null);
    }

    /**
     * Lower ranks sort first in ChangeSet.sort; both delete types share rank 1.
     */
    public Integer sortRank()
    {
        switch (type)
        {
            case STRUCTURE_SET:
                return 0;
            case EDGE_DELETE:
            case VERTEX_DELETE:
                return 1;
            case VERTEX_CREATE:
                return 2;
            case PROPERTY_SET:
                return 3;
            case EDGE_CREATE:
                return 4;
            default:
                return 10;
        }
    }

    public String toString()
    {
        return String.format("%s on %s", type.toString(), vertexId);
    }

    /**
     * Compares the type and each field. ChangeSet.normalize's ignore set depends on this.
     */
    public boolean equals(Object other)
    {
        if (other instanceof DataChange)
        {
            DataChange dc = (DataChange) other;
            // vertexId is dereferenced, so it must be non-null. Structure bytes are arrays, which
            // Objects.equals compares by identity: two structure sets with equal bytes in
            // different arrays are not equal.
            return type == dc.type && vertexId.equals(dc.vertexId) && Objects.equals(propertyName, dc.propertyName)
                && Objects.equals(edgeLabel, dc.edgeLabel) && Objects.equals(edgeTargetID, dc.edgeTargetID)
                && Objects.equals(value, dc.value) && Objects.equals(parameters, dc.parameters);
        }

        return false;
    }

    public int hashCode()
    {
        // Sum of the fields' hash codes, consistent with equals; arrays contribute their identity
        // hash.
        return type.hashCode() + 
            vertexId.hashCode() +
            ((propertyName == null) ? 0 : propertyName.hashCode()) +
            ((edgeLabel == null) ? 0 : edgeLabel.hashCode()) +
            ((edgeTargetID == null) ? 0 : edgeTargetID.hashCode()) +
            ((value == null) ? 0 : value.hashCode()) +
            ((parameters == null) ? 0 : parameters.hashCode());
    }
    
    /**
     * Gives the property map for vertex creates and the structure as a map for structure sets,
     * decoding stored bytes through StructureFunctions on each call; any other type gives null.
     */
    public Map<String, Object> valueMap()
    {
        if (type == DataChangeType.VERTEX_CREATE)
            return (Map<String, Object>) value;
        else if (type == DataChangeType.STRUCTURE_SET)
        {
            if (value instanceof Map)
                return (Map<String, Object>) value;
            else
                return StructureFunctions.toMap(StructureFunctions.fromBytes((byte[])value));
        }

        return null;
    }

    public boolean isEdgeChange()
    {
        return type == DataChangeType.EDGE_DELETE ||
               type == DataChangeType.EDGE_CREATE;
    }

    public boolean isVertexChange()
    {
        return type == DataChangeType.VERTEX_CREATE ||
               type == DataChangeType.VERTEX_DELETE;
    }

    public ElementID id()
    {
        switch (type)
        {
            case STRUCTURE_SET:
                return ElementID.vertex("@graphStructure");
            case EDGE_DELETE:
            case EDGE_CREATE:
                return ElementID.edge(vertexId, edgeLabel, edgeTargetID);
            case VERTEX_DELETE:
            case VERTEX_CREATE:
                return ElementID.vertex(vertexId);
            case PROPERTY_SET:
                return ElementID.property(vertexId, propertyName);
            default:
                return ElementID.missing();
        }
    }
    
    public String createdVertexType()
    {
        if (!type.equals(DataChangeType.VERTEX_CREATE))
            return "";

        return (String) ((Map<String, Object>)value).getOrDefault("@type", "@untyped");
    }
    
    /**
     * The with copies keep every other field, including parameters.
     */
    public DataChange withValue(Object newValue)
    {
        return new DataChange(type, vertexId, propertyName, edgeLabel, edgeTargetID,
                              newValue, parameters);
    }
    
    public DataChange withVertexId(String newVertexId)
    {
        return new DataChange(type, newVertexId, propertyName, edgeLabel, edgeTargetID,
            value, parameters);
    }
    
    public DataChange withEdgeTargetID(String newEdgeTargetID)
    {
        return new DataChange(type, vertexId, propertyName, edgeLabel, newEdgeTargetID, 
            value, parameters);
    }

    /**
     * Throws for any other type, or when the value is not a byte array, e.g. a Map set through
     * withValue.
     */
    public byte[] structureBytes() throws Exception
    {
        if (type != DataChangeType.STRUCTURE_SET)
            throw new Exception("No structure bytes on DataChange. Type is: " + type.name());

        if (!(value instanceof byte[]))
            throw new Exception("Ill-formed DataChange. Structure set, but value is of type: " +
                value.getClass().getName());

        return (byte[])value;
    }

    /**
     * Never throws: any failure to get or decode the bytes yields StructureFunctions.base().
     */
    public Structure structure()
    {
        try
        {
            return StructureFunctions.fromBytes(structureBytes());
        }
        catch (Exception e)
        {
            return StructureFunctions.base();
        }
    }

    public String fieldName()
    {
        switch (type)
        {
            case EDGE_DELETE:
            case EDGE_CREATE:
              return edgeLabel;
            case PROPERTY_SET:
              return propertyName;
            default:
              return "";
        }
    }

    /**
     * Same mapping as id, but returns null instead of ElementID.missing() for an unmatched type.
     */
    public ElementID element()
    {
        switch (type)
        {
            case STRUCTURE_SET:
                return ElementID.vertex("@graphStructure");
            case EDGE_DELETE:
            case EDGE_CREATE:
              return ElementID.edge(vertexId, edgeLabel, edgeTargetID);
            case VERTEX_DELETE:
            case VERTEX_CREATE:
              return ElementID.vertex(vertexId);
            case PROPERTY_SET:
              return ElementID.property(vertexId, propertyName);
            default:
              return null;
        }
    }

    /**
     * Empty string instead of null for changes without an edge target.
     */
    public String target()
    {
        return (edgeTargetID == null) ? "" : edgeTargetID;
    }

    public boolean isDelete()
    {
        switch (type)
        {
            case EDGE_DELETE:
            case VERTEX_DELETE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Encodes the payload as bytes: the structure bytes, the created vertex's type name in the
     * platform default charset, or the property value serialized as a Thrift value; deletes and
     * edge creates give an empty array.
     */
    public byte[] blob() throws Exception
    {
        switch (type)
        {
            case STRUCTURE_SET:
                return structureBytes();
            case VERTEX_CREATE:
                return ((String) valueMap().getOrDefault("@type", "@untyped")).getBytes();
            case PROPERTY_SET:
                return SerializedThriftObject.serialize(ThriftTypeConversions.objectAsValue(value), false);
            default:
                return new byte[0];
        }
    }

    public final DataChangeType type;
    public final String vertexId;

    public final String propertyName;
    public final String edgeLabel;
    public final String edgeTargetID;
    public final Object value;
    public final Map<String, Object> parameters;
}
