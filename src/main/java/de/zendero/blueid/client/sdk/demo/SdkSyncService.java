/*
 * Runs a daemon thread that sleeps 30 × 60 × 1000 = 1,800,000 ms and then sends the
 * SYNC_NOTIFICATION broadcast that SdkDemoActivity turns into a background sync, repeating until
 * interrupted. The first broadcast comes only after a full sleep. onStartCommand creates a thread
 * only when none is alive, so repeated starts keep a single timer. START_STICKY asks the system to
 * restart the service if it is killed, and onDestroy interrupts the thread, which ends the loop
 * and calls stopSelf.
 */
package de.zendero.blueid.client.sdk.demo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.SdkForAndroid;

public class SdkSyncService extends Service {

	private static final long SYNC_SLEEP_TIME_MS = 30 * 60 * 1000;
	
	private static final String TAG = "SdkSyncService";
	
	static final String SYNC_NOTIFICATION = "de.zendero.blueid.client.sdk.demo.SYNC_NOTIFICATION";
	
	private BlueIDMobileDevice sdk;
	
	private ServiceThread thread;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(sdk == null) 
			sdk = SdkForAndroid.getInstance(getApplicationContext());
		
		if(thread == null || !thread.isAlive()) {
			thread = new ServiceThread();
			thread.start();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(thread != null && thread.isAlive())
			thread.interrupt();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private class ServiceThread extends Thread {
		
		public ServiceThread() {
			setDaemon(true);
		}

		@Override
		public void run() {
			boolean doSync = true;
			
			while(doSync && !isInterrupted()) {
				try {
					Thread.sleep(SYNC_SLEEP_TIME_MS);
					Intent intent = new Intent();
					intent.setAction(SYNC_NOTIFICATION);
					sendBroadcast(intent);
				}
				catch (InterruptedException e) {
					doSync = false;
				}
			}
			
			stopSelf();
		}
	}
}
