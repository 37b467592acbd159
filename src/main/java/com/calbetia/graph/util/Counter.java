/*
 * Hands out consecutive ints from a starting value: get returns the current value, then increments
 * it.
 */
package com.calbetia.graph.util;

public class Counter
{
	private int count;

	public Counter(int startat)
	{
		this.count = startat;
	}

	public int get()
	{
		int i = this.count;
		this.count++;
		return i;
	}

}
