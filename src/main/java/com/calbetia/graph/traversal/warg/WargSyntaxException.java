package com.calbetia.graph.traversal.warg;

import java.util.List;
import java.util.Map;

/**
 * A warg text that does not parse. Each error has its "line" and "column" (both from 1) and a
 * "message".
 */
public class WargSyntaxException extends Exception {
	public final List<Map<String, Object>> errors;

	public WargSyntaxException(List<Map<String, Object>> errors) {
		super("WARG syntax errors: " + errors);
		this.errors = errors;
	}
}
