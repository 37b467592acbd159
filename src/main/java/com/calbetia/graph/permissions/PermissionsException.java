/*
 * Declares a checked exception type, constructible with or without a detail message.
 */
package com.calbetia.graph.permissions;

public class PermissionsException extends Exception {

	public PermissionsException() {
		super();
	}

	public PermissionsException(String message) {
		super(message);
	}
}
