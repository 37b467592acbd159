/*
 * Looks up a stored key value for the account, scoped either to an explicit scope prefixed with
 * "scope" or to the requesting user. A key that is not set fails with a non-transient UNAVAILABLE
 * error.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.thrift.Key;

public class ThriftGetKey extends ThriftOp {
	public Key key;
	public String value;

	public ThriftGetKey(Context context, Key key) {
		super(context);
		this.key = key;
		this.value = null;
	}

	@Override
	protected void op(Worker w) throws Exception {
		String scope;
		if(key.isSetScope()) {
			scope = "scope"+key.scope;
		}
		else {
			scope = user();
		}
		value = w.account().getKey(key.key, scope);
		if(value == null) {
			throw new GraphServiceError(false, ThriftErrorCodes.UNAVAILABLE.ordinal(), "the key "+key.key+" is not set in scope "+scope);
		}
	}
}
