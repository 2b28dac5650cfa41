/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

import java.util.List;

/**
 * The lock's log of the commands run on it.
 */
public class UserAccessLog implements ResponseObject {

	private final List<Entry> entries;

	public UserAccessLog(List<Entry> entries) {
		this.entries = entries;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public static class Entry {
		private final long timestamp;
		private final String mobileDeviceId;
		private final String commandId;
		private final String authorizationStatus;

		/**
		 * @param timestamp seconds since the epoch
		 */
		public Entry(long timestamp, String mobileDeviceId, String commandId, String authorizationStatus) {
			this.timestamp = timestamp;
			this.mobileDeviceId = mobileDeviceId;
			this.commandId = commandId;
			this.authorizationStatus = authorizationStatus;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getMobileDeviceId() {
			return mobileDeviceId;
		}

		public String getCommandId() {
			return commandId;
		}

		public String getAuthorizationStatus() {
			return authorizationStatus;
		}
	}
}
