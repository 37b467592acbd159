/*
 * ThriftOp that, when run on a worker, looks up one vertex by ID in the worker's graph and keeps
 * the result in the public vertex field.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.TraversableVertex;

public class GetVertex extends ThriftOp
{
    public GetVertex(Context context, String vertexID)
    {
        super(context);
        this.vertexID = vertexID;
    }

    protected void op(Worker w) throws Exception
    {
        this.vertex = w.graph().getVertex(vertexID);
    }

    private String vertexID;
    public TraversableVertex vertex;
}
