/*
 * Holds a user id and a filter set. sendGraphNow is not set by the constructor, so it starts
 * false.
 */
package com.calbetia.graph.messages;

import com.calbetia.graph.graph.Filters;

public class ViewRequest {
  public String uid;
  public Filters.FilterSet filters;
  public boolean sendGraphNow;

  public ViewRequest(String uid, Filters.FilterSet filters) {
    this.uid = uid;
    this.filters = filters;
  }


}
