/*
 * Returns the creation and removal history of the edges touching one vertex, and is marked as
 * needing admin rights and a database connection. op reads every change event for the vertex from
 * the beginning of time and keeps only edge creates and deletes. It then splits them by direction
 * and converts each with makeValue.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.Edge;
import com.calbetia.graph.thrift.EdgeHistory;
import com.calbetia.graph.thrift.EdgeHistoryValue;

import java.util.List;
import java.util.stream.Collectors;

public class ThriftGetEdgeHistory extends ThriftOp {

  public String vertexId;
  public EdgeHistory history;
  
  public ThriftGetEdgeHistory(Context context, String vertexId) {
    super(context);
    this.vertexId = vertexId;
    this.history = null;
  }

  @Override
  protected void op(Worker w) throws Exception {
    List<ChangeEvent> ces = w.account().reader(null).changesToVertex(vertexId, true, AccountContext.BeginingOfTime);
    // filter the events so that only edge create and delete changes remain
    ces = ces.stream().filter(ce->ce.change.type==DataChange.DataChangeType.EDGE_CREATE||ce.change.type==DataChange.DataChangeType.EDGE_DELETE).collect(Collectors.toList());
    
    
    this.history = new EdgeHistory();
    this.history.vertexId = vertexId;
    // An event counts as incoming when the vertex is its target and as outgoing when the vertex is
    // its source, so a self-loop appears in both lists.
    this.history.inedges = ces.stream().filter(ce->ce.change.target().equals(vertexId)).map(ce->makeValue(ce, false)).collect(Collectors.toList());
    this.history.outedges = ces.stream().filter(ce->ce.change.vertexId.equals(vertexId)).map(ce->makeValue(ce, true)).collect(Collectors.toList()); 
  }
  
  /**
   * Each value sets only one of createdTime or removedTime, depending on the event type, and its
   * edge names the endpoint at the other end.
   */
  EdgeHistoryValue makeValue(ChangeEvent ce, boolean out) {
    EdgeHistoryValue hv = new EdgeHistoryValue();
    hv.uid = ce.membership;
    if (ce.change.type==DataChange.DataChangeType.EDGE_CREATE) {
      hv.createdTime = ce.time;
    } else {
      hv.removedTime = ce.time;
    }
    hv.edge = new Edge(ce.change.fieldName(), out? ce.change.target(): ce.change.vertexId);
    return hv;
  }
  
  @Override
  public boolean requiresAdmin() {
    return true;
  }
  
  @Override
  public boolean requiresDatabaseConnection() {
    return true;
  }
}
