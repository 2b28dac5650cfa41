/*
 * Checks synchronization as the list shows it. The tests cover objects and commands sorted by id,
 * a menu sync with new tickets, the guide when no tickets exist, a quiet sync on broadcast, and a
 * failed sync whose log goes out by mail. Tickets are rewritten with issue before a sync so its
 * result can be told apart.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import de.zendero.blueid.sdk.api.SdkForAndroid;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SyncTest extends AppTest {

	@Test
	public void listsTheSecuredObjectsAndCommandsSortedById() throws Exception {
		startWith("0815.gver=BLE", "0815.adcd=NFC", "0042.gtim=BLE,NFC");
		Date lastSync = SdkForAndroid.getInstance(app).getLastSynchronizationDate();
		assertEquals("version 3.4.2 / build 40492\nkey key…, Integration\nlast sync: "
				+ new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastSync), text(R.id.statusView));
		// Zeros in ids are shown as Ø: 10203 appears as 1Ø2Ø3.
		assertEquals("Device 1Ø2Ø3", activity.getActionBar().getSubtitle());
		// Object 0042 comes before 0815, each as a header row followed by its commands in id
		// order.
		assertEquals(Arrays.asList("Secured object ØØ42", "Command gtim",
				"Secured object Ø815", "Command adcd", "Command gver"), rows());
	}

	@Test
	public void menuSyncRebuildsTheListWithTheNewTickets() throws Exception {
		RoboMenuItem sync = startWith("0815.gver=BLE");
		assertEquals(Arrays.asList("Secured object Ø815", "Command gver"), rows());

		issue("0815.gver=BLE", "0815.gtim=BLE");
		sync.click();
		idle();
		// While the sync runs, the menu item is hidden and a progress dialog shows.
		assertFalse(sync.isVisible());
		assertEquals("Synchronizing…", progress());
		waitUntil(sync::isVisible);
		assertEquals(Arrays.asList("Secured object Ø815", "Command gtim", "Command gver"), rows());
		assertTrue(text(R.id.statusView).endsWith(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
				.format(SdkForAndroid.getInstance(app).getLastSynchronizationDate())));
	}

	@Test
	public void menuSyncWithoutTicketsShowsTheGuide() throws Exception {
		// startWith with no tickets writes an empty file, so the sync finds nothing and the guide
		// names the device id.
		RoboMenuItem sync = startWith();
		AlertDialog guide = dialogAfter(sync::click);
		assertEquals("No tickets", shadowOf(guide).getTitle());
		assertEquals("10203", text(guide, R.id.emphasized));
	}

	@Test
	public void backgroundSyncFollowsTheTicketsWithoutDialogs() throws Exception {
		startWith("0815.gver=BLE");
		assertEquals(2, rows().size());

		issue("0815.gver=BLE", "0900.gbat=NFC");
		// The broadcast starts a sync that updates the list without any dialog, so waitUntil polls
		// the row count.
		app.sendBroadcast(new Intent(SdkSyncService.SYNC_NOTIFICATION));
		waitUntil(() -> rows().size() == 4);
		assertEquals("Secured object Ø9ØØ", rows().get(2));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void failedSyncOffersToSubmitTheLogAsAMail() throws Exception {
		provision("10203");
		File logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"BlueIDLogData");
		logs.mkdirs();
		// A log file left from before is deleted when the activity starts.
		File old = new File(logs, "OLD_20200101_0101.json");
		assertTrue(old.createNewFile());
		start(null);
		assertFalse(old.exists());

		RoboMenuItem sync = syncItem(); // no trust center: the background sync failed quietly
		AlertDialog failure = dialogAfter(sync::click);
		assertEquals("Synchronization failed (RemoteException): The trust center cannot be reached", message(failure));
		// The positive button is Cancel; the negative one submits the log.
		assertEquals("Cancel", failure.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		failure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		File[] written = logs.listFiles();
		assertEquals(1, written.length);
		// The new file's name has two parts of upper-case letters, digits or dashes, then an
		// eight-digit and a four-digit number.
		assertTrue(written[0].getName(), written[0].getName().matches("[A-Z0-9-]+_[A-Z0-9-]+_\\d{8}_\\d{4}\\.json"));
		assertTrue(new String(Files.readAllBytes(written[0].toPath())).contains("trust center not reachable"));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a mail intent carrying the written file as its stream.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(written[0]), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
