/*
 * Interface for workers bound to a single graph, giving access to their actor, graph and account,
 * messaging and selecting actors by path, logging, and a permission level for each element.
 */
package com.calbetia.graph;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.event.LoggingAdapter;

import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.permissions.Level;

//common API for Workers bound to a graph

public interface Worker {
    ActorRef self();
    TraversableGraph graph();
    AccountContext account();
    void tellPath(String remote, Object message);
    ActorSelection actorSelection(String remote);
    LoggingAdapter logger();

    Level getPermissionLevel(ElementID id);
}
