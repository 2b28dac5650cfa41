/*
 * Checks a first start with no provisioning: the init form with Integration preselected and the
 * custom-server choice hidden, the version line, and the launch of SdkSyncService.
 */
package de.zendero.blueid.client.sdk.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startsToTheInitFormAndStartsTheSyncService() {
		start(null);
		assertEquals("Operator", activity.getActionBar().getTitle());
		assertEquals("version 3.4.2 / build 40492", text(R.id.statusView));
		assertEquals(View.GONE, activity.findViewById(R.id.otherEnv).getVisibility());
		assertTrue(((RadioButton) activity.findViewById(R.id.intEnv)).isChecked());
		assertEquals("Production", text(R.id.prodEnv));
		assertEquals("Init", text(R.id.buttonInit));
		// Robolectric records the service start instead of running it.
		assertEquals(SdkSyncService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
