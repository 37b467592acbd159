/*
 * Builds an audit report of the graph changes between two timestamps. op reads the graph as of
 * startDate and the change sets since then from a reader at endDate. buildReport replays each set
 * to get before and after graphs and turns each DataChange into a string map via auditChange.
 * report() throws a HANDLER_ERROR GraphServiceError until op has set the result.
 */
package com.calbetia.graph.messages;

import com.google.common.collect.Lists;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.thrift.GraphServiceError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;

public class ThriftGetCommitlog extends ThriftOp {

  public long startDate;
  public long endDate;
  public List<Map<String, String>> report;
  
  public ThriftGetCommitlog(Context context, long startDate, long endDate) {
    super(context);
    this.startDate = startDate;
    this.endDate = endDate;
    this.report = null;
  }
  
  public List<Map<String, String>> report() throws GraphServiceError {
    if (report == null)
      throw new GraphServiceError(true, ThriftErrorCodes.HANDLER_ERROR.ordinal(), "result requested before op completion");
    return report;
  }
    
  @Override
  protected void op(Worker w) throws Exception {
    Date start = new Date(startDate);
    WGraph graph = w.account().reader(start).wgraph();
    // Changes come from a reader at endDate, while the starting graph comes from a reader at
    // startDate.
    List<ChangeSet> changes = w.account().reader(new Date(endDate)).changesSince(start, false);
    this.report = buildReport(graph, changes);
  }
  
  /** report is sorted by descending date (most recent first) **/
  List<Map<String, String>> buildReport(WGraph startingWGraph, List<ChangeSet> changes) {
    List<Map<String, String>> events = new ArrayList<Map<String,String>>();
    TraversableGraph startingGraph = new TraversableGraph(startingWGraph);
    for (ChangeSet cs: changes) {
      // save the starting and ending state for the change set so we can annotate all of the events
      TraversableGraph endingGraph = new TraversableGraph(startingGraph.wgraph().withChanges(cs));
      for (int i = 0; i < cs.changes.size(); i ++) {
        DataChange dc = cs.changes.get(i);
        events.add(auditChange(i, dc, cs, startingGraph, endingGraph));
      }
      
      // The ending graph becomes the next set's starting graph, so each set is annotated against
      // the state the previous sets produced.
      startingGraph = endingGraph;
    }
    // Reversing the whole list also reverses order within a change set, so changes 0, 1, 2 come
    // out as 2, 1, 0; changeorder keeps the original index.
    return Lists.reverse(events);
  }
  
  /** makes a readable audit event **/
  Map<String, String> auditChange(int order, DataChange dc, ChangeSet cs, TraversableGraph startingGraph, TraversableGraph endingGraph) {
    Map<String, String> entry = new HashMap<String,String>();

    /** prime entry with information about user and time **/
    entry.put("username", userName(cs.membershipResourceId, startingGraph));
    entry.put("correlationid", cs.correlationId);
    entry.put("timestamp", String.valueOf(cs.timeStamp));
    entry.put("uid", cs.membershipResourceId);
    entry.put("changeorder", String.valueOf(order));
    entry.put("type", dc.type.name());
    entry.put("vertexid", dc.vertexId);//XXX sanitize user view
    
    // quick resolution for structure outside any vertex
    if (dc.type == DataChange.DataChangeType.STRUCTURE_SET) {
      entry.put("value", "Structure");
      return entry;
    }
    
    // get the vertex affected
    TraversableVertex v = startingGraph.getVertex(dc.vertexId);
    if (v == null)
      v = endingGraph.getVertex(dc.vertexId);
    
    // delta details;
    // deletes are handled by default (just a delete of the vertex)
    if (dc.type == DataChange.DataChangeType.VERTEX_CREATE) {
      entry.put("value", dc.value.toString());
    } else if (dc.type == DataChange.DataChangeType.EDGE_CREATE 
            || dc.type == DataChange.DataChangeType.EDGE_DELETE) {
      // The target is looked up only in the starting graph, so an edge to a vertex created in the
      // same set gets no target or label fields.
      TraversableVertex t = startingGraph.getVertex(dc.edgeTargetID);
      if (t != null) {
        entry.put("targettype", t.type());
        entry.put("targetdisplayname", t.property("@display").value().toString());
        entry.put("edgelabel", dc.edgeLabel);
      }
    } else if (dc.type == DataChange.DataChangeType.PROPERTY_SET) {
      // A previous value is recorded only when the vertex existed before the set, which also
      // guarantees that v is not null here.
      if (startingGraph.getVertex(dc.vertexId) != null) {
        Property p = v.property(dc.propertyName);
        if (p.isPresent())
          entry.put("prevalue", p.value().toString());
      }
      entry.put("value", dc.value.toString());
      entry.put("propertyname", dc.propertyName);
    }
    
    // vertex context
    if (v == null) { // sort of an error... 
      entry.put("value", "unknown value");
      return entry;
    }
    entry.put("srctype", v.type());
    entry.put("srcdisplayname", v.property("@display").value().toString());
    return entry;
  }
  
  String userName(String membershipRID, TraversableGraph graph) {
    Iterator<Vertex> user = graph.verticesWith("@type", "Person", "@uid", membershipRID);
    try {
      return user.next().property("@username").value().toString();
    } catch(Exception e) {
      return "Unknown user";
    }
  }

}
