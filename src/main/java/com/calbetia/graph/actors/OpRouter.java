/*
 * Routes ThriftOps to per-account actors looked up in activeAccounts. That map is replaced
 * wholesale whenever an ActiveAccounts message arrives. Health ops go to the account monitor. An
 * op for an account missing from the map triggers a startup request to the account manager and a
 * renewed monitor subscription, and the op fails with WAIT. The router also answers PING with PONG
 * and STATUS with the current map.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.google.common.collect.ImmutableMap;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.messages.AccountConfiguration;
import com.calbetia.graph.messages.ActiveAccounts;
import com.calbetia.graph.messages.GetStreamStatus;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.SerializedThriftObject;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftGetHealth;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.ThriftRequestStream;
import com.calbetia.graph.messages.ThriftStaticHandlerOp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scala.Option;

//This is a router that sends operations to the proper account root.
//It also requests startup of accounts that are not active yet.

public class OpRouter extends UntypedActor {
	protected LoggingAdapter logger;

	/**
	 * Maps an account name to its actors keyed by role, of which "query" and "streamer" are read
	 * here. The map is swapped as a whole, never edited in place.
	 */
	private ImmutableMap<String, ImmutableMap<String, ActorRef>> activeAccounts;
	private ActorRef accountMonitor;
	private ActorRef accountManager;

	public OpRouter(ActorRef monitor, ActorRef manager) {
		this.accountMonitor = monitor;
		this.accountManager = manager;
		logger = Logging.getLogger(getContext().system(), this);
		activeAccounts = new ActiveAccounts().accounts;
		logger.info("OpRouter starting");
	}

	@Override
	public void preRestart(Throwable reason, Option<Object> message) throws Exception {
		super.preRestart(reason, message);
	}

	public void preStart() throws Exception {
		// This subscription is repeated on every map miss in accountIsActive, so a stale map keeps
		// asking for fresh ActiveAccounts data.
		this.accountMonitor.tell(MessageEnum.SUBSCRIBE, self());
	}


	private void localOp(ThriftOp op) {
		if (op instanceof ThriftStaticHandlerOp) {
			ThriftStaticHandlerOp go = (ThriftStaticHandlerOp) op;
			if (go.opName.equals("admin.logStatus")) {
				logger.info("LogStatus: Active accounts: " + String.join(", ", this.activeAccounts.keySet()));
			}
		}
		// A random UUID name keeps concurrent workers from clashing, and passing sender() lets the
		// worker reply to the op's original sender.
		ActorRef worker = getContext().actorOf(Props.create(WorkerExtra.class), UUID.randomUUID().toString());
		worker.tell(op, sender());
	}

	protected void requestAccountStart(String account, String userId) {
		Map<String, Object> params = new HashMap<String, Object>();
		Set<String> users = new HashSet<String>();
		users.add(userId);
		// "@startingUsers" is the parameter QueryForeman reads to create views before the first
		// request, here holding just the requesting user.
		params.put("@startingUsers", users);
		AccountConfiguration ac = GlobalConfiguration.accountConfiguration(account, params);
		this.accountManager.tell(ac, self());
		logger.info("sending account startup request for " + account);
	}

	/**
	 * Has a side effect: each miss sends another SUBSCRIBE to the monitor.
	 */
	private boolean accountIsActive(String account) {
		if (this.activeAccounts.containsKey(account)) {
			return true;
		} else {
			this.accountMonitor.tell(MessageEnum.SUBSCRIBE, self());
			return false;
		}
	}

	/**
	 * Returns false here, so routeThriftOp sends every op to the monitor or to an account actor
	 * unless a subclass overrides this.
	 */
	protected boolean isAccountIndependent(ThriftOp op) {
		return false;
	}

	protected void routeThriftOp(ThriftOp op) {
		// The original sender is recorded once, because the tells below use self() as their sender
		// and the requester would otherwise be lost.
		if (op.requester == null) {
			op.requester = sender();
		}
		logger.info("Routing " + op.checkpoint());
		if (this.isAccountIndependent(op)) {
			this.localOp(op);
		} else if (op instanceof ThriftGetHealth) {
			this.accountMonitor.tell(op, self());
		} else {
			if (this.accountIsActive(op.account())) {
				// Stream requests are routed to the StreamForeman while most other requests
				// are sent directly to the query actor.
				if (op instanceof ThriftRequestStream || op instanceof GetStreamStatus) {
					this.activeAccounts.get(op.account()).get("streamer").tell(op, self());
				} else {
					this.activeAccounts.get(op.account()).get("query").tell(op, self());
				}
			} else {
				// request account startup
				requestAccountStart(op.account(), op.user());
				// The op is not queued; the caller gets WAIT and must retry after the account has
				// started.
				op.fail(true, ThriftErrorCodes.WAIT.ordinal(), "Account is starting", self());
			}
		}
	}

	public void onReceive(Object message) throws Exception {
		if (message.equals(MessageEnum.PING)) {
			sender().tell(MessageEnum.PONG, self());
		} else if (message instanceof SerializedThriftObject.StreamRequest) {
			// A request for an account not in the map is dropped, and the map refreshed.
			if (this.accountIsActive(((SerializedThriftObject.StreamRequest) message).account))
				this.activeAccounts.get(((SerializedThriftObject.StreamRequest) message).account).get("streamer").tell(message, self());
		} else if (message instanceof ThriftOp) {
			routeThriftOp((ThriftOp) message);
		} else if (message instanceof ActiveAccounts) {
			logger.info("got account state with " + String.join(", ", ((ActiveAccounts) message).accounts.keySet()));
			// The new map replaces the old one entirely, so accounts absent from the message stop
			// being routed.
			this.activeAccounts = ((ActiveAccounts) message).accounts;
		} else if (message == MessageEnum.STATUS) {
			sender().tell(new ActiveAccounts(this.activeAccounts), self());
		} else
			unhandled(message);
	}
}
