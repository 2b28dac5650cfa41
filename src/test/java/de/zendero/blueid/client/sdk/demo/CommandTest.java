/*
 * Runs commands from a provisioned device's list, with Bluetooth, NFC and the location permission
 * set through Robolectric shadows. The tests check progress and result dialogs, the channel
 * chooser, a refused ticket with log submission, and the enable and permission requests.
 */
package de.zendero.blueid.client.sdk.demo;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Commands run from the list of a provisioned device, over the channels the device offers.
 */
public class CommandTest extends AppTest {

	@Test
	public void aCommandWithOneReadyChannelRunsOverBluetooth() throws Exception {
		bluetooth(true, true);
		// NFC is never enabled here, so BLE is the only ready channel and the tap goes straight to
		// the result, with no chooser.
		startWith("0815.open=BLE,NFC");
		AlertDialog done = tap("open");
		assertEquals("Executing command…", progress());
		assertEquals("Command open done, response code 0.", message(done));
		assertTrue(ShadowLog.getLogsForTag("BleScanner").get(0).msg.startsWith("BLE supports offloaded scan batching"));
	}

	@Test
	public void withTwoReadyChannelsOneIsChosenAndNfcReachesTheActivity() throws Exception {
		bluetooth(true, true);
		nfc();
		startWith("0815.open=NFC,BLE");
		AlertDialog select = tap("open");
		assertEquals("Select a channel", shadowOf(select).getTitle());
		// The chooser lists NFC second even though the ticket names it first, so item 1 picks NFC.
		assertEquals("NFC", select.getListView().getAdapter().getItem(1));
		AlertDialog done = dialogAfter(() -> shadowOf(select).clickOnItem(1));
		assertEquals("Command open done, response code 0.", message(done));
		// An NFC command reaches the same activity through an intent with its own action.
		Intent nfc = shadowOf(app).getNextStartedActivity();
		assertEquals("de.zendero.blueid.client.sdk.demo.EXECUTE_NFC_COMMAND", nfc.getAction());
		assertEquals(SdkDemoActivity.class.getName(), nfc.getComponent().getClassName());
	}

	@Test
	public void withoutSupportedChannelsTheFailureListsThem() throws Exception {
		startWith("0815.open=NFC,BLE");
		String channels = message(tap("open"));
		// With neither channel faked, both are unsupported; the regex accepts either order of the
		// listed ids.
		assertTrue(channels, channels.matches(".*: (BLE, NFC|NFC, BLE)"));
	}

	@Test
	public void aWithdrawnTicketIsRefusedAndTheLogCanBeSubmitted() throws Exception {
		bluetooth(true, true);
		startWith("0815.open=BLE", "0815.gnam=BLE");
		// Rewriting the file withdraws open, but no sync runs, so the list still offers open and
		// only running it is refused.
		issue("0815.gnam=BLE");
		AlertDialog refused = tap("open");
		assertEquals("Command open is not authorized for secured object 0815", message(refused));
		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Submit log
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		// After the refusal the app still runs gnam, which the rewritten file kept.
		assertEquals("Lock 0815", text(tap("gnam"), R.id.stringText));
	}

	@Test
	public void bluetoothOffAsksToSwitchItOn() throws Exception {
		bluetooth(false, true);
		startWith("0815.open=BLE");
		// The dialog's OK leads to the system request to switch Bluetooth on.
		ok(tap("open"));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void missingLocationPermissionIsRequestedAndTheCommandRunsOnceGranted() throws Exception {
		bluetooth(true, false);
		startWith("0815.open=BLE");
		ListView list = activity.findViewById(R.id.listView);
		// Clicks row 1, Command open, directly: this path requests a permission instead of showing
		// a dialog, so tap would time out.
		list.performItemClick(null, 1, 1);
		idle();
		assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// The permission result is fed back by hand, first as denied, which only shows a toast.
		activity.onRequestPermissionsResult(1000, new String[] { ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Command cannot be executed because location permission was not granted",
				ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 1, 1);
		// Granted before the callback, so the channel, which checks permissions at each call, is
		// READY when the command reruns.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
		AlertDialog done = dialogAfter(() -> activity.onRequestPermissionsResult(1000,
				new String[] { ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED }));
		assertEquals("Command open done, response code 0.", message(done));
	}

	@Test
	public void locationRationaleAndUndeclaredPermission() throws Exception {
		bluetooth(true, false);
		startWith("0815.open=BLE");
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
		// With a rationale due, the tap shows an explanation first, and its OK sends the request
		// with code 1000.
		ok(tap("open"));
		assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);

		// With no permission declared, getUserDeactivatedPermissions finds nothing to request, and
		// the tap shows the manifest message naming the required permission.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
				new String[0];
		assertEquals("This permissions must be set in the MANIFEST: [" + ACCESS_FINE_LOCATION + "]",
				message(tap("open")));
	}
}
