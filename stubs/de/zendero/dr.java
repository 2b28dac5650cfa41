/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero;

import android.util.Log;

/**
 * The SDK's logger: writes to android.util.Log under the tag given.
 */
public class dr {

	private final String tag;

	dr(String tag) {
		this.tag = tag;
	}

	public void d(String message) {
		Log.d(tag, message);
	}
}
