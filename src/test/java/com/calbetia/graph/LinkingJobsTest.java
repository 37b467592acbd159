/*
 * Tests links end to end against the running linking-api server: publishing, syncing link values
 * at account start and after edits, and resolving link targets through the directory over NATS and
 * HTTP. The tests seed and read the linking server's pending and links maps directly to see what
 * the graph sent it. Setup creates doc-l1, doc-l2, and doc-l3, whose title is over 2 KB so the
 * HTTP resolver has to return a large reply.
 */
package com.calbetia.graph;

import static com.calbetia.graph.Harness.*;
import static org.junit.Assert.*;

import com.calbetia.frugal.linking.api.model.Link;
import com.calbetia.frugal.linking.directory.TargetResolverService;
import com.calbetia.frugal.linking.directory.model.DirectoryException;
import com.calbetia.frugal.linking.directory.model.ErrorCode;
import com.calbetia.frugal.linking.directory.model.LinkDescription;
import com.calbetia.frugal.linking.notification.model.LinkBody;
import com.calbetia.frugal.linking.notification.model.NotificationBody;
import com.calbetia.frugal.protocol.FProtocolFactory;
import com.calbetia.frugal.transport.FClient;
import com.calbetia.frugal.transport.FTransport;
import com.calbetia.graph.actors.linking.ClientGateway;
import com.calbetia.graph.messages.link.LinkTarget;
import com.calbetia.graph.thrift.*;
import com.calbetia.messaging_sdk.Client;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.junit.BeforeClass;
import org.junit.Test;

/** Links: publishing through linking-api, link sync and value updates, and the link directory. */
public class LinkingJobsTest {
    /**
     * The link target of doc-l1's title, used by both the sync and the resolve tests.
     */
    static final String TARGET = LinkTarget.PropertyLinkTarget("doc-l1", "title").target;

    @BeforeClass
    public static void up() throws Exception {
        start();
        apply(ADMIN, docStructure(), vertex("doc-l1", "Doc", "title", "Linked"), vertex("doc-l2", "Doc", "title", "Created"),
            vertex("doc-l3", "Doc", "title", "Long " + "minutes of the planning meeting ".repeat(80)));
    }

    @Test
    public void publishIsAnsweredByThePublishReceipt() throws Exception {
        Acknowledged ack = (Acknowledged) user(as(ADMIN), "publishLinks");
        assertEquals("Links published", ack.message);
        // two at once, at the same revision
        CompletableFuture<Object> first = CompletableFuture.supplyAsync(() -> publish());
        assertEquals("Links published", ((Acknowledged) publish()).message);
        assertEquals("Links published", ((Acknowledged) first.get()).message);
        // Once both publishes are acknowledged, the linking server's queue for the account must
        // drain.
        await(() -> linking.pending.getOrDefault(ACCOUNT, List.of()).isEmpty(), 10);
    }

    /**
     * Returns an exception instead of throwing it, so the call can serve as a Supplier for
     * supplyAsync.
     */
    static Object publish() {
        try {
            return user(as(ADMIN), "publishLinks");
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void linksSyncedAtStartAndCreatedLinksGetValueUpdates() throws Exception {
        // Seeds a stale value that only a sync at account start can overwrite.
        linking.links.put(ACCOUNT, new ConcurrentHashMap<>(Map.of(TARGET, "stale")));
        admin(superAdmin(ACCOUNT), "restartAccount", ACCOUNT);
        await(() -> {
            // Each try sets a fresh title, with nanoTime making it unique, so an update is sent
            // even if the restart finished between tries.
            apply(ADMIN, DataChange.propertySet(new PropertySet("doc-l1", "title", Value.str("Linked " + System.nanoTime()))));
            return linking.links.get(ACCOUNT).get(TARGET).startsWith("Linked ");
        }, 60);
        String created = LinkTarget.PropertyLinkTarget("doc-l2", "title").target;
        // Reports a newly created link on doc-l2's title; the graph must answer with the current
        // value, Created.
        linking.notify(as(ADMIN), "graph", NotificationBody.creationBody(new LinkBody(List.of(new Link(created)))));
        await(() -> "Created".equals(linking.links.get(ACCOUNT).get(created)), 10);
        apply(ADMIN, DataChange.propertySet(new PropertySet("doc-l2", "title", Value.str("Renamed"))));
        await(() -> "Renamed".equals(linking.links.get(ACCOUNT).get(created)), 10);
    }

    @Test
    public void resolveTargetOverNatsAndHttp() throws Exception {
        // The directory uses the gateway's protocol options, not the graph-test ones, so it needs
        // its own client.
        Client compact = new Client(ClientGateway.options);
        compact.open();
        FTransport transport = compact.provideClient("graphJavaLinkDirectory").getTransport();
        transport.open();
        FClient directory = new FClient(transport, new FProtocolFactory(ClientGateway.options.newThriftProtocolFactory()));
        // Resolves as the plain user, not the admin.
        LinkDescription d = (LinkDescription) directory.call(as(USER), "resolveTarget",
            new TargetResolverService.resolveTarget_args(TARGET), new TargetResolverService.resolveTarget_result());
        assertTrue(d.display.startsWith("Linked"));
        assertEquals("http://localhost:9000/a/" + ACCOUNT + "/focus/doc-l1", d.url);
        // Both targets must fail with NOT_FOUND; the second names an edge label that the Doc
        // structure does not declare.
        for (String unknown : List.of("graph:property:nobody:dGl0bGU=:null",
                LinkTarget.EdgeLinkTarget("doc-l1", "unknown", Direction.OUT).target)) {
            try {
                directory.call(as(USER), "resolveTarget", new TargetResolverService.resolveTarget_args(unknown),
                    new TargetResolverService.resolveTarget_result());
                fail("resolved " + unknown);
            } catch (DirectoryException e) {
                assertEquals(ErrorCode.NOT_FOUND, e.code);
            }
        }

        // The HTTP resolver on 9898 must return the same description as the NATS call.
        assertEquals(d, resolveOverHttp(TARGET));
        // a reply larger than the 2 KB the handler once piped through
        assertTrue(resolveOverHttp(LinkTarget.PropertyLinkTarget("doc-l3", "title").target).display.startsWith("Long"));
    }

    static LinkDescription resolveOverHttp(String target) throws Exception {
        TMemoryBuffer out = new TMemoryBuffer(256);
        TJSONProtocol p = new TJSONProtocol(out);
        p.writeMessageBegin(new TMessage("resolveTarget", TMessageType.CALL, 0));
        new TargetResolverService.resolveTarget_args(target).write(p);
        p.writeMessageEnd();
        // As with the attachment endpoint, the identity goes in plain headers, here the user's.
        HttpResponse<byte[]> r = http("POST", "http://127.0.0.1:9898/linking", Arrays.copyOf(out.getArray(), out.length()),
            "account", ACCOUNT, "membership", USER, "user", "u-" + USER);
        TJSONProtocol in = new TJSONProtocol(new TMemoryInputTransport(r.body()));
        in.readMessageBegin();
        TargetResolverService.resolveTarget_result result = new TargetResolverService.resolveTarget_result();
        result.read(in);
        return result.success;
    }
}
