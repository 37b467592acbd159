/*
 * ThriftOp that asks to listen on a stream inbox; running it on a worker hands the op itself to
 * the worker's "streamer" path.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;

public class ListenToStream extends ThriftOp
{
    public ListenToStream(Context context, String inbox)
    {
        super(context);
        this.inbox = inbox;
    }

    protected void op(Worker w) throws Exception
    {
        // the streamer takes over this op
        w.tellPath("streamer", this);
        forwarded = true;
    }

    public final String inbox;
}
