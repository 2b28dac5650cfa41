/*
 * Covers the init form and init links. The tests check a licence-refused init, the form's key and
 * environment surviving a restart, blueidsdk links with action=init filling the form and custom
 * server, other links being ignored, and a link on an initialized device asking before it resets
 * the SDK.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InitTest extends AppTest {

	@Test
	public void initIsRefusedByTheLicenceCheckAndTheChoiceIsKept() throws Exception {
		start(null);
		((EditText) activity.findViewById(R.id.apiKey)).setText("my-key");
		((RadioButton) activity.findViewById(R.id.prodEnv)).setChecked(true);
		AlertDialog failure = dialogAfter(() -> activity.findViewById(R.id.buttonInit).performClick());
		assertEquals("Initializing…", progress());
		assertEquals(activity.getString(R.string.init_license_error), message(failure));
		assertFalse(activity.isSdkInitialized());

		// A full teardown and a new activity: the typed key and the Production choice come back
		// from what was saved.
		controller.pause().stop().destroy();
		start(null);
		assertEquals("my-key", text(R.id.apiKey));
		assertTrue(((RadioButton) activity.findViewById(R.id.prodEnv)).isChecked());
	}

	@Test
	public void initLinkShowsTheFormWithTheCustomServer() {
		// secure=false gives http; host, port and path make the custom server, and the host alone
		// labels the extra radio button.
		start("blueidsdk://tc.example.org:8443/api/v1?action=init&apiKey=link-key&secure=false");
		assertEquals("http://tc.example.org:8443/api/v1", activity.getCustomServer());
		assertEquals("tc.example.org", activity.getCustomHostname());
		RadioButton other = (RadioButton) activity.findViewById(R.id.otherEnv);
		assertEquals(View.VISIBLE, other.getVisibility());
		assertEquals("tc.example.org", other.getText().toString());
		assertTrue(other.isChecked());
		assertEquals("link-key", text(R.id.apiKey));
	}

	@Test
	public void otherSchemesAndActionsAreIgnored() {
		start("https://tc.example.org/?action=init&apiKey=k");
		// Neither an https link nor a blueidsdk link with action=sync sets the custom server or
		// the key.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("blueidsdk://tc.example.org/?action=sync")));
		assertNull(activity.getCustomServer());
		assertNull(activity.getApiKey());
	}

	@Test
	public void initLinkOnAnInitializedDeviceAsksFirst() throws Exception {
		provision("1234");
		String link = "blueidsdk://tc.example.org/api?action=init&apiKey=link-key";
		start(link);
		// The confirmation shows during start, since provision made the device initialized.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Initialization request", shadowOf(confirm).getTitle());
		// The negative button declines: the SDK and the provisioned key stay.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isSdkInitialized());
		assertEquals("key-4711", activity.getApiKey());

		// The same link sent to the running activity asks again.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("tc.example.org", text(confirm, R.id.emphasized));
		// Accepting drops the SDK state, so no device id remains; without secure=false the server
		// uses https.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.isSdkInitialized());
		assertNull(activity.getSdkDeviceId());
		assertEquals("https://tc.example.org/api", activity.getCustomServer());
		assertTrue(((RadioButton) activity.findViewById(R.id.otherEnv)).isChecked());
		assertEquals("link-key", text(R.id.apiKey));
	}
}
