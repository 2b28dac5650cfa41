/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

public enum LockServerBatteryState implements ResponseObject {
	OK, GETTING_EMPTY, EMPTY, CRITICAL, PERMANENT_POWERED
}
