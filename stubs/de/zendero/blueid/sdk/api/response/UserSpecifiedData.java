/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

import java.nio.ByteBuffer;

public class UserSpecifiedData implements ResponseObject {

	private final ByteBuffer data;

	public UserSpecifiedData(ByteBuffer data) {
		this.data = data;
	}

	public ByteBuffer getData() {
		return data.duplicate();
	}
}
