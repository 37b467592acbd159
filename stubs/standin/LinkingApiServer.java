// Stand-in for the linking-api service of another product: it serves the calls the graph server
// makes on the NATS subject "linking-api" (COMPACT protocol), keeping links and notifications in
// memory, and answers a publish with its PUBLISH receipt notification.
package standin;

import com.calbetia.frugal.linking.api.model.Link;
import com.calbetia.frugal.linking.api.model.LinksResults;
import com.calbetia.frugal.linking.frontend.FLinkingService;
import com.calbetia.frugal.linking.notification.model.Notification;
import com.calbetia.frugal.linking.notification.model.NotificationBody;
import com.calbetia.frugal.linking.notification.model.NotificationWithContext;
import com.calbetia.frugal.linking.notification.model.ReceiptBody;
import com.calbetia.frugal.linking.notification.model.ReceiptType;
import com.calbetia.frugal.protocol.FContext;
import com.calbetia.frugal.protocol.FProtocol;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.server.FStatelessNatsServer;
import com.calbetia.messaging_sdk.Client;
import com.calbetia.messaging_sdk.Options;
import com.calbetia.messaging_sdk.ThriftProtocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryBuffer;

public class LinkingApiServer implements FLinkingService.Iface {
    /** Link targets of each account, with the values last sent for them. */
    public final Map<String, Map<String, String>> links = new ConcurrentHashMap<>();
    /** Notifications not yet acknowledged, by account. */
    public final Map<String, List<Notification>> pending = new ConcurrentHashMap<>();
    private final AtomicLong txIDs = new AtomicLong();
    private final Client client;
    private final FProtocolFactory protocolFactory;

    public LinkingApiServer(String natsUrl) throws Exception {
        Options options = new Options("linking-api", new String[]{natsUrl});
        options.setThriftProtocol(ThriftProtocol.COMPACT);
        client = new Client(options);
        client.open();
        protocolFactory = new FProtocolFactory(options.newThriftProtocolFactory());
        new FStatelessNatsServer.Builder(client.getConn(), new FLinkingService.Processor(this), protocolFactory, "linking-api")
            .withWorkerCount(2).build().serve();
    }

    public void updateValues(FContext ctx, Map<String, String> values, long revision) {
        links.computeIfAbsent(account(ctx), a -> new ConcurrentHashMap<>()).putAll(values);
    }

    public void publish(FContext ctx, List<String> scopes, long revision) throws TException {
        for (String scope : scopes) {
            notify(ctx, scope, NotificationBody.receiptBody(new ReceiptBody(ReceiptType.PUBLISH)));
        }
    }

    public void remove(FContext ctx, List<String> targets, long revision) {
        targets.forEach(links.getOrDefault(account(ctx), new ConcurrentHashMap<>())::remove);
    }

    public void acknowledgeNotification(FContext ctx, long txID, String scope, long revision) {
        pending.getOrDefault(account(ctx), new ArrayList<>()).removeIf(n -> n.txID == txID);
    }

    public LinksResults getAtHead(FContext ctx, List<String> scopes, String cursor, String limit) {
        List<Link> results = new ArrayList<>();
        links.getOrDefault(account(ctx), new ConcurrentHashMap<>()).keySet().forEach(t -> results.add(new Link(t)));
        return new LinksResults(results);
    }

    public long getNextNotificationTxID(FContext ctx, String scope) {
        return pending.getOrDefault(account(ctx), new ArrayList<>()).stream().filter(n -> n.scope.equals(scope))
            .mapToLong(n -> n.txID).findFirst().orElse(0);
    }

    public NotificationWithContext getNotification(FContext ctx, long txID, String scope, String startAt, String stopAt) {
        return pending.getOrDefault(account(ctx), new ArrayList<>()).stream().filter(n -> n.txID == txID)
            .findFirst().map(NotificationWithContext::new).orElse(null);
    }

    /**
     * Keeps a notification until it is acknowledged and publishes it to the caller's account on
     * frugal.&lt;account&gt;.&lt;membership&gt;.&lt;scope&gt;.LinkingNotification.Notification.
     */
    public Notification notify(FContext ctx, String scope, NotificationBody body) throws TException {
        Notification n = new Notification(txIDs.incrementAndGet(), scope, body);
        pending.computeIfAbsent(account(ctx), a -> new ArrayList<>()).add(n);
        TMemoryBuffer frame = new TMemoryBuffer(1024);
        FProtocol out = protocolFactory.getProtocol(frame);
        out.writeRequestHeader(ctx);
        out.writeMessageBegin(new TMessage("Notification", TMessageType.CALL, 0));
        n.write(out);
        out.writeMessageEnd();
        try {
            client.getConn().publish(String.format("frugal.%s.%s.%s.LinkingNotification.Notification", account(ctx),
                ctx.getRequestHeader("membership"), scope),
                ByteBuffer.allocate(4 + frame.length()).putInt(frame.length()).put(frame.getArray(), 0, frame.length()).array());
        } catch (Exception e) {
            throw new TException(e);
        }
        return n;
    }

    static String account(FContext ctx) {
        return ctx.getRequestHeader("account");
    }
}
