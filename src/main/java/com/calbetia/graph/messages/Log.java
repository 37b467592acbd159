/*
 * Message holding a log line: the origin that produced it, its severity level and its text.
 */
package com.calbetia.graph.messages;

public class Log {
  public String origin;
  public Level level;
  public String message;
  
  public enum Level {
    DEBUG,
    INFO,
    WARN,
    ERROR
  }
  
  public Log(String origin, Level level, String message) {
    this.origin = origin;
    this.level = level;
    this.message = message;
  }
}
