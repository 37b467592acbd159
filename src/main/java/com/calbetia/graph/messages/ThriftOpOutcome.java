/*
 * Records one op's result for health checks: timeout, error or success, each with its processing
 * time. Each factory sets at most one flag, so an outcome is never both a timeout and an error.
 */
package com.calbetia.graph.messages;

/**
 * Outcome of a single op, used to assess graph health
 *
 */
public class ThriftOpOutcome {
	public final boolean timeout;
	public final boolean error;
	public final long processingTime;
	
	private ThriftOpOutcome(boolean isTimeout, boolean isError, long time) {
		timeout = isTimeout;
		error = isError;
		processingTime = time;
	}
	
	public static ThriftOpOutcome fail(long time) {
		return new ThriftOpOutcome(false, true, time);
	}
	
	public static ThriftOpOutcome timeout(long time) {
		return new ThriftOpOutcome(true, false, time);
	}
	
	public static ThriftOpOutcome ok(long time) {
		return new ThriftOpOutcome(false, false, time);
	}
}
