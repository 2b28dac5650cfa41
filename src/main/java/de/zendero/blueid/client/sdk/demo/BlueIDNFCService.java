/*
 * Rewrites an incoming NFC intent in place so it targets SdkDemoActivity with a custom action and
 * the new-task flag. It starts nothing itself; the intent only takes effect once a caller launches
 * it.
 */
package de.zendero.blueid.client.sdk.demo;

import android.content.Intent;
import android.util.Log;

/**
 * an implementation for an NFC-service
 */
public class BlueIDNFCService {

    /**
     * prepares the intent of an incoming connection to be handled by the demo activity
     */
    public void incomingConnection(Intent intent) {
        Log.i("BlueIDNFCService", "incoming nfc connection!");
        intent.setAction("de.zendero.blueid.client.sdk.demo.EXECUTE_NFC_COMMAND");
        intent.setClassName("de.zendero.blueid.client.sdk.demo", "de.zendero.blueid.client.sdk.demo.SdkDemoActivity");
        // Needed because the intent is launched from outside an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
