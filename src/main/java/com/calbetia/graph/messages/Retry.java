/*
 * Message carrying one string, what, naming the thing to retry.
 */
package com.calbetia.graph.messages;

public class Retry {
  public String what;
  public Retry(String what) {
    this.what = what;
  }
}
