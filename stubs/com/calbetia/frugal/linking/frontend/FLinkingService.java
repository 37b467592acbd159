// Stand-in for another product's linking service classes (outside code that no registry serves):
// only the calls the graph server makes, over the payloads generated from linking_frontend.thrift.
package com.calbetia.frugal.linking.frontend;

import com.calbetia.frugal.linking.api.model.LinksResults;
import com.calbetia.frugal.linking.notification.model.NotificationWithContext;
import com.calbetia.frugal.middleware.ServiceMiddleware;
import com.calbetia.frugal.processor.FBaseProcessor;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.transport.FClient;
import com.calbetia.frugal.transport.FTransport;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

public class FLinkingService {

    public interface Iface {
        void updateValues(FContext ctx, Map<String, String> values, long revision) throws TException;

        void publish(FContext ctx, List<String> scopes, long revision) throws TException;

        void remove(FContext ctx, List<String> targets, long revision) throws TException;

        void acknowledgeNotification(FContext ctx, long txID, String scope, long revision) throws TException;

        LinksResults getAtHead(FContext ctx, List<String> scopes, String cursor, String limit) throws TException;

        long getNextNotificationTxID(FContext ctx, String scope) throws TException;

        NotificationWithContext getNotification(FContext ctx, long txID, String scope, String startAt, String stopAt)
            throws TException;
    }

    public static class Client extends FClient implements Iface {
        /**
         * The middleware arguments are accepted and dropped in this stub, so calls skip them,
         * whereas generated frugal clients run every call through the given middleware.
         */
        public Client(FTransport transport, FProtocolFactory protocolFactory, ServiceMiddleware... middleware) {
            super(transport, protocolFactory);
        }

        public void updateValues(FContext ctx, Map<String, String> values, long revision) throws TException {
            call(ctx, "updateValues", new LinkingService.updateValues_args(values, revision), new LinkingService.updateValues_result());
        }

        public void publish(FContext ctx, List<String> scopes, long revision) throws TException {
            call(ctx, "publish", new LinkingService.publish_args(scopes, revision), new LinkingService.publish_result());
        }

        public void remove(FContext ctx, List<String> targets, long revision) throws TException {
            call(ctx, "remove", new LinkingService.remove_args(targets, revision), new LinkingService.remove_result());
        }

        public void acknowledgeNotification(FContext ctx, long txID, String scope, long revision) throws TException {
            call(ctx, "acknowledgeNotification", new LinkingService.acknowledgeNotification_args(txID, scope, revision),
                new LinkingService.acknowledgeNotification_result());
        }

        public LinksResults getAtHead(FContext ctx, List<String> scopes, String cursor, String limit) throws TException {
            return (LinksResults) call(ctx, "getAtHead", new LinkingService.getAtHead_args(scopes, cursor, limit),
                new LinkingService.getAtHead_result());
        }

        public long getNextNotificationTxID(FContext ctx, String scope) throws TException {
            return (Long) call(ctx, "getNextNotificationTxID", new LinkingService.getNextNotificationTxID_args(scope),
                new LinkingService.getNextNotificationTxID_result());
        }

        public NotificationWithContext getNotification(FContext ctx, long txID, String scope, String startAt, String stopAt)
                throws TException {
            return (NotificationWithContext) call(ctx, "getNotification",
                new LinkingService.getNotification_args(txID, scope, startAt, stopAt), new LinkingService.getNotification_result());
        }
    }

    public static class Processor extends FBaseProcessor {
        public Processor(Iface handler) {
            super(handler, Iface.class, LinkingService.class);
        }
    }
}
