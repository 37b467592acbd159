/*
 * Forwards each GraphState to a single subscriber, but only when the stored request is interested
 * in that state's latest change set. Any other message is unhandled. The forwarded message carries
 * this worker as its sender.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;

import com.calbetia.graph.messages.ChangeNotificationRequest;
import com.calbetia.graph.messages.GraphState;

public class NotifierWorker extends UntypedActor {
	ChangeNotificationRequest request;
	ActorRef subscriber;

	public NotifierWorker(ActorRef subscriber, ChangeNotificationRequest request) {
		this.request = request;
		this.subscriber = subscriber;
	}

	public void onReceive(Object message) throws Exception {
		if (message instanceof GraphState) {
			GraphState gs = (GraphState) message;
			if (this.request.interestedIn(gs.latestChangeSet())) {
				subscriber.tell(message, self());
			}
		} else
			unhandled(message);
	}
}
