/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero.blueid.sdk.api;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A way to reach a lock: Bluetooth LE (id BLE) or NFC (id NFC). Its status is read from the device
 * at each call.
 */
public class Channel {

	public enum ChannelStatus {
		READY, NOT_SUPPORTED, NOT_ENABLED, NOT_AUTHORIZED
	}

	static final String BLE = "BLE";
	static final String NFC = "NFC";

	private final Context context;
	private final String id;

	Channel(Context context, String id) {
		this.context = context;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public ChannelStatus getChannelStatus() {
		PackageManager packageManager = context.getPackageManager();
		if (BLE.equals(id)) {
			BluetoothAdapter adapter = getBluetoothAdapter();
			if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter == null)
				return ChannelStatus.NOT_SUPPORTED;
			if (!adapter.isEnabled())
				return ChannelStatus.NOT_ENABLED;
		} else if (NFC.equals(id)) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
			if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) || adapter == null)
				return ChannelStatus.NOT_SUPPORTED;
			if (!adapter.isEnabled())
				return ChannelStatus.NOT_ENABLED;
		} else {
			return ChannelStatus.NOT_SUPPORTED;
		}
		for (String permission : getRequiredPermissions()) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return ChannelStatus.NOT_AUTHORIZED;
		}
		return ChannelStatus.READY;
	}

	public String getActionToEnableChannel() {
		return BLE.equals(id) ? BluetoothAdapter.ACTION_REQUEST_ENABLE : Settings.ACTION_NFC_SETTINGS;
	}

	public List<String> getRequiredPermissions() {
		return BLE.equals(id) ? Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION)
				: Collections.<String>emptyList();
	}

	/**
	 * The required permissions that the app's manifest declares and that are not granted.
	 */
	public List<String> getUserDeactivatedPermissions() {
		List<String> declared;
		try {
			String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			declared = requested == null ? Collections.<String>emptyList() : Arrays.asList(requested);
		} catch (PackageManager.NameNotFoundException e) {
			declared = Collections.emptyList();
		}
		List<String> deactivated = new ArrayList<>();
		for (String permission : getRequiredPermissions()) {
			if (declared.contains(permission)
					&& context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				deactivated.add(permission);
		}
		return deactivated;
	}

	BluetoothAdapter getBluetoothAdapter() {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}
}
