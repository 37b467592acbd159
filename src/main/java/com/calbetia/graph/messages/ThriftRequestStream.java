/*
 * Holds the resource id and mailbox of a stream request, plus a payload that can be set only once.
 * op does no work on the worker.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;

public class ThriftRequestStream extends ThriftOp {
    public final String resourceID;
    public final String mailbox;
    SerializedThriftObject payload;


    public ThriftRequestStream(Context context,
                               String resourceID,
                               String mailbox) {
        super(context);

        this.resourceID = resourceID;
        this.mailbox = mailbox;
        this.payload = null;
    }

    /**
     * Only the first payload is kept. Any later call returns false and leaves the stored payload
     * as it was.
     */
    public boolean setPayload(SerializedThriftObject payload) {
        if (this.payload == null) {
            this.payload = payload;
            return true;
        }
        return false;
    }

    @Override
    protected void op(Worker worker) throws Exception {

    }

}
