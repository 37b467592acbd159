/*
 * Stores a string value under a key in the worker's account, using either an explicit scope or the
 * calling user as the scope. The set flag records success, and acknowledge reports it.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.Acknowledged;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.graph.thrift.Key;

public class ThriftSetKey extends ThriftOp {
  public Key key;
  public String value;
  public boolean set;

  public ThriftSetKey(Context context, Key key, String value) {
    super(context);
    this.key = key;
    this.value = value;
    this.set = false;
  }

  @Override
  protected void op(Worker w) throws Exception {
    String scope;
    if (key.isSetScope()) {
      // An explicit scope is prefixed with "scope", which keeps it apart from scopes made from
      // user names.
      scope = "scope" + key.scope;
    } else {
      scope = user();
    }

    w.account().putKey(key.key, scope, value);
    // The flag is set only after putKey returns, so a failed write is acknowledged as not set.
    this.set = true;
  }

  @Override
  public Acknowledged acknowledge() throws GraphServiceError {
    if (this.set) {
      return new Acknowledged(1, "value set");
    }
    return new Acknowledged(0, "value not set");
  }

}
