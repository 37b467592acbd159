/*
 * Loose coercion helpers for plain Java objects: walking a path of keys and indices into nested
 * maps and lists, turning objects into Boolean, Long, Double or Date, building a map from
 * alternating keys and values, and rendering a graph element as a string through
 * ThriftTypeConversions. They are stateless and static.
 */
package com.calbetia.graph;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.joda.time.DateTime;

public class TypeConversions {

    //walks a path of map keys and list indices into nested containers
    @SuppressWarnings("unchecked")
    public static Object nestedGet(List<Object> path, Object container) throws Exception {
        // Each call consumes the first path element: path ["a", 0] on {a: [x]} returns x. A
        // missing key yields null, which then throws at the next step if any path is left.
        if(path.size() == 0)
            return container;
        final Object next;
        if(path.get(0) instanceof Integer && container instanceof List)
            next = ((List)container).get((Integer) path.get(0));
        else if(path.get(0) instanceof String && container instanceof Map)
            next = ((Map)container).get((String) path.get(0));
        else
            throw(new Exception("Path elements must be string or integer, and container elements must be respectively map or list"));
        return nestedGet(path.subList(1, path.size()), next);
    }

    /**
     * An empty string and "false" in any case are false, but "0" is true; Integer 0 is false,
     * while a Long 0 or any other non-null object is true.
     */
    public static Boolean asBoolean(Object o){
        if(o == null)
            return false;
        if(o instanceof Boolean)
            return (Boolean) o;
        if(o instanceof String){
            String s = (String) o;
            return s.length() > 0 && !s.toLowerCase().equals("false");
        }
        if(o instanceof Integer)
            return (Integer) o != 0;
        return true;
    }

    /**
     * Returns orElse whenever getLong cannot convert, including null input.
     */
    public static Long getLong(Object v, Long orElse){
        Long l = getLong(v);
        if(l == null)
            return orElse;
        return l;
    }
    /**
     * Doubles are truncated toward zero (2.9 gives 2); unparsable strings, null and other types
     * such as Float give null.
     */
    public static Long getLong(Object v){
        if(v instanceof Long)
            return (Long) v;
        else if(v instanceof Double)
            return ((Double) v).longValue();
        else if(v instanceof Integer)
            return ((Integer) v).longValue();
        else if(v instanceof String)
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e){
                return null;
            }
        else
            return null;
    }
    /**
     * Unlike getLong, an unparsable string throws NumberFormatException here.
     */
    public static Double getDouble(Object v){
        if(v == null)
            return null;
        if (v instanceof Double)
            return (Double) v;
        else if (v instanceof Integer)
            return new Double((Integer) v);
        else if (v instanceof Long)
            return ((Long) v).doubleValue();
        else if (v instanceof String)
            return Double.parseDouble((String) v);
        else
            return null;
    }
    /**
     * A Double is treated as a spreadsheet serial date in UTC via POI's DateUtil, a Long as epoch
     * milliseconds, and a String is parsed by Joda DateTime.
     */
    public static Date getDate(Object v){
        if(v instanceof Date)
            return (Date) v;
        else if(v instanceof Double)
            return DateUtil.getJavaDate((Double) v, TimeZone.getTimeZone("UTC"));
        else if(v instanceof Long)
            return new Date((Long) v);
        else if(v instanceof String)
            return new DateTime(v).toDate();
        else
            return null;
    }
    public static Map<String, Object> makeMap(Object ...args){
        // The assert runs only with assertions on; otherwise an odd count throws
        // ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its later value.
        assert(args.length % 2 == 0);
        Map<String, Object> out = new HashMap<>();
        for(int i = 0; i < args.length; i += 2)
            out.put((String)args[i], args[i + 1]);
        return out;
    }

    public static String elementToString(Element e){
        // Null gives readValue's "@missing" marker, whereas an absent Property goes through
        // valueOfElement and renders as "__MISSING__".
        if(e == null)
            return "@missing";
        return ThriftTypeConversions.stringValue(ThriftTypeConversions.valueOfElement(e));
    }
}
