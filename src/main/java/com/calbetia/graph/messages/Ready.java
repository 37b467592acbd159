/*
 * Message carrying an actor reference together with the account name and component name it belongs
 * to.
 */
package com.calbetia.graph.messages;

import akka.actor.ActorRef;

public class Ready {
  public ActorRef actor;
  public String accountName;
  public String componentName;
  public Ready(ActorRef actor, String accountName, String componentName)
  {
    this.actor = actor;
    this.accountName = accountName;
    this.componentName = componentName;
  }
}
