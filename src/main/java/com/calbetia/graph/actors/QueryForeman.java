package com.calbetia.graph.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.PoisonPill;
import akka.actor.Props;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GraphFunctions;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.TraversableVertex;
import com.calbetia.graph.graph.Version;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeNotificationRequest;
import com.calbetia.graph.messages.DoUsersSeeChange;
import com.calbetia.graph.messages.GraphState;
import com.calbetia.graph.messages.MessageEnum;
import com.calbetia.graph.messages.Ready;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.messages.UsersSeeChange;
import com.calbetia.graph.permissions.PermissionUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/*
* Handles queries for the users of one account.
* Receives graph states from the graphProvider and keeps one query worker per user;
* admin users get a fresh admin worker per request.
* */

public class QueryForeman extends WActor {

	// hash user to actor
	private Map<String, ActorRef> views;


	// admin user ids
	private Set<String> admins;

	/**
	 * Only non-admin users are in this map, so admins never get a cached view.
	 */
	private Map<String, String> users; // map to vertex keys, only for users.


	private WGraph graph;

	private long extraCount;
	private long graphCount;

	/**
	 * When true, one user manager sync may be requested before the next graph arrives.
	 */
	private boolean synced;

	protected String lastChange; // keep track so we can avoid double-handling the same graph

	public QueryForeman(AccountContext ctx) {
		super(ctx);
		this.views = new HashMap<String, ActorRef>();
		this.admins = new HashSet<String>();
		this.users = new HashMap<String, String>();
		this.graph = null;
		this.extraCount = 0L;
		this.graphCount = 0L;
		this.synced = true; // initial state, ask for the user manager to be synced
		this.lastChange = "NO_GRAPH";
	}


	@Override
	public void preStart() throws Exception {
		super.preStart();
		// System users count as admins even before any graph arrives.
		this.admins.addAll(PermissionUtilities.systemUserIds);
		this.tellPath(Paths.graphProvider, new ChangeNotificationRequest(null));
		this.schedule(AccountMonitor.checkupInterval/1000, MessageEnum.REPORT_TO_MONITOR, self(),false);
	}

	@Override
	public boolean handleLast(Object message) throws Exception {
		if (message instanceof ThriftOp) {
			this.handleOp((ThriftOp) message);
			return true;
		} else if (message instanceof DoUsersSeeChange) {
			this.doUsersSeeChange((DoUsersSeeChange) message);
		}
		return false;
	}

	protected String extraName() {
		this.extraCount++;
		// The graph count makes names unique across graphs, and extraCount restarts per graph:
		// "extra_12_3".
		return String.format("extra_%d_%d", this.graphCount, this.extraCount);
	}

	protected String viewName(String uid) {
		// One view per user per graph, e.g. "viewOf_12_u1".
		return String.format("viewOf_%d_for_%s", this.graphCount, uid);
	}

	protected void handleOp(ThriftOp op) {
		this.logger.info("Received " + op.checkpoint());
		if (this.graph == null) {// don't handle requests if we have no graph yet.
			op.fail(true, ThriftErrorCodes.WAIT.ordinal(), "no graph", self());
			return;
		}
		String uid = op.user();
		// Admins get a new worker per request with the current graph; nothing is cached for them.
		if (this.admins.contains(uid)) {
			// An admin user is requesting something, we create an admin worker
			ActorRef worker = this.getContext().actorOf(Props.create(AdminWorkerExtra.class, this.account, this.graph),
					this.extraName());
			worker.tell(op, this.sender());
		} else if (op.requiresAdmin() || op.requiresDatabaseConnection()) { // Non-admin allowed ops
			this.logger.warning("Non admin user " + uid + " requested admin op " + op.name());
			op.fail(false, ThriftErrorCodes.UNAUTHORIZED.ordinal(), "Non admin user requested admin op", self());
		} else { // Group user ops
			// This op fails at once; a sync only helps requests after the next graph.
			if (!this.users.containsKey(uid)) { // User doesn't exist in our graph, we should refresh.
				op.fail(false, ThriftErrorCodes.BAD_REQUEST.ordinal(), "User requesting op does not exist", self());
				if (this.synced) { // Allow one sync request in between graph messages
					// this is for MessageEnum.SYNC_ACCOUNT on child actor "userManager"
					ActorSelection usermanager = this.getContext()
							.actorSelection(Paths.actorPath(this.account.name, Paths.userManager));
					usermanager.tell(MessageEnum.SYNC_ACCOUNT, self());
					this.synced = false;
				}
			} else {
				// runAsUser may return a different uid, so that uid is checked again.
				uid = op.runAsUser(this.graph);

				if (!this.users.containsKey(uid)) { // User doesn't exist in our graph, we should refresh.
					op.fail(false, ThriftErrorCodes.BAD_REQUEST.ordinal(), "User op requests to run as does not exist", self());
				} else { // proceed.
					// Does nothing if the user already has a view.
					this.createView(uid);
					this.views.get(uid).tell(op, this.self());
				}
			}
		}
	}

	protected void createView(String uid) {
		if (!this.views.containsKey(uid) && !admins.contains(uid)) {
			this.views.put(uid, this.getContext().actorOf(Props.create(QueryWorker.class, this.account, this.graph, this.users.get(uid)), this.viewName(uid)));
		}
	}

	@Override
	protected boolean handle(Object message) throws Exception {
		if (message instanceof GraphState) {
			this.receiveNewGraph((GraphState) message);
			return true;
		} else if (message == MessageEnum.REPORT_TO_MONITOR) {
			this.tellPath(Paths.accountMonitor, new Ready(self(), account.name, "query"));
		}
		return false;
	}

	protected void receiveNewGraph(GraphState gc) {
		// A repeated correlation id is ignored, so duplicate deliveries keep existing views.
		if (this.lastChange.equals(gc.latestChangeSet().correlationId))
			return;
		this.lastChange = gc.latestChangeSet().correlationId;
		this.extraCount = 0L;

		try {
			// The new graph's number, so view names are not those of views still stopping; if its
			// version does not parse, the count is only incremented.
			this.graphCount = Version.parse(gc.graph().version).number;
		} catch (Exception e) {
			this.graphCount++;
		}
		PoisonPill pill = PoisonPill.getInstance();
		// Views hold the old graph, so they are all stopped and rebuilt on demand.
		this.views.values().forEach(ar -> ar.tell(pill, this.self()));
		this.views.clear();
		this.users.clear();
		this.admins.clear();

		this.admins.addAll(PermissionUtilities.systemUserIds);

		// Must be read before this.graph is replaced below.
		boolean started = this.graph == null; // we can tell we're starting up

		this.graph = gc.graph();

		// Add all users to a fresh map; store their vertex keys
		// WARNING: we assume here that users' "@role" does not change.

		TraversableGraph g = new TraversableGraph(this.graph);
		g.verticesWith("@type", "Person").forEachRemaining(pv -> {
			if (pv.property("@uid").isPresent()) {
				String uid = GraphFunctions.propAsString(pv, "@uid");
				VertexProperty role = pv.property("@role");
				// A Person with "@role" "admin" goes only into admins; everyone else goes into
				// users with a vertex id.
				if (role.isPresent() && ((String) role.value()).equals("admin"))
					this.admins.add(uid);
				else
					this.users.put(uid, ((TraversableVertex) pv).wvertex.id());
			}
		});
		// We think we have current user info.
		this.synced = true;

		// pre-start any users requested
		Collection<String> prestart = (Collection<String>) account.params.getOrDefault("@startingUsers", new ArrayList<String>());
		// createView skips admins and users who already have a view.
		prestart.forEach(this::createView);

		// Ready is sent only for the first graph; later readiness goes through REPORT_TO_MONITOR.
		if (started) { // Notify the monitor that we're ready!
			this.getContext().actorSelection(Paths.topLevelPath(Paths.accountMonitor))
					.tell(new Ready(this.self(), this.account.name, "query"), this.self());
		}
	}

	void doUsersSeeChange(DoUsersSeeChange message) {
		List<String> knownAdmins = new ArrayList<String>();
		for(String user: message.users) {
			if(this.admins.contains(user)) {
				knownAdmins.add(user);
			} else {
				this.createView(user);
				// Each non-admin user gets a single-user request, and the view replies directly to
				// the original sender.
				this.views.get(user).tell(new DoUsersSeeChange(message.cs, Collections.singletonList(user)), sender());
			}
		}
		if(! knownAdmins.isEmpty()) {
			// Admins are reported as seeing the whole change set, without a permission check.
			sender().tell(new UsersSeeChange(message.cs, knownAdmins), self());
		}
	}

	@Override
	public String status() {
		// Worker status replies come back to this actor; the returned count covers only cached
		// views.
		this.views.values().forEach(w -> w.tell(MessageEnum.STATUS, self()));
		return String.format("Overseeing %d workers", this.views.size());
	}

}
