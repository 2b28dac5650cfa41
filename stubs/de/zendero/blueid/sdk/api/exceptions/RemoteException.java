/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.exceptions;

public class RemoteException extends Exception {

	public RemoteException(String message) {
		super(message);
	}
}
