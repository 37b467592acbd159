/*
 * Message carrying account and component names, a reason text and an exception for a shutdown
 * notice.
 */
package com.calbetia.graph.messages;

public class ShuttingDown {
  public String accountName;
  public String componentName;
  public String reason;
  public Exception error;
  public ShuttingDown(String accountName, String componentName, String reason, Exception error)
  {
    this.accountName = accountName;
    this.componentName = componentName;
    this.reason = reason;
    this.error = error;
  }
}
