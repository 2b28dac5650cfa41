/*
 * Abstract Robolectric base for the app's tests. It seeds the state SdkDemoActivity reads (two
 * preference files and a ticket file in the app's files folder), starts the activity, and drives
 * its list, menu and dialogs. start sets controller and activity, which the list, menu and tap
 * helpers need, so provision and issue must come first, as startWith does. Dialog helpers count
 * the dialogs recorded before an action, then poll and idle the main looper until a new one shows,
 * since results arrive after the action returns.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertTrue;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app in its host here, as the launcher or a link does, and provisions the device
 * behind the licence check as README says.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * One Application shared by all helpers; the preferences and files written through it are the
	 * ones the activity reads.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();
	protected ActivityController<SdkDemoActivity> controller;
	protected SdkDemoActivity activity;

	protected void start(String link) {
		Intent intent = new Intent(app, SdkDemoActivity.class);
		if (link != null)
			intent.setData(Uri.parse(link));
		// setup() takes the activity through creation to resumed, so idle() then flushes whatever
		// its start posted.
		controller = Robolectric.buildActivity(SdkDemoActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	/** What a licensed initialization leaves: the SDK's device id and the activity's preferences. */
	protected void provision(String deviceId) {
		// commit() writes synchronously, so both files hold their values before start() creates
		// the activity.
		app.getSharedPreferences("blueid_sdk", Context.MODE_PRIVATE).edit().putString("deviceId", deviceId).commit();
		app.getSharedPreferences("SdkDemoActivity", Context.MODE_PRIVATE).edit().putString("deviceId", deviceId)
				.putString("apiKey", "key-4711").putString("environment", "INTEGRATION").commit();
	}

	/** The trust center's operator issues tickets: lines SECUREDOBJECTID.COMMANDID=CHANNELS. */
	protected void issue(String... tickets) throws IOException {
		// FileWriter truncates the file, so each call replaces all earlier tickets; CommandTest
		// relies on this to withdraw one.
		try (FileWriter out = new FileWriter(app.getFilesDir() + "/trustcenter.properties")) {
			for (String ticket : tickets)
				out.write(ticket + "\n");
		}
	}

	/** The rows of the command list, as shown. */
	protected List<String> rows() {
		ListView list = activity.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	/** The action bar's menu; its sync item shows once the background sync is done. */
	protected RoboMenuItem syncItem() throws InterruptedException {
		RoboMenu menu = new RoboMenu(activity);
		// The activity fills this fresh menu itself, so waitUntil can watch the item's visibility
		// change.
		activity.onCreateOptionsMenu(menu);
		RoboMenuItem item = (RoboMenuItem) menu.findItem(R.id.synchronize);
		waitUntil(item::isVisible);
		idle(); // the sync's result, posted before it ended
		return item;
	}

	/** Provisions the device, issues the tickets and starts the app to its list, once synced. */
	protected RoboMenuItem startWith(String... tickets) throws Exception {
		// Device id 10203 is the one SyncTest and ResultTest expect in the subtitle, the guide and
		// the access log.
		provision("10203");
		issue(tickets);
		start(null);
		return syncItem();
	}

	protected void bluetooth(boolean enabled, boolean locationGranted) {
		// Declaring the feature lets the BLE channel pass its support check; the enabled flag then
		// gives NOT_ENABLED or goes on, and the location grant decides between NOT_AUTHORIZED and
		// READY.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(enabled);
		if (locationGranted)
			shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
	}

	protected void nfc() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	/** Taps the command's row and returns the dialog it brings up. */
	protected AlertDialog tap(String command) throws InterruptedException {
		// Header rows count too: with rows [Secured object Ø815, Command open] the position of
		// open is 1.
		int position = rows().indexOf("Command " + command);
		ListView list = activity.findViewById(R.id.listView);
		return dialogAfter(() -> list.performItemClick(null, position, position));
	}

	protected static AlertDialog press(AlertDialog dialog, int button) throws InterruptedException {
		return dialogAfter(() -> dialog.getButton(button).performClick());
	}

	/** Confirms a dialog with its OK, which frees the app for the next command. */
	protected static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	protected static void idle() {
		// Runs what has been posted to the main looper so far; the activity's callbacks only take
		// effect after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms plus an idle, about ten seconds; the assert checks once more,
		// so a condition met on the last round still passes.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Runs the action, then waits for the dialog (not a progress dialog) that it brings up. */
	protected static AlertDialog dialogAfter(Runnable action) throws InterruptedException {
		// Only dialogs recorded after this count are considered, so a dialog from an earlier step
		// is never returned.
		final int before = ShadowDialog.getShownDialogs().size();
		action.run();
		waitUntil(() -> latestAfter(before) != null);
		return latestAfter(before);
	}

	private static AlertDialog latestAfter(int before) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans newest first, skipping progress dialogs and ones no longer showing; any other
		// dialog is cast to AlertDialog.
		for (int i = shown.size() - 1; i >= before; i--) {
			if (!(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
				return (AlertDialog) shown.get(i);
		}
		return null;
	}

	/** The message of the last progress dialog shown. */
	protected static String progress() {
		String message = null;
		// Keeps overwriting, so the last ProgressDialog wins, even one already dismissed; null
		// when none was shown.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog)
				message = shadowOf((ProgressDialog) dialog).getMessage().toString();
		}
		return message;
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
