/*
 * Reports the worker graph's version string as id; id stays empty until op runs.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;

public class ThriftGetCorrelationID extends ThriftOp {

  public String id;
  
  public ThriftGetCorrelationID(Context context) {
    super(context);
    id = "";
  }

  @Override
  protected void op(Worker w) throws Exception {
    id = w.graph().version();
  }
}
