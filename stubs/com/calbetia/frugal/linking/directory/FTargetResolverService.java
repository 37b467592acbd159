// Stand-in for another product's link directory service classes (outside code that no registry
// serves): the calls the graph server serves, over the payloads generated from linking_directory.thrift.
package com.calbetia.frugal.linking.directory;

import com.calbetia.frugal.api.model.BaseError;
import com.calbetia.frugal.api.model.Health;
import com.calbetia.frugal.api.model.Info;
import com.calbetia.frugal.api.model.ServiceHealthStatus;
import com.calbetia.frugal.linking.directory.model.DirectoryException;
import com.calbetia.frugal.linking.directory.model.LinkDescription;
import com.calbetia.frugal.processor.FBaseProcessor;
import com.calbetia.frugal.protocol.FContext;

import org.apache.thrift.TException;

public class FTargetResolverService {

    public interface Iface {
        ServiceHealthStatus checkServiceHealth(FContext ctx) throws TException, BaseError;

        void ping(FContext ctx) throws TException;

        Info getInfo(FContext ctx) throws TException;

        Health getHealth(FContext ctx) throws TException;

        LinkDescription resolveTarget(FContext ctx, String target) throws DirectoryException, TException;
    }

    public static class Processor extends FBaseProcessor {
        public Processor(Iface handler) {
            super(handler, Iface.class, TargetResolverService.class);
        }
    }
}
