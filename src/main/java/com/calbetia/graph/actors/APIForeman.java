/*
 * Keeps a set of running API servers and starts or stops them on string messages: a plain name
 * starts that server, the same name prefixed with "!" stops it, and STATUS is answered with the
 * set of running names. The names "http" and "publicHttp" run Netty HTTP servers held in fields of
 * this actor. Every other name must be a key filled in by buildProcessors. Such a name is started
 * by asking the top-level messagingGateway actor to create an RPC service from its processor
 * factory, and stopped by sending STOP to the gateway child named after its service name.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorSelection;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.frugal.linking.directory.FTargetResolverService;
import com.calbetia.frugal.processor.FProcessorFactory;
import com.calbetia.graph.API;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.AdminApiHandler;
import com.calbetia.graph.LinkingDirectoryAPIHandler;
import com.calbetia.graph.NettyHttpServer;
import com.calbetia.graph.ThriftSyncUserAPIHandler;
import com.calbetia.graph.actors.messaging.Messages;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.thrift.FAdminService;
import com.calbetia.graph.thrift.FGraphService;
import com.calbetia.messaging_sdk.Options;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// manages starting/stopping an api server
public class APIForeman extends UntypedActor {
    LoggingAdapter log = Logging.getLogger(getContext().system(), this);
    NettyHttpServer httpServer = null;
    NettyHttpServer publicHttpServer = null;

    Options options;

    /**
     * Keyed by API name and filled once in the constructor; start rejects any name not found here.
     */
    Map<String, FProcessorFactory> processors;
    /**
     * Same keys as processors; the value names the gateway child, both when the RPC service is
     * created and when it is later stopped. The user and admin names carry the Thrift major
     * version, the linking directory name does not.
     */
    Map<String, String> serviceNames;
    /**
     * Names, without "!", whose start returned normally; a name is added or removed only after
     * start or stop returns, so a failed start leaves it out and a later request retries it.
     */
    Set<String> active;

    public APIForeman(Options options) {
        this.options = options;
        this.processors = new HashMap<>();
        this.serviceNames = new HashMap<>();
        // Must run after both maps exist, since it fills them.
        buildProcessors();

        this.active = new HashSet<>();
    }


    void buildProcessors() {
        // user service
        FGraphService.Iface gshandler = new ThriftSyncUserAPIHandler();
        FGraphService.Processor gsprocessor = new FGraphService.Processor(gshandler);

        processors.put("user", new FProcessorFactory(gsprocessor));
        serviceNames.put("user", "graphJavaUser" + API.thriftMajorVersion());

        // admin gateway
        FAdminService.Iface ahandler = new AdminApiHandler();
        FAdminService.Processor aprocessor = new FAdminService.Processor(ahandler);
        processors.put("admin", new FProcessorFactory(aprocessor));
        serviceNames.put("admin", "graphJavaAdmin" + API.thriftMajorVersion());

        // link directory
        FTargetResolverService.Iface lhandler = new LinkingDirectoryAPIHandler();
        FTargetResolverService.Processor lprocessor = new FTargetResolverService.Processor(lhandler);
        processors.put("linkingDirectory", new FProcessorFactory(lprocessor));
        serviceNames.put("linkingDirectory", "graphJavaLinkDirectory");
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof String) {
            String api = (String) message;
            log.info("got api request " + api);
            try {
                // A leading "!" selects stop: "!admin" stops admin, while "admin" starts it; a
                // request that already matches the current state is only logged.
                if (api.startsWith("!")) {
                    // active holds the names without the "!" prefix
                    String name = api.substring(1);
                    if (active.contains(name)) {
                        log.info("stopping " + api);
                        this.stop(name);
                        active.remove(name);
                        log.info("Stopped api server: " + api);
                    }
                    else {
                        log.info("ignoring request '" + api + "' since api is not active. Active list: " + String.join(",", active));
                    }
                }
                else {

                    if (!active.contains(api)) {
                        log.info("starting " + api);
                        this.start(api);
                        active.add(api);
                        log.info("Started api server: " + api);
                    }
                    else {
                        log.info("ignoring request '" + api + "' since api is active. Active list: " + String.join(",", active));
                    }
                }
            } catch (Exception e) {
                // Any exception from start or stop, including the unknown-name one, ends here and
                // leaves active unchanged; the actor keeps running.
                ActorSystemContainer.logError("API Foreman changing API state", e);
            }
        }
        else if (message == MessageEnum.STATUS) {
            sender().tell(active, self());
        }
        else {
            unhandled(message);
        }
    }

    void stop(String api) {
        switch (api) {
            case "http":
                if (httpServer != null)
                    httpServer.stop();
                break;
            case "publicHttp":
                if (publicHttpServer != null)
                    publicHttpServer.stop();
                break;
            default:
                // Only names in active reach this branch, and they all passed start, so
                // serviceNames has an entry for them.
                ActorSelection rpc = getContext().actorSelection(Paths.topLevelPath("messagingGateway/" + serviceNames.get(api)));
                rpc.tell(Messages.Cmd.STOP, self());
                break;
        }
    }

    void start(String api) throws Exception {
        ActorSelection gateway = getContext().actorSelection(Paths.topLevelPath("messagingGateway"));
        switch (api) {
            case "http":
                // A new server object is made on each start and kept in a field so stop can reach
                // the running instance.
                this.httpServer = new NettyHttpServer(8123, false, "thrift", "io");
                httpServer.run();
                break;
            case "publicHttp":
                this.publicHttpServer = new NettyHttpServer(9898, false, "health", "linking");
                publicHttpServer.run();
                break;
            default:
                if (processors.containsKey(api)) {
                    // The name is marked active as soon as this message is sent; the gateway sends
                    // no confirmation that is waited for.
                    gateway.tell(new Messages.CreateRPCService(serviceNames.get(api), processors.get(api)), self());
                }
                else {
                    throw new Exception("Unknown API server: " + api);
                }
                break;
        }
    }
}
