/*
 * Declares the attachment calls a frugal handler implements, each taking the request context
 * first, plus ping, health, info and service-health probes. Processor gives the handler, this
 * interface and BigskyGraphService to FBaseProcessor.
 */
package com.calbetia.graph.thrift;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.processor.FBaseProcessor;
import com.calbetia.frugal.protocol.FContext;

import org.apache.thrift.TException;

/** The attachment API over frugal, with the payloads of BigskyGraphService. */
public class FBigskyGraphService {

    public interface Iface {
        void notifyNewAttachment(FContext ctx, String sourceVertexID, String edgeName, String resourceID, String fileName,
            String fileMimeType) throws TException;

        /**
         * Returns a Permission for one resource id, the same enum whose values warg outputs write
         * as R, W, C, A or X.
         */
        Permission attachmentPermissionCheck(FContext ctx, String resourceID) throws TException;

        void ping(FContext ctx) throws TException;

        Health getHealth(FContext ctx) throws TException;

        Info getInfo(FContext ctx) throws TException;

        ServiceHealthStatus checkServiceHealth(FContext ctx) throws TException, BaseError;
    }

    public static class Processor extends FBaseProcessor {
        public Processor(Iface handler) {
            super(handler, Iface.class, BigskyGraphService.class);
        }
    }
}
