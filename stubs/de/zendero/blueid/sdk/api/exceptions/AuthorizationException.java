/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.exceptions;

public class AuthorizationException extends Exception {

	public AuthorizationException(String message) {
		super(message);
	}
}
