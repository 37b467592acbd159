package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;

/**
 * Forwards this op to the graph provider.
 */
public class ThriftNotifyForUser extends ThriftOp {
	public ThriftNotifyForUser(Context context) {
		super(context);
	}

	@Override
	protected void op(Worker w) throws Exception {
		// forwarded stays false, so accept() still marks this op completed after the hand-off.
		w.tellPath("graphProvider", this);
	}
}
