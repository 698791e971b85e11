/*
 * Drives the app's screens through Robolectric to check five jobs: clearing the sale fields,
 * exiting, the help pages, the merchant portal link, and the activation screen with each of its
 * ways out. Each test starts MainScreen with the ScreenTest helpers, taps controls and answers the
 * alert dialogs in the order they appear. It then checks field texts, whether a screen is
 * finishing, or the URL that a started screen or web view loads. The two helpers at the end walk a
 * view tree for clickable rows and read the address an activation button opened.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import solralio.payware.data.SharedData;

/** Clear All (J11), Exit (J12), Help (J26), Merchant Portal (J27) and the activation screen (J28). */
public class MiscJobsTest extends ScreenTest {

	@Test
	public void clearAllFromTheOptionsMenuAndFromTheSaleDialogEmptiesTheFields() {
		MainScreen main = start();
		assertEquals("1.00", text(main, R.id.etAmount));
		// From the options menu, Clear All needs no alert answered before the fields are checked;
		// the Sale-button route below needs two.
		main.onOptionsItemSelected(optionsItem(main, "Clear All"));
		idle();
		assertEquals("0.00", text(main, R.id.etAmount));
		assertEquals("", text(main, R.id.etCreditCardNumber));

		// The keyed digits fill the amount from the right, so 2, 5, 0 give 2.50, as the next
		// assert checks.
		keys(main, "250");
		keyCard(main, "4111111111111111", "1249");
		assertEquals("2.50", text(main, R.id.etAmount));
		clickOn(main, R.id.btnSale);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE); // Clear All Transaction Fields
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE); // sure? OK
		// The amount goes back to 0.00 and both card fields go back to empty, as they were after
		// the menu route.
		assertEquals("0.00", text(main, R.id.etAmount));
		assertEquals("", text(main, R.id.etCreditCardNumber));
		assertEquals("", text(main, R.id.etExpire));
	}

	@Test
	public void exitFromTheOptionsMenuAndFromMenuClosesMainScreen() {
		MainScreen main = start();
		main.onOptionsItemSelected(optionsItem(main, "Exit"));
		// The positive button confirms the exit; without it MainScreen would not be finishing.
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		main = start();
		Menu menu = menu(main);
		// MainScreen is sent to the background while Menu is on top, so it can be brought back
		// after Menu closes.
		away(main);
		clickOn(menu, R.id.llExitPayware);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// Exit from Menu finishes only Menu at first; MainScreen is asserted to finish once it
		// comes back to the front.
		assertTrue(menu.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void helpListOpensEachOfItsPagesInTheWebView() throws Exception {
		MainScreen main = start();
		Menu menu = menu(main);
		clickOn(menu, R.id.llHelpFiles);
		HelpFiles help = next(menu, HelpFiles.class);
		List<View> rows = new ArrayList<View>();
		// Every clickable LinearLayout under the help screen's decor view counts as one help row.
		rows(help.getWindow().getDecorView(), rows);
		Set<String> pages = new HashSet<String>();
		for (View row : rows) {
			row.performClick();
			// Each row's click must start a MyWebView screen, which is built here so its web view
			// can be read.
			MyWebView page = next(help, MyWebView.class);
			String url = shadowOf((WebView) page.findViewById(R.id.wbWeb)).getLastLoadedUrl();
			assertTrue(url, url.startsWith("file:///android_asset/help/") && url.endsWith(".htm"));
			help.getAssets().open(url.substring("file:///android_asset/".length())).close();
			pages.add(url);
		}
		// The set drops repeated URLs, so two rows opening the same page would bring the count
		// below 25.
		assertEquals(25, pages.size());
	}

	@Test
	public void merchantPortalOpensThePortalInTheBrowser() {
		MainScreen main = start();
		Menu menu = menu(main);
		clickOn(menu, R.id.llMerchantPortal);
		// The portal is not shown inside the app but handed to a browser through an ACTION_VIEW
		// intent.
		Intent browse = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://demo.portal.example/mc", browse.getDataString());
	}

	@Test
	public void liveWithoutDeviceKeyLeadsToActivationScreenAndItsWays() {
		MainScreen main = start();
		// Merchant Settings: Live mode, whose record has no device key
		Menu menu = menu(main);
		clickOn(menu, R.id.llMerchantSettings);
		MerchantSettings settings = next(menu, MerchantSettings.class);
		// Choosing Live asks for confirmation; the chosen record has no device key, which is what
		// sends the user to activation later.
		clickOn(settings, R.id.ivLive);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		clickOn(settings, R.id.btnBack);
		clickOn(menu, R.id.btnBack);
		// away and back: the PIN, then the activation screen
		away(main);
		// Coming back to MainScreen asks for the PIN before anything else happens.
		back(main);
		AlertDialog pin = latestAlert();
		type(pin, R.id.pin, PIN);
		click(pin, AlertDialog.BUTTON_POSITIVE);
		// After the PIN, MainScreen finishes in favour of the activation screen. Peeking leaves
		// the intent queued for next() and keeps a copy so that the screen can be built a second
		// time further down.
		assertTrue(main.isFinishing());
		Intent activation = shadowOf(main).peekNextStartedActivity();
		ActivationScreen act = next(main, ActivationScreen.class);

		// The activation screen shows two panels in turn: the first is visible on arrival and the
		// second stays hidden.
		View panel1 = act.findViewById(R.id.lyt_activation1), panel2 = act.findViewById(R.id.lyt_activation2);
		assertEquals(View.VISIBLE, panel1.getVisibility());
		assertEquals(View.GONE, panel2.getVisibility());
		clickOn(act, R.id.btnLearnMore);
		assertEquals("https://merchant-portal.example/lmore", page(act));
		// Setup Account swaps the panels; Back in the second panel swaps them back.
		clickOn(act, R.id.btnSetupAccount);
		assertEquals(View.GONE, panel1.getVisibility());
		assertEquals(View.VISIBLE, panel2.getVisibility());
		clickOn(act, R.id.btnNewAccount);
		assertEquals("https://merchant-portal.example/nmform", page(act));
		clickOn(act, R.id.btnExistingAccount);
		assertEquals("https://merchant-portal.example/emform", page(act));
		clickOn(act, R.id.btnActivationBack);
		assertEquals(View.VISIBLE, panel1.getVisibility());

		// Re-register leads to Merchant Settings and closes the activation screen.
		clickOn(act, R.id.btnReregister);
		next(act, MerchantSettings.class);
		assertTrue(act.isFinishing());

		// the same screen reached again: Test Mode
		act = Robolectric.buildActivity(ActivationScreen.class, activation).setup().get();
		// Test Mode leaves activation for MainScreen with the Test Drive account loaded.
		clickOn(act, R.id.btnTestMode);
		main = next(act, MainScreen.class);
		// The shared current client record must now be the one with id 2, and the submit button
		// carries the Test Drive label.
		assertEquals(2, SharedData.msCurrClientData.mId);
		assertEquals("SUBMIT (Test Drive)", text(main, R.id.btnSubmit));
		// the next PIN keeps the user in Test Drive
		away(main);
		back(main);
		pin = latestAlert();
		type(pin, R.id.pin, PIN);
		click(pin, AlertDialog.BUTTON_POSITIVE);
		// This time the PIN leads nowhere else: MainScreen stays and no screen is started.
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Depth-first walk that collects each LinearLayout with a click listener and still descends
	 * into it, so nested clickable layouts would each count as a row.
	 */
	private static void rows(View v, List<View> rows) {
		if (v instanceof LinearLayout && v.hasOnClickListeners())
			rows.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				rows(((ViewGroup) v).getChildAt(i), rows);
	}

	/** The address the web page that the activation screen opened shows. */
	private String page(ActivationScreen act) {
		// The activation button must have started a WebViewActivity; the URL its web view last
		// loaded is returned.
		WebViewActivity web = next(act, WebViewActivity.class);
		return shadowOf((WebView) web.findViewById(R.id.wbWeb)).getLastLoadedUrl();
	}
}
