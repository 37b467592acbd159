package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.pattern.Patterns;

import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.messages.ActiveAccounts;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.Ready;
import com.calbetia.graph.messages.ThriftGetHealth;
import com.calbetia.graph.messages.ThriftOpOutcome;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import scala.concurrent.Future;

/**
 * Collects Ready messages per account. An account becomes active once every required component has
 * reported.
 */
public class AccountMonitor extends UntypedActor {
    private Map<String, Map<String, ActorRef>> starting;
    private Map<String, Long> lastContact;
    private Queue<ThriftOpOutcome> statQ;
    private ActiveAccounts active;


    protected final LoggingAdapter logger = Logging.getLogger(getContext().system(), this);


    /**
     * Computed once at class load by splitting DISABLED_SERVICES on single spaces. That value must
     * be present then, or class initialisation fails.
     */
    public static Set<String> required;

    /**
     * Measured in milliseconds.
     */
    public static Long checkupInterval = 10000L;

    //actors that want to know about active accounts
    private Set<ActorRef> interested;


    static {
        required = new HashSet<>();
        required.add("graphEditor");
        required.add("query");
        required.add("graphProvider");
        required.add("streamer");
        required.removeAll(Arrays.asList(GlobalConfiguration.config().get("DISABLED_SERVICES").split(" ")));
    }

    public AccountMonitor() {
        super();
        starting = new HashMap<>();
        active = new ActiveAccounts();

        statQ = new LinkedList<>();
        interested = new HashSet<>();
        lastContact = new HashMap<>();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof Ready) {
            recordComponent((Ready) message);
        } else if (message.equals(MessageEnum.SUBSCRIBE)) {
            //add listener
            interested.add(sender());
            // A subscriber gets the current state at once and is sent every later change.
            sender().tell(active, self());
        } else if (message.equals(MessageEnum.STATUS)) {
            // sent to requester
            sender().tell(active, self());
        } else if (message instanceof ThriftOpOutcome) {
            onReceivedStatistics((ThriftOpOutcome) message);
        } else if (message instanceof  ThriftGetHealth){
            onReceiveGetHealth((ThriftGetHealth) message);
        }else if(message instanceof Terminated){
            onShutdown((Terminated)message);
        }
        else if (message == MessageEnum.DEBUG) {
            // sent to requester
            sender().tell(starting, self());
        } else {
            unhandled(message);
        }
    }

    protected void onReceiveGetHealth(ThriftGetHealth health){
        logger.info("Received "+health.checkpoint());
        // The result goes to the requester named in the message, not to sender(). It is computed
        // here, as the figures it reads belong to this actor.
        Future<ThriftGetHealth> f = Futures.successful(computeHealth(health));
        Patterns.pipe(f,context().dispatcher()).to(health.requester);
    }

    ThriftGetHealth computeHealth(ThriftGetHealth health){
        // A query component counts as in contact if heard from within the interval plus 100 ms,
        // which is 10100 ms with the default.
        Long lastContactOK = (new Date()).getTime()-AccountMonitor.checkupInterval-100L;
        Long ok= lastContact.values().stream().filter((t)-> t > lastContactOK).count();
        health.completed=true;
        return health.compute(statQ, active.accounts.size(),ok.intValue());
    }

    /**
     * Keeps only the latest 100 outcomes and drops the oldest first.
     */
    protected void onReceivedStatistics(ThriftOpOutcome stats){
        statQ.add(stats);
        if(statQ.size()>100)
            statQ.remove();
    }

    /**
     * The query actor, unless disabled, is watched, so its termination removes the account again. A
     * new incarnation that completes before the old query actor's Terminated replaces the old one.
     */
    protected void onActivate(String accountName){
        active = active.without(accountName).with(accountName, starting.get(accountName));
        starting.remove(accountName);
        logger.info(String.format("%s up at %d", accountName,(new Date().getTime())));
        ActorRef query = active.accounts.get(accountName).get("query");
        if (query != null)
            getContext().watch(query);
        sendUpdate();
    }
    protected void onShutdown(Terminated message){
        ActorRef who = message.actor();
        for(String account: active.accounts.keySet()){
            if(who.equals(active.accounts.get(account).get("query"))){
                active = active.without(account);
                sendUpdate();
            }
        }

    }

    protected void sendUpdate(){
        interested.forEach((ar) -> ar.tell(active, self()));
    }

    /**
     * Contact times keep updating for query components even after activation, and a repeated Ready
     * overwrites the previous time. A Ready of a new actor of an active account (a restart whose
     * old query actor's Terminated is still queued) starts the account's next incarnation.
     */
    protected void recordComponent(Ready msg) {
        if(msg.componentName.equals("query"))
            lastContact.put(msg.accountName, (new Date()).getTime());
        if (active.accounts.containsKey(msg.accountName)
            && msg.actor.equals(active.accounts.get(msg.accountName).get(msg.componentName))) {
            //this component is already recorded for the active account
            return;
        }

        logger.info(String.format("%s %s ready at %d",  msg.accountName, msg.componentName, new Date().getTime()));

        if (!starting.containsKey(msg.accountName)) {
            starting.put(msg.accountName, new HashMap<>());
        }
        Map<String, ActorRef> up = starting.get(msg.accountName);
        up.put(msg.componentName, msg.actor);

        // If every required service is disabled, the set is empty and the first Ready activates
        // the account.
        if (up.keySet().containsAll(required)) {
            onActivate(msg.accountName);
        }
    }
}
