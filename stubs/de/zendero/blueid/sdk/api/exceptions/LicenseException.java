/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api.exceptions;

public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
}
