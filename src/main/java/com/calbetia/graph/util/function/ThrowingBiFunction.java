/*
 * Two-argument function whose apply may throw any checked Exception, usable as a lambda target.
 */
package com.calbetia.graph.util.function;

@FunctionalInterface
public interface ThrowingBiFunction <A, B, R>
{
	R apply(A first, B second) throws Exception;
}
