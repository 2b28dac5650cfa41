/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

/**
 * The lock's log levels, in the order of the app's loglevel_levels: a level is set by its index.
 */
public enum LockServerLogLevel implements ResponseObject {
	OFF, ERROR, WARNING, INFO, DEBUG
}
