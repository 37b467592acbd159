/*
 * Converts property values between their stored form and Java objects. Dates are stored as typed
 * maps holding "propertyDataType" and an ISO-8601 UTC string. decode turns such maps back into
 * Dates and copies HashMap subclasses into plain HashMaps. className reports a value's type name,
 * preferring a map's declared propertyDataType.
 */
package com.calbetia.graph;

import com.calbetia.graph.graph.Serializer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PropertyValue {
    public static Object decode(Object value) {
        if (value instanceof Map) {
            Map<String, Object> d = (Map<String, Object>) value;
            if (d.containsKey("propertyDataType") && d.containsKey("value")) return readTypedJson(d);
            // A map whose concrete class is a HashMap subclass is copied into a plain HashMap; a
            // plain HashMap or any other Map is returned as is.
            if (value instanceof HashMap && value.getClass() != HashMap.class) {
                HashMap<String, Object> titanManagementIsBroken = new HashMap<>();
                titanManagementIsBroken.putAll((Map<? extends String, ?>) value);
                return titanManagementIsBroken;
            }
        }
        return value;
    }

    public static Object encode(Object prop) {
        switch (prop.getClass().getSimpleName()) {
            case "Date": {
                HashMap dateMap = new HashMap<>();
                dateMap.put("propertyDataType", "Date");
                // Epoch milliseconds become a UTC date-time string; for example, 0 becomes
                // "1970-01-01T00:00Z".
                dateMap.put("value", Instant.ofEpochMilli(((Date) prop).getTime()).atOffset(ZoneOffset.UTC).toString());
                return dateMap;
            }
        }
        return prop;
    }

    protected static Object readTypedJson(Map<String, Object> d) {
        Object prop;
        switch ((String) d.get("propertyDataType")) {
            case "Date":
                prop = TypeConversions.getDate(d.get("value"));
                break;
            default:
                // An unknown data type keeps the whole typed map as the value.
                prop = d;
        }
        return prop;
    }

    public static Class generalClassOf(Object value) {
        if (value instanceof byte[]) {
            try {
                // Serialized bytes are decoded first so the class reflects the stored value; if
                // decoding fails, the result is byte[].class.
                value = Serializer.deserializeProperty((byte[]) value);
            } catch (Exception e) {
                ActorSystemContainer.logError("property deserialization", e);
            }
        }
        // Any HashMap or ArrayList subclass is reported as the base class.
        if (value instanceof HashMap) return HashMap.class;
        if (value instanceof ArrayList) return ArrayList.class;
        return value.getClass();
    }

    public static String className(Object value) {
        if (value instanceof Map) {
            Map map = ((Map) value);
            if (map.get("propertyDataType") != null) {
                return map.get("propertyDataType").toString();
            }
        }
        return generalClassOf(value).getSimpleName();
    }


}
