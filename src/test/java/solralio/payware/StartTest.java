/*
 * Checks a first start: the launcher sets a new PIN, and MainScreen opens in Test Drive with
 * client 2, the demo URL and an amount of 1.00. It also checks that both MyLocationManager classes
 * write "gps" as the allowed providers when that setting is absent.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import solralio.payware.data.SharedData;

public class StartTest extends ScreenTest {

	@Test
	public void firstStartOpensMainScreenInTestDriveMode() {
		MainScreen main = start();
		assertEquals("Success registering your new PIN", latestToast());
		assertEquals(2, SharedData.msCurrClientData.mId);
		assertEquals(main.getString(R.string.demo_transaction_url), SharedData.msServerURL);
		assertEquals("SUBMIT (Test Drive)", text(main, R.id.btnSubmit));
		assertEquals("1.00", text(main, R.id.etAmount));
	}

	@Test
	public void gpsAloneIsWrittenWhenTheAllowedProvidersSettingIsAbsent() {
		Context c = RuntimeEnvironment.getApplication();
		MyLocationManager app = new MyLocationManager(c);
		app.StartService();
		assertEquals("gps", android.provider.Settings.System.getString(c.getContentResolver(), "location_providers_allowed"));
		app.StopService();
		// This second class, from another package, must write the same value.
		new com.solralio.pwc.MyLocationManager(c).StartService();
		assertEquals("gps", android.provider.Settings.System.getString(c.getContentResolver(), "location_providers_allowed"));
	}
}
