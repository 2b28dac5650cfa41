/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.exceptions;

public class ResponseDataParseException extends Exception {

	public ResponseDataParseException(String message) {
		super(message);
	}

	public ResponseDataParseException(String message, Throwable cause) {
		super(message, cause);
	}}
