/*
 * Builds the history of property changes for one vertex, for admins only. op reads every change to
 * the vertex since the beginning of time from the account's database reader and keeps only
 * property sets. addEvent groups these by property name into logs that record who set each value,
 * when, and to what.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.ThriftTypeConversions;
import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.PropertyHistory;
import com.calbetia.graph.thrift.PropertyHistoryLog;
import com.calbetia.graph.thrift.PropertyHistoryValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ThriftGetPropHistory extends ThriftOp {
	public String vertexId;
	public PropertyHistory history;

	public ThriftGetPropHistory(Context context, String vertexId) {
		super(context);
		this.vertexId = vertexId;
		history = null;
	}

	@Override
	protected void op(Worker w) throws Exception {
		List<ChangeEvent> ces = w.account().reader(null).changesToVertex(vertexId, 
				false,
				AccountContext.BeginingOfTime);
		// Only PROPERTY_SET events feed the history; other change types on the vertex are dropped
		// here.
		ces = ces.stream().filter(
				ce -> ce.change.type == DataChange.DataChangeType.PROPERTY_SET).
				collect(Collectors.toList());
		history = new PropertyHistory();
		history.vertexId = vertexId;
		// A vertex no longer in the graph has its history but no type.
		history.type = w.graph().hasVertex(vertexId) ? w.graph().getVertex(vertexId).type() : null;
		history.properties = new HashMap<String, PropertyHistoryLog>();
		ces.forEach(ce -> addEvent(history.properties, ce));	
	}
	
	void addEvent(Map<String,PropertyHistoryLog> props, ChangeEvent ce) {
		String propName = ce.change.fieldName();
		// The first event for a property creates its log with an empty list. Later events for that
		// name are appended in the order the reader returned them.
		if(!props.containsKey(propName)) {
			PropertyHistoryLog histlog = new PropertyHistoryLog();
			histlog.log = new ArrayList<PropertyHistoryValue>();
			props.put(propName, histlog);
		}
		PropertyHistoryValue hv = new PropertyHistoryValue();
		hv.uid = ce.membership;
		hv.time = ce.time;
		hv.value = ThriftTypeConversions.objectAsValue(ce.change.value);
		props.get(propName).log.add(hv);				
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
