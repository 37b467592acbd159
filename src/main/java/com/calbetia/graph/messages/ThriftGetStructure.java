/*
 * Returns the worker graph's current structure, read from the graph when op runs.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.Structure;

public class ThriftGetStructure extends ThriftOp {
	public Structure structure = null;

	public ThriftGetStructure(Context context) {
		super(context);
	}

	@Override
	protected void op(Worker w) throws Exception {
		structure = w.graph().structure();
	}

}
