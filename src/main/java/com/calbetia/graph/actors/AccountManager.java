/*
 * Creates one Account child per account configuration, named and keyed by the account name, and
 * forgets it when that account reports ShuttingDown. GET_ACCOUNTS is answered with the account
 * list from the identity service, each entry flagged with whether an Account actor is running for
 * it. Any other message is broadcast to every running account, so Account commands such as STOP or
 * RESTART reach all of them.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorInitializationException;
import akka.actor.ActorKilledException;
import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Function;

import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.Rest;
import com.calbetia.graph.messages.AccountConfiguration;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.ShuttingDown;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import scala.concurrent.duration.Duration;

public class AccountManager extends UntypedActor {
    //starts accounts, tracks the active ones and forwards other messages to them
    private Map<String, ActorRef> activeAccounts;
    protected final LoggingAdapter logger = Logging.getLogger(getContext().system(), this);
    private Rest rest;

    public AccountManager(){
        activeAccounts = new HashMap<String, ActorRef>();
        rest = new Rest("scim|r");
    }

    private void startAccount(AccountConfiguration ac) throws Exception {
        // A configuration for an account that is already running is ignored, so a child name is
        // not created twice while it is active.
        if (!activeAccounts.containsKey(ac.name)) {
            logger.info("starting account: " + ac.name);
            ActorRef account = getContext().actorOf(Props.create(Account.class,ac), ac.name);
            activeAccounts.put(ac.name, account);
        }
    }



    /**
     * Reads one page from the given URL, or from the OAUTH2_HOST accounts endpoint when it is null
     * or empty. It then recurses on a string "next" field and appends later pages after this one.
     * Each entry is the response map itself with an added boolean "active".
     */
    protected List<Map<String,Object>> getAccounts(String overideURL) throws Exception {
        String url;
        if(overideURL==null || overideURL.length() == 0) {
            String oauth2Host = GlobalConfiguration.getConfValue("OAUTH2_HOST");
            // An empty host is only logged; the URL is built anyway.
            if (oauth2Host == null || oauth2Host.equals(""))
                logger.info("OAUTH2_HOST is empty");


            url = String.format("%s/iam/idm/v0.1/accounts/",oauth2Host);
        }
        else
            url = overideURL;

        logger.info("Requesting memberships from " + url);
        Map<String, Object> resp  = rest.get(url,null,null,null);

        Vector<Map<String,Object>> accounts = new Vector<>();
        assert resp.get("results") instanceof List;
        for (Object accountObj: (List) resp.get("results")) {
            assert accountObj instanceof Map;
            Map accountMap = (Map) accountObj;
            assert accountMap.get("id") instanceof String;
            String id = (String) accountMap.get("id");

            accountMap.put("active",activeAccounts.containsKey(id));
            accounts.add(accountMap);
        }
        logger.info(String.format("Got %d accounts", accounts.size()));

        if(resp.get("next") instanceof String) {
            accounts.addAll(getAccounts((String) resp.get("next")));
        }

        return accounts;
    }
    @Override
    public void onReceive(Object message) {
        if (message instanceof AccountConfiguration) {
            AccountConfiguration ac = (AccountConfiguration) message;
            try {
                startAccount(ac);
            } catch (Exception e) {
                // A failure to start is logged and the configuration is dropped.
                logger.error(e.getMessage());
            }
        }
        else if(message.equals(MessageEnum.GET_ACCOUNTS)){
            try {
                // The reply is either the list or, on failure, the exception message as a String,
                // so the asker must check its type.
                sender().tell(getAccounts(""), self());
            }catch (Exception ex){
                sender().tell(ex.getMessage(), self());
            }
        }
        else if (message instanceof ShuttingDown){
            ShuttingDown sd = (ShuttingDown) message;
            String account = sd.accountName;
            // Removing the entry lets a later configuration with the same name start a fresh
            // Account.
            activeAccounts.remove(account);
        }
        else {
            //pass messages into each account
            activeAccounts.values().forEach((ar) -> ar.tell(message,self()));
        }
    }

    /**
     * Same policy as in Account, here applied to each Account child; an Account that throws in
     * onReceive is restarted by it.
     */
    private static SupervisorStrategy strategy =
            new OneForOneStrategy(10, Duration.create("1 minute"), new Function<Throwable, SupervisorStrategy.Directive>() {
                @Override
                public SupervisorStrategy.Directive apply(Throwable t) {
                    if (t instanceof ActorInitializationException) {
                        return SupervisorStrategy.stop();
                    } else if (t instanceof ActorKilledException) {
                        return SupervisorStrategy.restart();
                    } else if (t instanceof Exception) {
                        return SupervisorStrategy.restart();
                    } else {
                        return SupervisorStrategy.escalate();
                    }
                }
            });
    public SupervisorStrategy supervisorStrategy(){
        return strategy;
    }
}
