/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.response;

public class StringResponse implements ResponseObject {

	private final String text;

	public StringResponse(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
