/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.exceptions.LicenseException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;

import org.json.JSONException;

import java.util.Date;
import java.util.List;

/**
 * The SDK on this mobile device: its initialization, the tickets synchronized from the trust
 * center, and the commands run on secured objects.
 */
public interface BlueIDMobileDevice {

	interface InitParametersBuilder {
		InitParametersBuilder withApiKey(String apiKey);

		InitParametersBuilder onDefaultIntegrationTrustCenter();

		InitParametersBuilder onDefaultProductionTrustCenter();

		InitParametersBuilder onTrustCenter(String url);

		/**
		 * Initializes the device and gives its id.
		 */
		String now() throws LicenseException;
	}

	InitParametersBuilder initialize();

	boolean isInitialized();

	/**
	 * Drops the SDK's state: the device's initialization and its tickets.
	 */
	void destroy();

	void initLogs();

	/**
	 * The SDK's log lines as JSON text, or null when logs were never started.
	 */
	String getLogs() throws JSONException;

	void synchronize() throws RemoteException;

	List<SecuredObject> getSecuredObjects();

	Date getLastSynchronizationDate();

	CommandExecutionResponse executeCommand(SecuredObject securedObject, Channel channel, Command command,
			byte[] payload) throws AuthorizationException;
}
