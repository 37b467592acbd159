package com.calbetia.graph;

import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.DataChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small graph for the rule tests: ada (admin) and bob; docs alpha (size 1) and beta (size 5),
 * both owned by ada, beta citing alpha; bob reads the data source "ds" over alpha.
 */
public class Graphs {
    public static List<DataChange> changes() {
        List<DataChange> c = new ArrayList<>();
        c.add(vertex("ada", "Person", "@uid", "m-ada", "@role", "admin", "firstName", "Ada"));
        c.add(vertex("bob", "Person", "@uid", "m-bob", "@role", "", "firstName", "Bob"));
        c.add(vertex("d1", "Doc", "title", "alpha", "size", 1L));
        c.add(vertex("d2", "Doc", "title", "beta", "size", 5L));
        c.add(vertex("ds", "DataSource", "title", "Alpha only", "warg", "[\"d1\"](d);d.title;"));
        c.add(DataChange.edgeCreate("ada", "owns", "d1"));
        c.add(DataChange.edgeCreate("ada", "owns", "d2"));
        c.add(DataChange.edgeCreate("d2", "cites", "d1"));
        c.add(DataChange.edgeCreate("bob", "reads", "ds"));
        return c;
    }

    public static DataChange vertex(String id, String type, Object... props) {
        Map<String, Object> m = new HashMap<>();
        m.put("@type", type);
        for (int i = 0; i < props.length; i += 2) {
            m.put((String) props[i], props[i + 1]);
        }
        return DataChange.vertexCreate(id, m);
    }

    public static TraversableGraph graph() {
        return new TraversableGraph(WGraph.fromChangeList(changes(), true));
    }
}
