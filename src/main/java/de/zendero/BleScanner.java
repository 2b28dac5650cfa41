/*
 * Passes the adapter and callback to the superclass, then builds low-latency, aggressive-match,
 * first-match BLE scan settings and fetches the adapter's LE scanner, keeping both in fields. On
 * construction it also logs whether the adapter supports offloaded scan batching and filtering.
 */
package de.zendero;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;

/**
 * The match-mode and callback-type setters need API 23. The annotation only declares this level;
 * it does not guard older devices at runtime.
 */
@TargetApi(23)
public class BleScanner extends v {
	
	private static final dr log = ds.a(BleScanner.class);
    
    private ScanSettings scanSettings;
	private BluetoothLeScanner scanner;

    
    public BleScanner(BluetoothAdapter adapter, x callback) {
		super(adapter, callback);
		
		ScanSettings.Builder builder = new ScanSettings.Builder()
			.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
			.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
			.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
		
		log.d("BLE supports offloaded scan batching: " + adapter.isOffloadedScanBatchingSupported());
		log.d("BLE supports offloaded filtering: " + adapter.isOffloadedFilteringSupported());
		
        scanSettings = builder.build();
        
        scanner = adapter.getBluetoothLeScanner();
	}

}
