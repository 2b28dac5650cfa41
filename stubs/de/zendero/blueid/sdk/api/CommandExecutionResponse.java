/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

import de.zendero.blueid.sdk.api.exceptions.ResponseDataParseException;
import de.zendero.blueid.sdk.api.response.ResponseObject;

/**
 * A lock's answer to a command: its response code and, for commands that return data, the result.
 */
public class CommandExecutionResponse {

	private final int responseCode;
	private final ResponseObject responseObject;

	CommandExecutionResponse(int responseCode, ResponseObject responseObject) {
		this.responseCode = responseCode;
		this.responseObject = responseObject;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * The result, or null when the command returns none.
	 */
	public ResponseObject getResponseObject() throws ResponseDataParseException {
		return responseObject;
	}
}
