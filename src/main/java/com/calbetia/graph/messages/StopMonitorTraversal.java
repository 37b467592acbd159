/*
 * Message holding an untyped traversal ID, a Long uid and an untyped listener object.
 */
package com.calbetia.graph.messages;

public class StopMonitorTraversal {
  public Object traversalID;
  public Long uid;
  public Object listener;
  
  public StopMonitorTraversal(Object travID, Long uid, Object listener) {
    this.traversalID = travID;
    this.uid = uid;
    this.listener = listener;
  }
}
