/*
 * Serves one user's queries against one fixed graph snapshot. It builds that user's permission
 * overlay once, in the constructor. Each ThriftOp goes to a new UserWorkerExtra child that shares
 * the graph and overlay. DoUsersSeeChange is evaluated in a future, and a UsersSeeChange reply is
 * sent only when some change stays visible. RESTART throws so the worker is restarted.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.dispatch.Futures;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DoUsersSeeChange;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.UsersSeeChange;
import com.calbetia.graph.permissions.PermissionOverlay;
import com.calbetia.graph.permissions.PermissionUtilities;
import com.calbetia.graph.permissions.UserPermissions;

public class QueryWorker extends UntypedActor {
	private PermissionOverlay perms;
	private WGraph graph;
	private long worker;
	private AccountContext account;

	public QueryWorker(AccountContext account, WGraph wgraph, String userVertexID) {
		this.account = account;
		this.graph = wgraph;
		TraversableGraph tGraph = new TraversableGraph(this.graph);
		this.perms = PermissionUtilities.buildOverlay(tGraph.getVertex(userVertexID), tGraph);
		this.worker = 0;
	}

	/**
	 * A per-instance counter starting at 0, so children are named extra_1, extra_2 and so on, and
	 * names stay unique among this worker's children.
	 */
	protected String workerName() {
		this.worker++;
		return String.format("extra_%d", this.worker);
	}

	protected void handleThrift(ThriftOp op) {
		ActorRef worker = this.getContext().actorOf(Props.create(UserWorkerExtra.class, this.account, this.graph, this.perms),
				this.workerName());
		worker.tell(op, this.sender());
	}


	/**
	 * Keeps only the changes this user can see. When none remain nothing is sent, and the return
	 * value reports whether a reply went out.
	 */
	Boolean doUsersSeeChange(DoUsersSeeChange message, ActorRef replyTo){
		UserPermissions permissions = new UserPermissions(new TraversableGraph(this.graph), this.perms);
		ChangeSet cs = message.cs.filtered(permissions::canSeeChange);
		if(cs.changes.isEmpty()){
			return false;
		}else {
			replyTo.tell(new UsersSeeChange(cs, message.users), self());
			return true;
		}
	}

	public void onReceive(Object message) throws Exception {
		if (message instanceof ThriftOp)
			this.handleThrift((ThriftOp) message);
		else if(message instanceof DoUsersSeeChange) {
			// sender() is read now because it is only valid while this message is being processed,
			// not later inside the future.
			ActorRef replyTo = this.sender();
			// Runs off the actor's thread, reading graph and perms, which only the constructor
			// assigns.
			Futures.future(() -> this.doUsersSeeChange((DoUsersSeeChange) message, replyTo),
					getContext().dispatcher());
		} else if (message.equals(MessageEnum.RESTART)) {
			// Throwing hands the worker to QueryForeman for a restart, which rebuilds its overlay.
			throw new Exception("Restarting worker");
		} else
			unhandled(message);
	}
}
