/*
 * Starts and stops API handlers by repeatedly telling the API foreman actor API names, and polls
 * its STATUS reply, a set of active names, until the wanted state appears or the tries run out.
 * Both start and stop run this on a new background thread and return immediately. apiForeman is
 * assigned by ActorSystemContainer's prestart; until then, getActive returns an empty set.
 */
package com.calbetia.graph;

import akka.actor.ActorRef;
import akka.pattern.Patterns;

import com.calbetia.graph.messages.MessageEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import scala.concurrent.Await;
import scala.concurrent.Future;

/**
 * Lifecycle manager for the apis
 */
public class ApiServers {



    public static ActorRef apiForeman = null;
    public static List<String> running = new ArrayList<>();

    public static void start() {
        // API_HANDLERS holds API names separated by whitespace.
        start(GlobalConfiguration.get("API_HANDLERS"));
    }

    public static void start(String apis) {
        ActorSystemContainer.logInfo("API Server","Requesting API startup for " + apis);
        // Splits on single whitespace characters, so "graph admin" gives {"graph", "admin"}.
        Set<String> apiSet = new HashSet<String>(Arrays.asList(apis.split("\\s")));
        Thread t = new Thread(() ->
                pollLoop(apiSet,(s) -> {
                    // Done when every requested name is active; for example, requested {a, b} with
                    // active {a, b, c} passes.
                    return !apiSet.stream()
                        .filter(ss -> !s.contains(ss))
                        .findAny()
                        .isPresent();
                },
                50
            )
        );
        t.start();
    }

    public static void stop() {
        Set<String> active = getActive();
        ActorSystemContainer.logInfo("API Server","Requesting API shutdown for " + String.join(",",active));
        // Done when none of the names active at call time remain.
        // A name with a leading "!" asks the foreman to stop that API.
        Thread t = new Thread(() ->
                pollLoop(active.stream().map(s -> "!" + s).collect(Collectors.toSet()),(s) ->
                    !active
                        .stream()
                        .filter(s::contains)
                        .findAny()
                        .isPresent(),
                50
            )
        );
        t.start();
    }

    /**
     * Each round re-sends every message, sleeps 200 ms, then checks the foreman's status. With 50
     * tries that is at least about 10 s before the loop gives up.
     */
    private static void pollLoop(Set<String> messages, Function<Set<String>,Boolean> check, int maxTries) {
        boolean ok = false;
        int tries = 0;
        Set<String> active = new HashSet<String>();
        while(!ok && tries < maxTries){
            tries++;
            messages.forEach(
                    (s) -> apiForeman.tell(
                            s,
                            ActorRef.noSender()
                    )
            );
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
            }
             // While the system is null, the round still counts as a try but no status is read.
             if(ActorSystemContainer.system == null) {
                 continue;
             }
            // A terminated system ends the loop early, leaving ok false.
            if(ActorSystemContainer.system.whenTerminated().isCompleted()) {
                break;
            }
            active = getActive();
            if(active == null) {
                break;
            }


            ok = check.apply(active);
        }
        // On failure, logs an error with the messages sent and the last active set seen.
        if(ok) {
            ActorSystemContainer.logInfo("API servers","API foreman responded with active set: " + String.join(",",active));
        }
        else {
            ActorSystemContainer.logError("API servers",new Exception("API foreman never acknowledged changes: " +
                    String.join(",",messages) + ". Currently active: " + String.join(",",active)));
        }
    }

    /**
     * Asks the foreman for STATUS, waiting up to shortTime. A failure, or a reply that is not a
     * Set, is logged and yields an empty set.
     */
    static Set<String> getActive() {
        Set<String>  result = new HashSet<String>();
        if(apiForeman == null) {
            return result;
        }
        try {
            Future<Object> future = Patterns.ask(apiForeman, MessageEnum.STATUS,
                    ActorSystemContainer.shortTime.toMillis());
            result = (Set<String>) Await.result(future, ActorSystemContainer.shortTime);
        } catch (Exception e) {
            ActorSystemContainer.logError("API status request failed", e);
        }
        return result;
    }

}
