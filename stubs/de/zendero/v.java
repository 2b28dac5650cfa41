/*
 * Stand-in for the mobile access SDK, which cannot be had here (see README.md).
 */
package de.zendero;

import android.bluetooth.BluetoothAdapter;

/**
 * Base of the Bluetooth LE scanner that the SDK creates to look for a lock.
 */
public class v {

	protected final BluetoothAdapter adapter;
	protected final x callback;

	public v(BluetoothAdapter adapter, x callback) {
		this.adapter = adapter;
		this.callback = callback;
	}
}
