/*
 * Returns either the worker's whole graph or, when a non-empty query is given, a subgraph built
 * from that query, converted to its Thrift form. op runs on the worker and fills graph.
 * streamingReturn then passes that result to SerializedThriftObject along with setStreamOutput,
 * which can replace it with a Graph that carries only a stream ID. graph() only gives a result
 * after op has run.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.Filters;
import com.calbetia.graph.graph.GraphFactory;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.thrift.Graph;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.thrift.GraphVersion;
import com.calbetia.graph.traversal.Report;
import com.calbetia.graph.traversal.warg.WargTranslations;

/**
 * Return a graph or subgraph.
 */
public class ThriftGetGraph extends ThriftOp {
	public Graph graph = null;
	public GraphVersion version;
	public String query;
	
	public ThriftGetGraph(Context context, GraphVersion version, String query) {
		super(context);
		this.version = version;
		this.query = query;
	}

	public Graph graph() throws GraphServiceError {
		// A null graph means op has not yet produced a result, so callers get a non-transient
		// handler error instead of null.
		if(graph == null) throw new GraphServiceError(true, ThriftErrorCodes.HANDLER_ERROR.ordinal(), "result requested before op completion");
		return graph;
	}

	@Override
	protected void op(Worker w) throws Exception {
		if(query != null && query.length() > 0 ) {
			TraversableGraph wg = w.graph();
			String uid = user();
			// The query text becomes a report, initialised against the worker's graph and the
			// requesting user, which the factory uses as the source for the subgraph.
			Report r = WargTranslations.toReport(query).init(w.graph(), uid);
			TraversableGraph newGraph = new TraversableGraph(
					new GraphFactory(Filters.everything()).fromSource(r, wg));
			graph = ThriftTypeConversions.wgraphToThrift(newGraph.wgraph());
			
		}
		else {
			graph = ThriftTypeConversions.wgraphToThrift(w.graph().wgraph());
		}
	}
	
	private void setStreamOutput(String streamID) {
		graph = new Graph();
		graph.setStreamID(streamID);
	}
	
	@Override
	public SerializedThriftObject.StreamRequest streamingReturn() throws Exception {
		return SerializedThriftObject.streamingReturn(account(), graph, this::setStreamOutput, false);
	}

}
