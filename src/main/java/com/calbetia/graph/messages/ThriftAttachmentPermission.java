/*
 * Maps the caller's permission level on a resource vertex to a Thrift Permission: CREATE if the
 * level is at least CREATE, else READ if it is at least READ. Otherwise the NO_ACCESS set in the
 * constructor remains, including when the worker returns a null level.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.Worker;
import com.calbetia.graph.graph.ElementID;
import com.calbetia.graph.permissions.Level;
import com.calbetia.graph.thrift.Permission;

public class ThriftAttachmentPermission extends ThriftOp {

  public String resourceID;
  public Permission permission;
  private Context context;
  
  public ThriftAttachmentPermission(Context context, String resourceID) {
    super(context);
    this.resourceID = resourceID;
    this.context = context;
    this.permission = Permission.NO_ACCESS;
  }

  @Override
  protected void op(Worker w) throws Exception {
    Level level = w.getPermissionLevel(ElementID.vertex(resourceID));
    if (level != null && level.atLeast(Level.CREATE)) {
        this.permission = Permission.CREATE;
    } else if (level != null && level.atLeast(Level.READ)) {
        this.permission = Permission.READ;
    }
  }
}
