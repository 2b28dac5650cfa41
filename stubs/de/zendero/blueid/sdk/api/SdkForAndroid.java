/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.zendero.BleScanner;
import de.zendero.blueid.client.sdk.demo.BlueIDNFCService;
import de.zendero.blueid.sdk.api.exceptions.AuthorizationException;
import de.zendero.blueid.sdk.api.exceptions.LicenseException;
import de.zendero.blueid.sdk.api.exceptions.RemoteException;
import de.zendero.x;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The SDK, one per application. Its state lives in its own preferences file (blueid_sdk): the
 * device id once initialized, the synchronized tickets and the time of the last synchronization.
 *
 * The trust center is a stand-in: the file trustcenter.properties in the app's files folder holds
 * the tickets issued to this device, a line per secured object and command,
 * SECUREDOBJECTID.COMMANDID=CHANNEL[,CHANNEL]. The licence server is a stand-in that refuses every
 * initialization. The locks are stand-ins too (Lock), one per secured object.
 */
public class SdkForAndroid implements BlueIDMobileDevice {

	private static final String TRUST_CENTER_FILE = "trustcenter.properties";
	private static final String DEVICE_ID = "deviceId";
	private static final String TICKETS = "tickets";
	private static final String LAST_SYNC = "lastSync";

	private static SdkForAndroid instance;

	public static synchronized BlueIDMobileDevice getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application)
			instance = new SdkForAndroid(application);
		return instance;
	}

	private final Context context;
	private final SharedPreferences store;
	private final Map<String, Lock> locks = new HashMap<>();
	private List<String> logs;

	private SdkForAndroid(Context context) {
		this.context = context;
		this.store = context.getSharedPreferences("blueid_sdk", Context.MODE_PRIVATE);
	}

	@Override
	public InitParametersBuilder initialize() {
		return new InitParametersBuilder() {
			private String apiKey;
			private String trustCenter;

			@Override
			public InitParametersBuilder withApiKey(String apiKey) {
				this.apiKey = apiKey;
				return this;
			}

			@Override
			public InitParametersBuilder onDefaultIntegrationTrustCenter() {
				return onTrustCenter("integration");
			}

			@Override
			public InitParametersBuilder onDefaultProductionTrustCenter() {
				return onTrustCenter("production");
			}

			@Override
			public InitParametersBuilder onTrustCenter(String url) {
				trustCenter = url;
				return this;
			}

			@Override
			public String now() throws LicenseException {
				// The licence server's stand-in refuses every key, and nothing is stored.
				log("initialization with an API key of " + (apiKey == null ? 0 : apiKey.length())
						+ " characters on trust center " + trustCenter + " refused by the licence server");
				throw new LicenseException("The licence server refused the API key");
			}
		};
	}

	@Override
	public boolean isInitialized() {
		return store.getString(DEVICE_ID, null) != null;
	}

	@Override
	public synchronized void destroy() {
		store.edit().clear().commit();
		locks.clear();
		log("SDK state destroyed");
	}

	@Override
	public synchronized void initLogs() {
		if (logs == null)
			logs = new ArrayList<>();
	}

	@Override
	public synchronized String getLogs() throws JSONException {
		return logs == null ? null : new JSONArray(logs).toString(2);
	}

	private synchronized void log(String line) {
		if (logs != null)
			logs.add(new Date() + " " + line);
	}

	/**
	 * The tickets that the trust center holds for this device now, or null when it can't be
	 * reached.
	 */
	private Properties readTrustCenter() {
		Properties tickets = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(
				context.getFilesDir() + "/" + TRUST_CENTER_FILE), "UTF-8")) {
			tickets.load(in);
			return tickets;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void synchronize() throws RemoteException {
		Properties tickets = readTrustCenter();
		if (tickets == null) {
			log("synchronization failed: trust center not reachable");
			throw new RemoteException("The trust center cannot be reached");
		}
		StringWriter text = new StringWriter();
		try {
			tickets.store(text, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		store.edit().putString(TICKETS, text.toString()).putLong(LAST_SYNC, System.currentTimeMillis()).commit();
		log("synchronized " + tickets.size() + " tickets");
	}

	@Override
	public List<SecuredObject> getSecuredObjects() {
		Properties tickets = new Properties();
		try {
			tickets.load(new StringReader(store.getString(TICKETS, "")));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Map<String, SecuredObject> objects = new HashMap<>();
		for (String ticket : tickets.stringPropertyNames()) {
			int dot = ticket.lastIndexOf('.');
			if (dot < 0)
				continue;
			String id = ticket.substring(0, dot);
			if (!objects.containsKey(id))
				objects.put(id, new SecuredObject(id));
			Set<Channel> channels = new HashSet<>();
			for (String channel : tickets.getProperty(ticket).split(","))
				channels.add(new Channel(context, channel.trim()));
			objects.get(id).addCommand(new Command(ticket.substring(dot + 1)), channels);
		}
		return new ArrayList<>(objects.values());
	}

	@Override
	public Date getLastSynchronizationDate() {
		return store.contains(LAST_SYNC) ? new Date(store.getLong(LAST_SYNC, 0)) : null;
	}

	@Override
	public CommandExecutionResponse executeCommand(SecuredObject securedObject, Channel channel, Command command,
			byte[] payload) throws AuthorizationException {
		Properties issued = readTrustCenter();
		if (issued == null || issued.getProperty(securedObject.getId() + "." + command.getId()) == null) {
			log("command " + command.getId() + " refused on " + securedObject.getId());
			throw new AuthorizationException("Command " + command.getId()
					+ " is not authorized for secured object " + securedObject.getId());
		}

		if (Channel.BLE.equals(channel.getId())) {
			// looks for the lock
			new BleScanner(channel.getBluetoothAdapter(), new x() {
			});
		} else {
			// the lock's answer comes in as an NFC connection, which the app's NFC service takes
			Intent connection = new Intent();
			new BlueIDNFCService().incomingConnection(connection);
			context.startActivity(connection);
		}

		Lock lock;
		synchronized (this) {
			lock = locks.get(securedObject.getId());
			if (lock == null) {
				lock = new Lock(securedObject.getId());
				locks.put(securedObject.getId(), lock);
			}
		}
		CommandExecutionResponse response = lock.execute(store.getString(DEVICE_ID, null), command.getId(), payload);
		log("command " + command.getId() + " on " + securedObject.getId() + " over " + channel.getId()
				+ ": response code " + response.getResponseCode());
		return response;
	}
}
