/*
 * Hosts the demo UI and passes lifecycle, menu and permission events to an OperatorView interface
 * mode. Server, API key, device ID and environment are stored in this activity's private
 * preferences. A blueidsdk URI with action=init stores a derived server URL and API key and opens
 * the initialization form; if the SDK is already initialized, it first asks whether to wipe it. It
 * starts SdkSyncService, whose periodic broadcast is received only between onStart and onStop and
 * runs a synchronization on a new thread.
 */
package de.zendero.blueid.client.sdk.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import de.zendero.blueid.client.sdk.demo.ops.OperatorView;
import de.zendero.blueid.client.sdk.demo.util.InterfaceMode;
import de.zendero.blueid.sdk.api.BlueIDMobileDevice;
import de.zendero.blueid.sdk.api.SdkForAndroid;

import java.util.Arrays;

/**
 * Demo Activity
 */
public class SdkDemoActivity extends Activity {

	private static final String TAG = "SdkDemoActivity"; 
	
	/**
	 * Bound to the main looper in onCreate and returned by getUiHandler, so other code can post
	 * work onto the UI thread.
	 */
	private Handler uiHandler;
	private BlueIDMobileDevice sdk;
	
	/**
	 * Created once in onCreate. It receives menu selections, configuration changes, post-create,
	 * sync requests and the pending command after a permission grant, so everything below assumes
	 * onCreate has run.
	 */
	private InterfaceMode interfaceMode;
	
	private MenuItem syncItem;
	/**
	 * Registered in onStart and unregistered in onStop, so it reacts to SdkSyncService broadcasts
	 * only while the activity is visible. The two calls must stay paired, or unregisterReceiver
	 * throws.
	 */
	private BroadcastReceiver syncBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        System.setProperty("log.tag.BlueID", "DEBUG");
        System.setProperty("de.zendero.blueid.sdkclient.enableSdkLogs", "true");
        
        // Set the main activity title
        getActionBar().setTitle(R.string.title);

        sdk = SdkForAndroid.getInstance(getApplicationContext());
        uiHandler = new Handler(getMainLooper());

		interfaceMode = new OperatorView(this);
        interfaceMode.activate();
        
        syncBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// onReceive runs on the main thread, so the synchronization moves to a fresh
				// thread. Failures are only logged, and the next broadcast tries again.
				new Thread() {
					@Override
					public void run() {
						try {
							interfaceMode.sdkSynchronizeInBackground();
						}
						catch (Exception e) {
							Log.e(TAG, "failed to synchronize SDK", e);
						}
					}
				}.start();
			}
        };
        
        // Starting a service that is already running only delivers another onStartCommand.
        // SdkSyncService uses that to avoid a second timer thread.
        startService(new Intent(this, SdkSyncService.class));
        
        // check for intent that was used to start this activity
        if(savedInstanceState == null || !savedInstanceState.getBoolean("blueid.intent.used", false))
        	onNewIntent(getIntent());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Marks the launch intent as handled. When the activity is recreated from this bundle,
    	// onCreate then skips onNewIntent and does not repeat the init prompt.
    	outState.putBoolean("blueid.intent.used", true);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	registerReceiver(syncBroadcastReceiver, 
    			new IntentFilter(SdkSyncService.SYNC_NOTIFICATION));
        
        // synchronize the SDK in the background
        interfaceMode.sdkSynchronizeInBackground();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	unregisterReceiver(syncBroadcastReceiver);
    }
    

    @Override
    protected void onNewIntent(final Intent intent) {
    	Log.d(TAG, "on new intent: " + intent);
    	
    	Uri data = intent.getData();
    	if(data == null)
    		return;
    	
    	if(!"blueidsdk".equals(data.getScheme())) {
    		Log.i(TAG, "unknown scheme " + data.getScheme() + ", ignoring intent");
    		return;
    	}
    	
    	final String hostname = data.getHost();
    	int port = data.getPort();
    	// A URI without a port reports -1, which falls back to 443 even when secure=false. An
    	// insecure URI with no port therefore still gets :443 appended below.
    	if(port <= 0)
    		port = 443;
    	
    	String path = data.getPath();
    	final String action = data.getQueryParameter("action");
    	final String apiKey;
    	// Uses the query value, or an empty string when apiKey is absent; setApiKey later stores
    	// whichever it is.
    	if(data.getQueryParameter("apiKey") != null)
    	    apiKey = data.getQueryParameter("apiKey");
    	else
    	    apiKey = "";


    	// Only the exact lowercase value false selects http; a missing or any other value keeps
    	// https.
    	boolean secure = !"false".equals(data.getQueryParameter("secure"));
    	
    	StringBuilder sb = new StringBuilder("http");
    	if(secure)
    		sb.append('s');
    	sb.append("://").append(hostname);
    	// The port is appended only when it differs from the scheme default. Secure with 443 gives
    	// https, host and path; secure=false with 8080 gives http, host, :8080 and path.
    	if((secure && port != 443) || (!secure && port != 80))
    		sb.append(':').append(port);
    	sb.append(path);
    	final String customServer = sb.toString();
    	
    	Log.d(TAG, "init uri: " + customServer);
    	
    	// handle the given action
    	if("init".equals(action)) {
			// check if another instance is already initialized. if so, ask the user
    		if(isSdkInitialized()) {
    			// OK wipes the existing installation and re-initializes; Cancel leaves the SDK and
    			// preferences untouched. setCancelable(false) forces a choice between the two.
    			new AlertDialog.Builder(this)
    			    .setPositiveButton("OK",
					     new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();

								// Preferences must be cleared before the new API key and server
								// are written, or the clear would discard them. The clear also
								// drops the stored device ID and environment.
								sdk.destroy();
								removeAllPreferences();
								if (apiKey != null) setApiKey(apiKey);
                                setCustomServer(customServer, hostname);
								if(interfaceMode instanceof OperatorView) {
									((OperatorView) interfaceMode).showInitializationForm();
								}
							}
    			    	})
	    			.setNegativeButton("Cancel", 
	    			    	new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
			    			})
			    			.setCancelable(false)
			    			.setTitle(R.string.init_request)
			    			.setView(threePartMessageToView(R.string.init_intent, hostname))
			    			.create().show();
    		}
    		else {
                if (apiKey != null) setApiKey(apiKey);
                setCustomServer(customServer, hostname);
				if(interfaceMode instanceof OperatorView) {
					((OperatorView) interfaceMode).showInitializationForm();
				}
    		}
    	}
    }
    
    public boolean isSdkInitialized() {
    	return sdk.isInitialized();
    }
    
    public void hideKeyboard(View v) {
    	InputMethodManager manager = 
    			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	
        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    public Handler getUiHandler() {
    	return uiHandler;
    }
    
    public BlueIDMobileDevice getSdk() {
    	return sdk;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);

    	interfaceMode.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
        interfaceMode.onConfigurationChanged(newConfig);
    }
    
    // pass action bar events to the interface mode
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The interface mode gets the item first; the default Activity handling runs only when it
        // returns false.
        return interfaceMode.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu, menu);
    	
    	// syncItem stays null until the menu is built, which is why updateSyncItemState checks for
    	// null.
    	syncItem = menu.findItem(R.id.synchronize);
    	syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				interfaceMode.sdkSynchronize();
				return true;
			}
    	});
    	
    	updateSyncItemState();

    	return true;
    }
    
  
    public void updateSyncItemState() {
    	if(syncItem != null) {

    		// The item is visible only when the SDK is initialized and no synchronization is
    		// running. Nothing refreshes it automatically, so it reflects the state at the last
    		// call.
    		if (isSdkInitialized() && !interfaceMode.getSdkSynchronizing()) {
				syncItem.setVisible(true);
			} else {
    			syncItem.setVisible(false);
    		}
    	}
    }
    
    // preferences
	private static final String PREF_SERVER = "server";
	private static final String PREF_ENVIRONMENT = "environment";
	private static final String PREF_HOST = "hostname";
	private static final String PREF_DEVICE_ID = "deviceId";
	private static final String PREF_APIKEY = "apiKey";
	
    /**
     * All settings live in a preferences store private to this activity; a missing key yields
     * null.
     */
    private String getStringPreference(String key) {
    	return getPreferences(Context.MODE_PRIVATE).getString(key, null);
    }
    
    private void setStringPreference(String key, String value) {
    	getPreferences(Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
    
    private void removeAllPreferences() {
        getPreferences(Context.MODE_PRIVATE).edit().clear().apply();
	}
	
    public String getCustomServer() {
    	return getStringPreference(PREF_SERVER);
    }
    
	public String getCustomHostname() {
		return getStringPreference(PREF_HOST);
	}
    
    private void setCustomServer(String server, String hostname) {
        setStringPreference(PREF_SERVER, server);
        setStringPreference(PREF_HOST, hostname);
    }
    
    public String getSdkDeviceId() {
    	return getStringPreference(PREF_DEVICE_ID);
    }
    
    public void setDeviceId(String deviceId) {
    	setStringPreference(PREF_DEVICE_ID, deviceId);
    }
    
    public String getApiKey() {
    	return getStringPreference(PREF_APIKEY);
    }
    
    public void setApiKey(CharSequence key) {
    	setStringPreference(PREF_APIKEY, key.toString());
    }
    
    	public enum ENVIRONMENT {
    		OTHER, INTEGRATION, PRODUCTION;
    	}

    public ENVIRONMENT getSelectedEnvironment() {
    	String selectedEnv = getStringPreference(PREF_ENVIRONMENT);
    	
    	if(selectedEnv == null || "".equals(selectedEnv)) {
    		// default is INTEGRATION
    		Log.d(TAG, "no env selected yet, defaulting to integration");
    		return ENVIRONMENT.INTEGRATION;
    	}

    		// Matching ignores case: productive maps to PRODUCTION, and other names go through
    		// valueOf on the upper-cased text. Text that is not an enum name makes valueOf throw
    		// IllegalArgumentException.
    		if("PRODUCTIVE".equals(selectedEnv.toUpperCase())) {
    		    // PRODUCTIVE is treated as PRODUCTION
                return ENVIRONMENT.PRODUCTION;
            } else {
                Log.d(TAG, "env set to " + selectedEnv.toUpperCase());
                return ENVIRONMENT.valueOf(selectedEnv.toUpperCase());
            }
    }
    
    public void setSelectedEnvironment(ENVIRONMENT environment) {
    	setStringPreference(PREF_ENVIRONMENT, environment.toString());
    }
    
    public View threePartMessageToView(int resourceId, String ... args) {
    	// Fills args into the resource's placeholders, then splits the result on newlines. Line
    	// one goes to text1, line two to the emphasized view, and all remaining lines are rejoined
    	// into text2. With four lines, for example, lines three and four both land in text2.
    	String[] messageParts = getString(resourceId, (Object[]) args).split("\n");
    	
    	if(messageParts.length > 3) {
    		Log.w(TAG, "method supports up to 3 parameters, but " 
    				+ messageParts.length + " is given. Only handling the first 3 ones!");
    	}

    	View v = getLayoutInflater().inflate(R.layout.three_part_dialog, null);
    	
    	((TextView)v.findViewById(R.id.text1)).setText(messageParts[0]);
    	
    	if(messageParts.length > 1) {
    		((TextView)v.findViewById(R.id.emphasized)).setText(messageParts[1]);
    	}

    	if(messageParts.length > 2) {
    		String merged = TextUtils.join("\n", Arrays.copyOfRange(messageParts, 2, messageParts.length));
    		((TextView)v.findViewById(R.id.text2)).setText(merged);
    	}
    	
    	return v;
    	
    }


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case InterfaceMode.REQUEST_CODE_LOCATION:
			// An interrupted request can deliver empty grantResults, which is treated as a denial.
			// Request codes other than the location one are ignored.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				interfaceMode.sdkExecutePendingCommand();
			} else {
				Toast.makeText(this, "Command cannot be executed because location permission was not granted", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
