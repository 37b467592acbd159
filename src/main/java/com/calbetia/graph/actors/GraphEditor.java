/*
 * Commits change sets to the account's GraphStorage and reports each outcome. For each ChangeSet
 * it rejects an expired op, commits, tells "graphProvider" the change tagged with the version
 * before the commit, records the new version, replies success to the op, and finalizes the
 * storage. On failure the op gets the exception and storage reverts the change; failures other
 * than IllegalAccessException are counted by ActorHealth, and once it reports unhealthy the actor
 * throws to be restarted. It announces itself to wkAccountMonitor on start and closes storage on
 * stop.
 */
package com.calbetia.graph.actors;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GraphStorage;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.Ready;
import com.calbetia.graph.messages.ThriftOp;

public class GraphEditor extends WActor {

    private GraphStorage storage;
    Teller notifier;

    private ActorHealth health;

    /**
     * Storage version before the next commit; read from storage at construction and replaced after
     * each successful commit.
     */
    String version;

    public GraphEditor(AccountContext acct)
    {
        super(acct);

        storage = account.storage();
        notifier = routes.tellerFor("graphProvider");
        health = new ActorHealth(ActorHealth.generalRestartTime, ActorHealth.generalRestartCount);
        version = storage.version();
    }

    @Override
    public void preStart() throws Exception{
        super.preStart();
        getContext().actorSelection(Paths.topLevelPath("wkAccountMonitor")).tell(new Ready(self(), account.name, "graphEditor"), self());

    }
    protected void handleChangeSet(ChangeSet changes) throws Exception  {
        if(changes.op != null) {
            logger.info(String.format("Editor received changeset from op %s with %d changes", changes.op.checkpoint(), changes.changes.size()));
        }
        else {
            logger.info(String.format("Editor received changeset %s with %d changes from internal source", changes.correlationId, changes.changes.size()));
        }

        try {

            throwExceptionIfExpired(changes.op);
            String v = storage.commit(changes);
            // The notification carries this.version, the pre-commit version, so it must be sent
            // before version is overwritten with v.
            notifier.tell(changes.withNotificationFields(account.name, this.version));
            version = v;

            // The requester gets its success reply once commit succeeded, before finalize runs.
            changes.sendOpResult(null, self());
            logger.info("Editor committed changeset " + changes.correlationId);

            storage.finalize(changes);
            logger.info("Editor finalized changeset " + changes.correlationId);
        }
        catch(IllegalAccessException iae){
            logError("Commit of changeset "+ changes.correlationId + " access", iae);
            changes.sendOpResult(iae,self());
            storage.revert(changes);
        }
        catch(Exception e) {
            logError("Commit of changeset "+ changes.correlationId, e);
            // Every other failure counts as a restart; when health turns unhealthy the throw below
            // happens before the revert, so revert is skipped in that case.
            health.wasRestarted();
            changes.sendOpResult(e, self());
            if(!health.isHealthy()) { throw new Exception("Bad state, restarting"); }

            storage.revert(changes);
        }
    }

    @Override
    protected boolean handle(Object message) throws Exception {
        if (message instanceof ChangeSet) {
            handleChangeSet((ChangeSet)message);
            return true;
        }
        return false;
    }

    @Override
    public void postStop() {
        storage.close();
    }

    @Override
    public String status(){
        return "Editor is alive";
    }

    // inspect the age of the request, if it is older than the max runtime for this
    // request terminate the request and throw an exception
    private void throwExceptionIfExpired(ThriftOp op) throws Exception {
        // A null op marks an internal change set, which never expires; with maximumRunTimeMillis
        // 5000 an op aged exactly 5000 ms already counts as expired.
        if(op != null && op.age() >= op.maximumRunTimeMillis) {
            throw new Exception("Op has timed out before the Editor could commit the changes");
        }
    }
}
