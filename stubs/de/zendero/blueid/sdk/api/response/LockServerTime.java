/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

import java.util.Date;

public class LockServerTime implements ResponseObject {

	private final Date time;

	public LockServerTime(Date time) {
		this.time = time;
	}

	public Date getTime() {
		return time;
	}
}
