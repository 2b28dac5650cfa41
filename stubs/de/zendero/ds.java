/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero;

/**
 * Gives the SDK's loggers.
 */
public class ds {

	public static dr a(Class<?> type) {
		return new dr(type.getSimpleName());
	}
}
