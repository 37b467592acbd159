package com.calbetia.graph.messages;

import akka.actor.ActorRef;

import com.calbetia.frugal.protocol.FContext;
import com.calbetia.graph.ActorSystemContainer;
import com.calbetia.graph.ThriftSyncUserAPIHandler;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.thrift.Acknowledged;
import com.calbetia.graph.thrift.GraphServiceError;
import com.calbetia.messaging_sdk.iam.IamContext;
import com.calbetia.messaging_sdk.iam.IamException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.apache.thrift.TException;

/**
 * A graph operation, run on a worker.
 * 
 * In this code error refers to below-the-API errors, failure to process a request for an internal reason.
 *  
 * Each message keeps track of which changes it has made. 
 *
 */
public abstract class ThriftOp implements Consumer<Worker> {
	public ActorRef requester;
	public final Context context;
	public GraphServiceError error;
	public ChangeSet edits;
	public final Long createdAt;

	public Boolean completed;
	public Boolean forwarded;
	public Long maximumRunTimeMillis;
	public boolean returnedAsync;
	

	public ThriftOp(Context context) {
		this.createdAt = new Date().getTime();
		this.requester = null;
		this.context = context;
		this.completed = false;
		this.error = null;
		this.edits = null;
		this.forwarded = false;
		// Each op starts with the handler's timeout as its run-time limit.
		this.maximumRunTimeMillis = ThriftSyncUserAPIHandler.timeout;
		this.returnedAsync = false;
	}

	/**
	 * Copies all tracking state, including createdAt, so age() keeps counting from the original
	 * op.
	 */
	public ThriftOp(ThriftOp source) {
		this.createdAt = source.createdAt;
		this.requester = source.requester;
		this.context = source.context;
		this.completed = source.completed;
		this.error = source.error;
		this.edits = source.edits;
		this.forwarded = source.forwarded;
		this.maximumRunTimeMillis = source.maximumRunTimeMillis;
		this.returnedAsync = source.returnedAsync;
	}
	
	/**
	 * Milliseconds since this op (or the op it was copied from) was created.
	 */
	public Long age() {
		return (new Date()).getTime() - createdAt;
	}
	
	public String describe() {
		return String.format("%s (%s)", getClass().getSimpleName(), context.correlationId);
	}
	
	public String checkpoint() {
		return String.format("%s -- %d ms", describe(), age());
	}

	@Override
	public void accept(Worker w) {
		try {
			// Any exception from op() is recorded as error and marks the op completed; it never
			// escapes accept().
			op(w);
		}
		catch(GraphServiceError gse) {
			error = gse;
			completed = true;
		}
		catch(Exception e) {
			error = convertException(e);	
			completed = true;
		}

		// Forwarding wins even over an error caught above: completed is reset and no streaming
		// output is sent.
		if(forwarded) {    // Used for cases where another actor will complete the request.
			completed = false;
			return;
		}

		// An op with pending edits stays incomplete here unless an error already completed it.
		if(edits == null || edits.isEmpty()) {
			completed = true;
		}
		
		// Streaming runs after completion is decided; ops that don't stream return null and send
		// nothing.
		try {
			SerializedThriftObject.StreamRequest so = streamingReturn();
			if(so != null) {
				w.tellPath("streamer", so);
			}
		}
		catch(Exception e) {
			// A serialization failure replaces any earlier error and completes the op.
			error = new GraphServiceError(false, ThriftErrorCodes.HANDLER_ERROR.ordinal(), "serialization error: " + e.getMessage());
			completed = true;
		}
	}

	/**
	 * requester must be set; the op is marked completed and sent back to it from where.
	 */
	public void fail(Boolean isTransient, Integer code, String message, ActorRef where) {
		error = new GraphServiceError(isTransient, code, message);
		completed = true;
		requester.tell(this, where);	
	}

	public boolean requiresDatabaseConnection() {
		return false;
	}

	public boolean requiresAdmin() {
		return false;
	}

	public String name() {
		return this.getClass().getSimpleName();
	}
	
	/**
	 * Logs the failure with the correlation ID, then returns a non-transient HANDLER_ERROR. A null
	 * exception message is reported as "null pointer".
	 */
	protected GraphServiceError convertException(Exception e) {
		ActorSystemContainer.logError("ThriftOp convert exception for op "+context.correlationId, e);
		String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
	    String message = String.format("ThriftOp %s failed at %s with %s", 
				context.correlationId,
				date,
				e.getMessage() == null ? "null pointer" : e.getMessage());
		return new GraphServiceError(false, ThriftErrorCodes.HANDLER_ERROR.ordinal(), message);
	}

	public String account() {
		return context.account;
	}
	
	public String user() {
		return context.user;
	}
	
	public String userId() {
		return context.userResourceId;
	}
	
	/**
	 * The graph argument is not used here; this returns the caller's user.
	 */
	public String runAsUser(WGraph graph) {
		return user();
	}

	/**
	 * Do work on a worker.
	 * @param w
	 */
	protected abstract void op(Worker w) throws Exception;

	/**
	 * Reports 0 when there are no edits; otherwise it reports the number of changes in the set.
	 */
	public Acknowledged acknowledge() throws GraphServiceError {
		int n = 0;
		String message = "no changes have been made";
		if(edits != null) {
			n = edits.changes.size();
			message = "changes applied";
		}
		return new Acknowledged(n, message);
	}
	
	/**
	 * This operation should return its data via a streaming_request
	 * @return
	 */
	public SerializedThriftObject.StreamRequest streamingReturn() throws Exception {
		return null;
	}

	public static class Context {
		public final String userResourceId;   // for IAM calls
		public final String user;   // = membership ID
		public final String membershipResourceId;   // used for IAM queries. = user (?)
		
		public final String account;  // accountId;
		public final String accountResourceId;   // for IAM calls
		
		public final String correlationId;
		public final String sender;
		public final boolean isSuperAdmin;
		
		/**
		 * An IAM parsing failure becomes a non-transient 403 error. user and membershipResourceId
		 * both get the membership ID; account and accountResourceId both get the account ID.
		 */
		public Context(FContext fContext, String sender) throws TException {
			IamContext iamContext;
			try {
				iamContext = new IamContext(fContext);
			} catch (IamException e) {
				throw new GraphServiceError(false, 403, e.getMessage());
			}
			user = iamContext.getMembershipId();
			account = iamContext.getAccountId();
			membershipResourceId = iamContext.getMembershipId();
			accountResourceId = iamContext.getAccountId();
			userResourceId = iamContext.getUserId();
			this.sender = sender;
			correlationId = fContext.getCorrelationId();

			List<String> roles = iamContext.getRoles();
			// Super-admin only when the roles list contains this exact string; null roles means
			// not super-admin.
			isSuperAdmin = roles != null && (roles.contains("super-admin|super-admin"));
		}
		
		public Context(FContext fContext) throws TException {
			this(fContext, null);
		}
		/**
		 * Fully specified context
		 * @param membership membership=user id
		 * @param account account id
		 * @param user user resource id
		 * @param correlationId correlationId
		 * @param sender distributed sender
		 */
		public Context(String membership, String account, String user, String correlationId, String sender) {
			this.user = membership;
			membershipResourceId = membership;
			this.account = account;
			accountResourceId = account;
			this.correlationId = correlationId;
			this.sender = sender;
			isSuperAdmin = false;
			userResourceId = user;
		}
		
		/**
		 * User id & resource id distinguished
		 * @param membership membership=user id
		 * @param account = account id
		 * @param user user resource id
		 * @param correlationId
		 * @param isSuperAdmin
		 */
		public Context(String membership, String account, String user, String correlationId, boolean isSuperAdmin) {
			this.user = membership;
			membershipResourceId = membership;
			this.account = account;
			accountResourceId = account;
			this.correlationId = correlationId;
			this.sender = null;
			this.isSuperAdmin = isSuperAdmin;
			userResourceId = user;
		}
		
		/**
		 * Context without super-admin rights
		 * @param membership membership=user id
		 * @param account = account id
		 * @param user user resource id
		 * @param correlationId
		 */
		public Context(String membership, String account, String user, String correlationId) {
			this(membership, account, user, correlationId, false);
		}
		
		/**
		 * Context with the default user resource id
		 * @param membership membership=user id
		 * @param account = account id
		 * @param correlationId
		 * @param isSuperAdmin
		 */
		public Context(String membership, String account,
				String correlationId, boolean isSuperAdmin) {
			user = membership;
			membershipResourceId = membership;
			this.account = account;
			accountResourceId = account;
			this.correlationId = correlationId;
			this.sender = null;
			this.isSuperAdmin = isSuperAdmin;
			// Without an explicit user resource id, "default" is used.
			this.userResourceId = "default";
		}

		/**
		 * Context with the default user resource id and no super-admin rights
		 * @param membership membership=user id
		 * @param account = account id
		 * @param correlationId
		 */
		public Context(String membership, String account,
				String correlationId) {
			this(membership, account, "default", correlationId, false);
		}
	}

}
