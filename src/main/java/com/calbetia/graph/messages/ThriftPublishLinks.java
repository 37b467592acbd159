/*
 * Hands itself to the "links" actor and marks itself forwarded, so the worker leaves it
 * uncompleted for that actor to finish. Its acknowledgement always reports one change.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.Acknowledged;
import com.calbetia.graph.thrift.GraphServiceError;

public class ThriftPublishLinks extends ThriftOp {
	Exception e;

	public ThriftPublishLinks(Context context) {
		super(context);
	}

	@Override
	protected void op(Worker w) throws Exception {
		w.tellPath("links", this);
		forwarded = true;
	}

	@Override
	public Acknowledged acknowledge() throws GraphServiceError {
		return new Acknowledged(1, "Links published");
	}
}
