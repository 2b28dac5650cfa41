/*
 * Runs the commands that take a number, a slider value or a list choice, each allowed by one BLE
 * ticket set up before every test. The stored values are then read back through the matching get
 * commands.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

/**
 * Commands that take a parameter, and the results the lock sends back.
 */
public class ParameterTest extends AppTest {

	@Before
	public void startWithAllCommands() throws Exception {
		bluetooth(true, true);
		startWith("0815.adcd=BLE", "0815.rmcd=BLE", "0815.gcwl=BLE", "0815.slol=BLE", "0815.glol=BLE",
				"0815.stot=BLE", "0815.gtot=BLE");
	}

	private AlertDialog withNumber(String command, String number) throws InterruptedException {
		AlertDialog ask = tap(command);
		((EditText) shadowOf(ask).getView()).setText(number);
		return press(ask, DialogInterface.BUTTON_POSITIVE);
	}

	private String result(String command) throws InterruptedException {
		return text(tap(command), R.id.textView);
	}

	@Test
	public void cardsAreAddedAndRemoved() throws Exception {
		ok(withNumber("adcd", "258"));
		ok(withNumber("adcd", "7"));
		// Cards 258 and 7 are added; removing 7 leaves only 258 in the list that gcwl reads.
		AlertDialog removed = withNumber("rmcd", "7");
		assertEquals("Command rmcd done, response code 0.", message(removed));
		ok(removed);
		assertEquals("entries found: 1\n\n258\n\n", result("gcwl"));
	}

	@Test
	public void cardNumbersAreChecked() throws Exception {
		assertEquals("No number given", message(withNumber("adcd", "")));
		assertEquals("Number must be positive: -5", message(withNumber("adcd", "-5")));
		// 99999999999 is beyond the int range, and rmcd refuses it as unparsable.
		assertEquals("Failed to parse number: 99999999999", message(withNumber("rmcd", "99999999999")));
	}

	@Test
	public void toggleTimeAndLogLevelAreSetAndRead() throws Exception {
		AlertDialog slider = tap("stot");
		((SeekBar) slider.findViewById(R.id.seekBar)).setProgress(14);
		// The label follows the slider before OK is pressed, and gtot later reads the stored value
		// back in the same form.
		assertEquals("Toggle time: 15 s", text(slider, R.id.textView));
		ok(press(slider, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Toggle time: 15 s", result("gtot"));

		AlertDialog level = tap("slol");
		Spinner levels = (Spinner) shadowOf(level).getView();
		levels.measure(0, 0); // as the dialog's layout does: the spinner then shows its item
		levels.layout(0, 0, 400, 100);
		// Item 4 of the level list is DEBUG, which glol reads back.
		levels.setSelection(4);
		ok(press(level, DialogInterface.BUTTON_POSITIVE));
		assertEquals("Log level: DEBUG", result("glol"));
	}
}
