/*
 * Pairs a change set with the list of users it concerns; both fields are final.
 */
package com.calbetia.graph.messages;

import java.util.List;

public class UsersSeeChange {
  public final ChangeSet cs;
  public final List<String> users;

  public UsersSeeChange(ChangeSet cs, List<String> users) {
    this.cs = cs;
    this.users = users;
  }
}
