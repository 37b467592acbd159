/*
 * Implements the graph service's Thrift interface. The two attachment calls wrap their arguments,
 * together with a context built from the request FContext, into an op and pass it to
 * ThriftSyncRouter.run with a timeout. The health, info and ping calls answer directly without
 * touching the router.
 */
package com.calbetia.graph;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.HealthCondition;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.api.model.Status;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.messages.ThriftAttachmentPermission;
import com.calbetia.graph.messages.ThriftBigskyNewAttachment;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.thrift.FBigskyGraphService;
import com.calbetia.graph.thrift.Permission;

import org.apache.thrift.TException;

public class BigskyGraphApiHandler implements FBigskyGraphService.Iface {

    /**
     * Default timeout handed to ThriftSyncRouter.run; it is public and static, so changing it
     * affects every handler that does not override timeout().
     */
    public static Long timeout = 5000L;

    protected Long timeout() {
        return timeout;
    }

    protected ThriftOp.Context context(FContext fContext) throws TException {
        return new ThriftOp.Context(fContext);
    }

    public void notifyNewAttachment(FContext ctx, String sourceVertexID, String edgeName, String resourceID, String fileName, String fileMimeType) throws TException {
        ThriftSyncRouter.run(new ThriftBigskyNewAttachment(context(ctx), sourceVertexID, edgeName, resourceID, fileName, fileMimeType), timeout());
    }

    public Permission attachmentPermissionCheck(FContext ctx, String resourceID) throws TException {
        // The permission field of the run result becomes the reply, while notifyNewAttachment
        // discards its run result.
        return ThriftSyncRouter.run(new ThriftAttachmentPermission(context(ctx), resourceID), timeout()).permission;
    }

    public void ping(FContext ctx) throws TException {
        // Do nothing
    }

    public Health getHealth(FContext ctx) throws TException {
        // These answers are fixed and report healthy whatever the router's state, unlike
        // HealthCheckHttpHandler, which routes a ThriftGetHealth op.
        return new Health(Status.HEALTHY, "Healthy");
    }

    public Info getInfo(FContext ctx) throws TException {
        return new Info("w-graph-java bigsky", API.version, "git.example/graph-java");
    }
    
    public ServiceHealthStatus checkServiceHealth(FContext fContext) throws TException, BaseError {
        return new ServiceHealthStatus(API.version,HealthCondition.PASS,"Healthy");
    }
}
