/*
 * Handles exactly one ThriftOp per actor instance. The op visits this worker through accept and is
 * then logged as forwarded, sent back to its requester if completed, or handed to postProcess
 * otherwise. After that the actor stops itself. Subclasses override graph, account,
 * getPermissionLevel, postProcess and handleOthers, which here return null, fail the op, or return
 * false. Relative paths resolve under the account's name, or at top level when there is no
 * account.
 */
package com.calbetia.graph.actors;

import akka.actor.ActorSelection;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.permissions.Level;

public class WorkerExtra extends UntypedActor implements Worker {

    public final LoggingAdapter logger = Logging.getLogger(getContext().system(), this);

    @Override
    public LoggingAdapter logger() { return logger; }

    public void onReceive(Object message) throws Exception {
        if (message instanceof ThriftOp) {
            handleThriftOp((ThriftOp) message);
            // The stop runs whatever the op's outcome, so every op needs a fresh worker.
            getContext().stop(self());
        } else if (!handleOthers(message)) {
            unhandled(message);
        }
    }

    protected void handleThriftOp(ThriftOp op) {
        logger.info("Worker handling " + op.checkpoint());

        op.accept(this);

        if (op.forwarded) {
            logger.info("Worker forwarded " + op.checkpoint());
        } else if (op.completed) {
            // A completed op goes back to its requester whether or not it carries an error; the
            // error only changes what is logged.
            op.requester.tell(op, self());

            if (op.error == null)
                logger.info("Worker completed "+op.checkpoint()+" OK");
            else
                logger.error("Worker failed "+op.checkpoint()+" with "+op.error.message);
        } else {
            logger.info("Worker post-processing " + op.checkpoint());
            postProcess(op);
        }
    }

    protected void postProcess(ThriftOp op) {
        // Reached only when accept left the op neither forwarded nor completed; this base class
        // has no way to finish it.
        op.fail(false, ThriftErrorCodes.HANDLER_ERROR.ordinal(), "Op with follow-up requests sent to base WorkerExtra. " +
                "Probably a routing error", self());
    }

    protected boolean handleOthers(Object message) {
        return false;
    }

    @Override
    public TraversableGraph graph() {
        return null;
    }

    @Override
    public AccountContext account() {
        return null;
    }

    @Override
    public Level getPermissionLevel(ElementID elemID) { return null; }

    @Override
    public void tellPath(String path, Object message) {
        actorSelection(path).tell(message, self());
    }

    @Override
    public ActorSelection actorSelection(String path) {
        String fullPath = fullPath(path);
        return getContext().actorSelection(fullPath);
    }

    public String fullPath(String path) {
        // "/user/x" is used unchanged. "x" resolves to the top-level path while account() is null,
        // and to the account-scoped path otherwise.
        if (path.startsWith("/user")) {
            return path;
        } else {
            AccountContext ac = account();
            if (ac == null)
                return Paths.topLevelPath(path);
            else
                return Paths.actorPath(account().name, path);
        }
    }

}
