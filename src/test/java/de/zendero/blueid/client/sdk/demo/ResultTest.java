/*
 * Runs the read-only commands once each over BLE and reads one field from each result dialog. Each
 * dialog is closed with OK so the app takes the next command.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

/**
 * The result dialogs, with what the lock stand-in answers.
 */
public class ResultTest extends AppTest {

	private String shown(String command, int view) throws InterruptedException {
		AlertDialog dialog = tap(command);
		String text = text(dialog, view);
		ok(dialog);
		return text;
	}

	@Test
	public void eachResultIsShownInItsDialog() throws Exception {
		bluetooth(true, true);
		startWith("0815.gver=BLE", "0815.ginf=BLE", "0815.gnam=BLE", "0815.gbat=BLE", "0815.gtim=BLE",
				"0815.gual=BLE", "0815.gusd=BLE");
		assertEquals("1.4.2", shown("gver", R.id.versionText));
		// startsWith, because the info text continues past the serial number.
		String info = shown("ginf", R.id.stringText);
		assertTrue(info, info.startsWith("Firmware version: 1.4.2\nHW mode states: \n   Office mode: is switched on"
				+ "\n   Privacy mode: is switched off\nSerial number: SN-0815\n"));
		assertEquals("Lock 0815", shown("gnam", R.id.stringText));
		assertEquals("OK", shown("gbat", R.id.batteryText));

		// The time dialog is read directly: its values are compared with the device clock, within
		// a minute.
		AlertDialog time = tap("gtim");
		assertTrue(text(time, R.id.dateTimeHumanReadableUTC).endsWith(" UTC"));
		long timestamp = Long.parseLong(text(time, R.id.dateTimeTimestamp));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - timestamp) < 60);
		assertTrue(Math.abs(Long.parseLong(text(time, R.id.dateTimeDiff))) < 60);
		ok(time);

		String log = shown("gual", R.id.textView);
		// The access log includes the gver run earlier in this test by device 10203.
		assertTrue(log, log.contains(":\n'10203' triggered 'gver'\nstatus: granted\n\n"));
		assertEquals("30383135 ", shown("gusd", R.id.textView));
	}
}
