/*
 * Checks that settings survive a simulated process restart. Values are typed on Application
 * Settings and Custom Fields, and each screen is paused so it saves them. DatabaseTest.newProcess
 * then drops the in-memory state, and the screens are built again from what was stored. The custom
 * fields are also followed into a payment, where each label and value pair must appear in the
 * gateway request.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ToggleButton;
import solralio.payware.data.SharedData;

public class SettingsTest extends ScreenTest {
	private static final int[] TOGGLES = { R.id.tgReverseKeybard, R.id.tgShowInfoScreen, R.id.tgPromptTip,
			R.id.tgShowEmail, R.id.tgUseIDTech };
	private static final int[] FIELDS = { R.id.cl2, R.id.cd2, R.id.cl3, R.id.cd3, R.id.cl4, R.id.cd4, R.id.cl5,
			R.id.cd5, R.id.cl6, R.id.cd6, R.id.cl7, R.id.cd7 };

	private static void set(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Demo mode registered with the merchant account, whose flags allow tips (Test Drive locks two toggles). */
	private void registerDemo(Menu menu) {
		clickOn(menu, R.id.llMerchantSettings);
		MerchantSettings ms = next(menu, MerchantSettings.class);
		register(ms, "merchant1");
	}

	@Test
	public void applicationSettingsAreKeptAcrossARestart() throws Exception {
		Menu menu = menu(start());
		registerDemo(menu);
		clickOn(menu, R.id.llApplicationSettings);
		ApplicationSettings settings = next(menu, ApplicationSettings.class);
		set(settings, R.id.etTipPercent, "15");
		set(settings, R.id.etTaxPercent, "8.25");
		set(settings, R.id.etPINGracePeriod, "10");
		// Each toggle is clicked once, and every one must read checked after the restart.
		for (int id : TOGGLES)
			clickOn(settings, id);
		// Pausing is what saves the screen; without it the restart below would find the old
		// values.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(settings);

		DatabaseTest.newProcess();
		settings = Robolectric.buildActivity(ApplicationSettings.class).setup().get();
		// The tip percent comes back as "15.0", so it is kept as a number rather than as the typed
		// text.
		assertEquals("15.0", text(settings, R.id.etTipPercent));
		assertEquals("8.25", text(settings, R.id.etTaxPercent));
		assertEquals("10", text(settings, R.id.etPINGracePeriod));
		for (int id : TOGGLES)
			assertTrue(settings.getResources().getResourceEntryName(id), ((ToggleButton) settings.findViewById(id)).isChecked());
		// the audio reader's settings screen, left untouched, keeps the PIN grace period
		Robolectric.buildActivity(SecureAudioReader.class).setup().pause();
		assertEquals(10, SharedData.msAppSettings_PIN_ENTRY_GRACE);
	}

	@Test
	public void customFieldsAreKeptAcrossARestartAndSentWithAPayment() throws Exception {
		MainScreen main = start();
		Menu menu = menu(main);
		clickOn(menu, R.id.llCustomFields);
		CustomFields fields = next(menu, CustomFields.class);
		String sent = "";
		for (int i = 0; i < FIELDS.length; i += 2) {
			set(fields, FIELDS[i], "Label" + i);
			set(fields, FIELDS[i + 1], "value " + i);
			// Pairs go to COL_2 onward: i = 0 gives <COL_2>Label0: value 0</COL_2>, and i = 10
			// gives COL_7.
			sent += "<COL_" + (i / 2 + 2) + ">Label" + i + ": value " + i + "</COL_" + (i / 2 + 2) + ">";
		}
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(fields);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);

		DatabaseTest.newProcess();
		main = start();
		// A PIN was set before the restart, so the launcher now asks for it instead of setting a
		// new one.
		AlertDialog ask = latestAlert();
		type(ask, R.id.pin, PIN);
		click(ask, AlertDialog.BUTTON_POSITIVE);
		keys(main, "100");
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		// A copy of main for the lambda below, since main itself was reassigned and is not
		// effectively final.
		MainScreen m = main;
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertTrue(gateway.lastRequest, gateway.lastRequest.contains(sent));
	}
}
