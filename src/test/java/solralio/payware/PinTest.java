/*
 * Checks MainScreen's PIN lock: no prompt within the grace period, a prompt after it, a reset
 * after four wrong tries, and changing the PIN from the options menu and from Application
 * Settings. Time away is simulated by moving back the pause time stored in SharedData rather than
 * waiting. After DatabaseTest.newProcess, the PIN read back into SharedData is checked, so each
 * test covers what was kept, not only what is in memory.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import solralio.payware.data.SharedData;

public class PinTest extends ScreenTest {

	/**
	 * The user leaves MainScreen and comes back after the given minutes. The app reads the wall
	 * clock (System.currentTimeMillis is not Robolectric's clock in app code), so the pause time it
	 * stored is moved back instead of waiting.
	 */
	private static void away(MainScreen main, int minutes) {
		away(main);
		// The long literal keeps the product in long arithmetic; for example, 6 minutes move the
		// stored time back 360000 ms.
		SharedData.currentSleepTime -= minutes * 60000L;
		back(main);
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void pinIsKeptAndAskedForAfterTheGracePeriod() throws Exception {
		MainScreen main = start();
		// The grace period is set to 5 minutes for the two trips away that follow.
		SharedData.msAppSettings_PIN_ENTRY_GRACE = 5;
		Dialog setPin = ShadowDialog.getLatestDialog();

		// Four minutes is inside the grace period, so no new dialog appears and the PIN still
		// counts as entered.
		away(main, 4);
		assertSame(setPin, ShadowDialog.getLatestDialog());
		assertTrue(SharedData.hasPIN);

		// Six minutes is past the grace period, so a new SECURITY prompt appears and the PIN
		// counts as not entered until it is typed.
		away(main, 6);
		AlertDialog ask = latestAlert();
		assertNotSame(setPin, ask);
		assertEquals("SECURITY", title(ask));
		assertFalse(SharedData.hasPIN);
		type(ask, R.id.pin, PIN);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		assertTrue(SharedData.hasPIN);
		assertFalse(ask.isShowing());

		DatabaseTest.newProcess();
		assertEquals(PIN, SharedData.msPIN);
	}

	@Test
	public void fourWrongPinsResetItAndANewOneIsSet() throws Exception {
		MainScreen main = start();
		away(main, 1);
		// Four wrong tries in a row: the first prompt is titled SECURITY and each later one
		// INVALID PIN - TRY AGAIN.
		for (int tries = 4; tries > 0; tries--) {
			AlertDialog ask = latestAlert();
			assertEquals(tries == 4 ? "SECURITY" : "INVALID PIN - TRY AGAIN", title(ask));
			type(ask, R.id.pin, "9999");
			click(ask, AlertDialog.BUTTON_POSITIVE);
		}
		// After the fourth wrong PIN the stored PIN is cleared, and the dialog that follows sets a
		// new one.
		assertEquals("", SharedData.msPIN);
		AlertDialog setPin = latestAlert();
		// The second PIN field is visible here, so the new PIN is typed twice.
		assertEquals(View.VISIBLE, setPin.findViewById(R.id.pin2).getVisibility());
		type(setPin, R.id.pin, "5678");
		type(setPin, R.id.pin2, "5678");
		click(setPin, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Success registering your new PIN", latestToast());

		DatabaseTest.newProcess();
		assertEquals("5678", SharedData.msPIN);
		// The new PIN is kept, and the retry count is back at its Settings.PIN_RETRY value.
		assertEquals(Settings.PIN_RETRY, SharedData.msPINRetry);
	}

	/**
	 * Types the old PIN and then the new one twice, and expects the exact success text, including
	 * its two spaces.
	 */
	private static void changePin(AlertDialog d, String old, String pin) {
		type(d, R.id.pin0, old);
		type(d, R.id.pin, pin);
		type(d, R.id.pin2, pin);
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Success.  New PIN created.", shadowOf(latestAlert()).getMessage().toString());
	}

	@Test
	public void pinIsChangedFromTheOptionsMenuAndApplicationSettings() throws Exception {
		MainScreen main = start();
		main.openOptionsMenu();
		idle();
		android.view.Menu options = shadowOf(main).getOptionsMenu();
		// The first options item must be Change PIN.
		MenuItem item = options.getItem(0);
		assertEquals("Change PIN", item.getTitle());
		main.onOptionsItemSelected(item);
		changePin(latestAlert(), PIN, "5678");

		Menu menu = menu(main);
		clickOn(menu, R.id.llApplicationSettings);
		ApplicationSettings settings = next(menu, ApplicationSettings.class);
		clickOn(settings, R.id.btnChangePIN);
		changePin(latestAlert(), "5678", "4321");
		// Application Settings is paused before the restart, as leaving the screen would pause it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(settings);

		DatabaseTest.newProcess();
		assertEquals("4321", SharedData.msPIN);
	}
}
