/*
 * Worker extension for admin edits: it reads from one fixed graph snapshot, grants admin level on
 * every element, and forwards edits to the account's graphEditor after an optional structure
 * check.
 */
package com.calbetia.graph.actors;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.GlobalConfiguration;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.StructureFunctions;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.permissions.Level;

public class AdminWorkerExtra extends WorkerExtra {
    protected AccountContext account;
    protected WGraph graph;

    public AdminWorkerExtra(AccountContext account, WGraph graph) {
        super();
        this.account = account;
        this.graph = graph;
    }

    @Override
    public TraversableGraph graph(){
        return new TraversableGraph(graph);
    }

    @Override
    public AccountContext account() {
        return account;
    }

    /*
    The admin worker can apply structure validate to its own edits
     */
    boolean structureValidate(ThriftOp op){
        // The check runs only when VALIDATE_GRAPH_STRUCTURE is set; otherwise every op passes. On
        // failure the op is failed with the STRUCTURE_VIOLATION code, and false is returned.
        if(GlobalConfiguration.isTrue("VALIDATE_GRAPH_STRUCTURE")) {
            try {
                StructureFunctions.validate(graph, op.edits);
            } catch (Exception e) {
                op.fail(false, ThriftErrorCodes.STRUCTURE_VIOLATION.ordinal(), e.getMessage(), self());
                logger.warning("Worker rejected " + op.checkpoint() + " for structure violation " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Send edits to the editor
     */
    @Override
    protected void postProcess(ThriftOp op){
        // A rejected op is not sent on; it was already failed in structureValidate.
        if(structureValidate(op)) {
            // The edits carry the version of the graph they were checked against.
            tellPath("graphEditor", op.edits.fromOp(op, graph.version));
            logger.info("Worker sending " + op.checkpoint() + " to editor");
        }
    }


    @Override
    public Level getPermissionLevel(ElementID elemID){
        //if you're admin then there's no elements you cant see
        return Level.ADMIN;
    }
}
