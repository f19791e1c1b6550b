/*
 * Holds one static int shared across the process, with no instance state and no synchronization.
 */
package com.privino.connector.core;

class IntHolder
{
	public static int i;
}
