/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

public class LockServerVersion implements ResponseObject {

	private final String version;

	public LockServerVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
