package com.calbetia.graph;

import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeEvent;
import com.calbetia.graph.messages.ChangeSet;

import java.util.Date;
import java.util.List;

public interface GraphReader {
    /**
     * The date at which the graph was created
     * @return date when graph was created
     */
    public Date date();

    /**
     * The latest graph version (e.g. "32.1")
     * @return latest graph version
     */
    public String version();

    /**
     * The graph in WGraph object form, including structure
     * @return reference to in-memory wgraph
     */
    public WGraph wgraph();

    /**
     * All graph changes since given date
     * @param from - start date
     * @param includeAll - include unregistered?
     */
    List<ChangeSet> changesSince(Date from, Boolean includeAll);

    List<ChangeEvent> changesToVertex(String vertexId, boolean includeSystem, Date since);
}
