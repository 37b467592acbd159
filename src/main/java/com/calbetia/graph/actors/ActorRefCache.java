/*
 * Maps short actor names to full paths, scoped to one account unless the name is a top-level
 * service. It keeps one CachingSelectionTeller per name, so repeated sends reuse it with the fixed
 * sender.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.event.LoggingAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import scala.concurrent.ExecutionContext;

/**
 * Wrapper around the message passing system that caches a teller per actor path.
 */
public class ActorRefCache {
    private Map<String, CachingSelectionTeller> refs;
    //account for this cache -- null if at the global actor
    public final String account;

    private Function<String, ActorSelection> select;
    private final ActorRef sender;
    private final ExecutionContext context;
    LoggingAdapter log;

    public ActorRefCache(String accountName, Function<String, ActorSelection> select, ExecutionContext context, ActorRef sender, LoggingAdapter log){
        this.log = log;
        refs = new HashMap<>();
        account = accountName;
        this.select = select;
        this.sender = sender;
        this.context = context;
    }


    public CachingSelectionTeller tellerFor(String path){
        // Created on first use and reused afterwards; the selection is resolved only at creation.
        if(!refs.containsKey(path))
            refs.put(path, new CachingSelectionTeller(selectionFor(path), context, sender, log));
        return refs.get(path);
    }

    public String fullPath(String path){
        // A null or empty account, or a name listed in Paths.topLevelServices, gives a top-level
        // path; otherwise the path is placed under the account.
        if(account != null && account.length()>0 &&  !Paths.topLevelServices.contains(path))
            return Paths.actorPath(account, path);
        else
            return Paths.topLevelPath(path);
    }

    public ActorSelection selectionFor(String path){
        return select.apply(fullPath(path));
    }


    public void tellPath(String path, Object message){
        tellerFor(path).tell(message);
    }

}
