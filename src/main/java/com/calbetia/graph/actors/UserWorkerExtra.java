/*
 * Enforces per-user permissions on a worker's graph. The raw graph is wrapped in a UserPermissions
 * built from the given overlay, and callers see only that permission-filtered view. Each op's
 * edits are checked before the inherited post-processing runs, and the whole op fails as
 * unauthorized on the first change the user may not make.
 */
package com.calbetia.graph.actors;

import com.calbetia.graph.AccountContext;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.graph.TraversableGraph;
import com.calbetia.graph.graph.immutable.WGraph;
import com.calbetia.graph.messages.ChangeSet;
import com.calbetia.graph.messages.DataChange;
import com.calbetia.graph.messages.ThriftErrorCodes;
import com.calbetia.graph.messages.ThriftOp;
import com.calbetia.graph.permissions.Level;
import com.calbetia.graph.permissions.PermissionOverlay;
import com.calbetia.graph.permissions.PermissionsException;
import com.calbetia.graph.permissions.UserPermissions;

public class UserWorkerExtra extends AdminWorkerExtra {

    private UserPermissions permissions;

    public UserWorkerExtra(AccountContext account, WGraph graph, PermissionOverlay permissions) {
        super(account, graph);
        // Built once per worker; graph() and getPermissionLevel both read through this object, so
        // neither ever exposes the unfiltered graph.
        this.permissions = new UserPermissions(new TraversableGraph(graph), permissions);
    }

    @Override
    public TraversableGraph graph() {
        return permissions.view();
    }

    /**
     * Stops at the first forbidden change, and its message names that change. An empty change set
     * passes without a check.
     */
    public void checkAuthorization(ChangeSet cs) throws PermissionsException {
        for (DataChange dc : cs.changes) {
            if (!permissions.canMakeChange(dc)) {
                throw new PermissionsException(String.format("User %s is not authorized to %s on %s",
                        permissions.userId(), dc.type.name(), dc.vertexId));
            }
        }
    }

    @Override
    protected void postProcess(ThriftOp op) {
        try {
            checkAuthorization(op.edits);
        } catch (PermissionsException e) {
            // The return that follows skips super.postProcess, so a rejected op's edits never
            // reach the parent's processing.
            op.fail(false, ThriftErrorCodes.UNAUTHORIZED.ordinal(), e.getMessage(), self());
            logger.warning("Worker rejected " + op.checkpoint() + " as unauthorized, with " + e.getMessage());
            return;
        }

        super.postProcess(op);
    }

    @Override
    public Level getPermissionLevel(ElementID elemID) {
        return permissions.getLevel(elemID);
    }
}
