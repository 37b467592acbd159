/*
 * ThriftOp naming a stream inbox, with a public status field to hold a StreamStatus.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.thrift.StreamStatus;

public class GetStreamStatus extends ThriftOp
{
    public GetStreamStatus(Context context, String inbox)
    {
        super(context);
        this.inbox = inbox;
    }

    protected void op(Worker w) throws Exception
    {
    }

    public StreamStatus status;
    public String inbox;
}
