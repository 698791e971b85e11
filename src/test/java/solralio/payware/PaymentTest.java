/*
 * Checks how MainScreen builds and submits payments: which transaction types an account allows,
 * voice authorisation, tip, tax and additional fields, escaping in the request, and how declines,
 * network errors and duplicates are shown. Started screens are driven through ActivityControllers.
 * open taps a control and builds the started screen while pausing the caller. close finishes a
 * screen, tears it down, passes its result back when asked and resumes the caller. Assertions read
 * the request the gateway last received, field by field, through sent, so they check exactly what
 * was transmitted.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

/** Transaction types, voice authorisation, tip/tax/additional info, and what a sale's replies show (J5-J7). */
public class PaymentTest extends ScreenTest {

	@Test
	public void transactionTypeIsRefusedWhenTheAccountLacksItAndTakenWhenItHasIt() {
		MainScreen main = start(); // Test Drive: SALE only
		clickOn(main, R.id.btnSale);
		ListView types = latestAlert().getListView();
		String list = "";
		for (int i = 0; i < types.getCount(); i++)
			list += types.getItemAtPosition(i) + " ";
		// The chooser offers all four types whatever the account allows; the account is only
		// checked once a type is picked.
		assertEquals("SALE PRE_AUTH VOICE_AUTH REFUND ", list);
		// Item 1 is PRE_AUTH. The Test Drive account refuses it with an alert, and the button
		// keeps its SALE label.
		shadowOf(latestAlert()).clickOnItem(1);
		assertEquals("Transactions of type PRE_AUTH are not allowed for this account.",
				shadowOf(latestAlert()).getMessage());
		assertEquals("SALE", text(main, R.id.btnSale));

		// Once the merchant account is registered, the same pick is taken and becomes the button
		// label.
		register(main);
		clickOn(main, R.id.btnSale);
		shadowOf(latestAlert()).clickOnItem(1);
		assertEquals("PRE_AUTH", text(main, R.id.btnSale));
		keys(main, "1250");
		keyCard(main, "4111111111111111", "1249");
		// The sale must reach a receipt, and the request carries the chosen type as its COMMAND.
		submit(main);
		nextReceipt(main);
		assertEquals("PRE_AUTH", sent("COMMAND"));
	}

	@Test
	public void voiceAuthorisationSendsTheAuthCodeWithTheSale() {
		MainScreen main = start();
		register(main);
		clickOn(main, R.id.btnSale);
		// Item 2 is VOICE_AUTH.
		shadowOf(latestAlert()).clickOnItem(2);
		keys(main, "1250");
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		// For a voice authorisation, the submit opens VoiceAuthorisation first to collect the auth
		// code.
		ActivityController<VoiceAuthorisation> voice = opened(main, VoiceAuthorisation.class);
		((EditText) voice.get().findViewById(R.id.etAuthCode)).setText("654321");
		// forResult is true, so MainScreen gets the code back as the activity result and only then
		// sends the sale.
		close(voice, R.id.btnOk, main, true);
		nextReceipt(main);
		assertEquals("VOICE_AUTH", sent("COMMAND"));
		assertEquals("654321", sent("AUTH_CODE"));
	}

	@Test
	public void additionalInfoAndTheTaxPercentageGoIntoTheTotalShownAndSent() {
		MainScreen main = start(); // amount 1.00
		ActivityController<Menu> menu = open(main, R.id.btnMenu, Menu.class);
		ActivityController<ApplicationSettings> settings = open(menu.get(), R.id.llApplicationSettings, ApplicationSettings.class);
		((EditText) settings.get().findViewById(R.id.etTaxPercent)).setText("8");
		close(settings, R.id.btnBack, menu.get(), false);
		ActivityController<AdditionalInfo> info = open(menu.get(), R.id.llAdditionalInformation, AdditionalInfo.class);
		((EditText) info.get().findViewById(R.id.etInvoice)).setText("1001");
		EditText email = (EditText) info.get().findViewById(R.id.etEmail);
		// The e-mail field must be typed for e-mail addresses.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
		email.setText("buyer@example.com");
		((EditText) info.get().findViewById(R.id.etEmployeeID)).setText("42");
		((EditText) info.get().findViewById(R.id.etTipAmount)).setText("2.00");
		close(info, R.id.btnBack, menu.get(), false);
		close(menu, R.id.btnBack, main, true);
		// Worked total: amount 1.00, tip 2.00, and tax at 8% of the 1.00 amount is 0.08 (the tip
		// is not taxed), so 1.00 + 2.00 + 0.08 = 3.08.
		assertEquals("+ $2.00Tip + $0.08Tax(8.0%) = $3.08", text(main, R.id.txtTaxTipInfo));
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		// The sale is sent off the main thread, so the test waits until any screen has been
		// started.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("2.00 0.08 3.08", sent("TIP_AMOUNT") + " " + sent("TAX_AMOUNT") + " " + sent("TRANS_AMOUNT"));
		// EMAIL is sent as the flag Y alongside the address itself.
		assertEquals("1001 42 Y buyer@example.com", sent("INVOICE") + " " + sent("SERVER_ID") + " " + sent("EMAIL") + " " + sent("EMAIL_ADDRESS"));
	}

	@Test
	public void anInvoiceWithAnAmpersandIsSentEscapedAndTheSaleGoesThrough() {
		MainScreen main = start();
		ActivityController<Menu> menu = open(main, R.id.btnMenu, Menu.class);
		ActivityController<AdditionalInfo> info = open(menu.get(), R.id.llAdditionalInformation, AdditionalInfo.class);
		((EditText) info.get().findViewById(R.id.etInvoice)).setText("Smith & Sons");
		close(info, R.id.btnBack, menu.get(), false);
		close(menu, R.id.btnBack, main, true);
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		nextReceipt(main);
		// sent() returns the raw element text, so the ampersand must arrive as the XML entity
		// &amp; for the request to stay well-formed.
		assertEquals("Smith &amp; Sons", sent("INVOICE"));
	}

	@Test
	public void aFilledTipOrTaxFieldKeepsTheFocusAndAnEmptyOneHandsItToItsFilledPartner() {
		ActivityController<Menu> menu = open(start(), R.id.btnMenu, Menu.class);
		AdditionalInfo info = open(menu.get(), R.id.llAdditionalInformation, AdditionalInfo.class).get();
		int[] ids = { R.id.etTipPercent, R.id.etTipAmount, R.id.etTaxPercent, R.id.etTaxAmount };
		// With all four fields filled, each one keeps the focus it is given.
		for (int id : ids)
			((EditText) info.findViewById(id)).setText("5");
		for (int id : ids) {
			info.findViewById(id).requestFocus();
			assertTrue(info.findViewById(id).isFocused());
		}
		((EditText) info.findViewById(R.id.etTipPercent)).setText("");
		info.findViewById(R.id.etTipPercent).requestFocus();
		assertTrue(info.findViewById(R.id.etTipAmount).isFocused());
	}

	@Test
	public void infoScreenAndEmailPromptComeBeforeTheSendWhenTurnedOn() {
		MainScreen main = start();
		register(main);
		ActivityController<Menu> menu = open(main, R.id.btnMenu, Menu.class);
		ActivityController<ApplicationSettings> settings = open(menu.get(), R.id.llApplicationSettings, ApplicationSettings.class);
		((ToggleButton) settings.get().findViewById(R.id.tgShowInfoScreen)).setChecked(true);
		((ToggleButton) settings.get().findViewById(R.id.tgShowEmail)).setChecked(true);
		((EditText) settings.get().findViewById(R.id.etTipPercent)).setText("10");
		close(settings, R.id.btnBack, menu.get(), false);
		close(menu, R.id.btnBack, main, true);
		// The keyed digits 2000 give an amount of 20.00.
		keys(main, "2000");
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		// With the info screen turned on, the submit opens AdditionalInfo before anything is sent.
		ActivityController<AdditionalInfo> info = opened(main, AdditionalInfo.class);
		((EditText) info.get().findViewById(R.id.etInvoice)).setText("77");
		String before = gateway.lastRequest;
		close(info, R.id.btnBack, main, false);
		AlertDialog email = latestAlert();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
				((EditText) email.findViewById(R.id.etEditText)).getInputType());
		// The last request is still the one from before, so nothing was sent while the e-mail
		// prompt waits for its answer.
		assertEquals(before, gateway.lastRequest);
		type(email, R.id.etEditText, "buyer@example.com");
		click(email, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Worked numbers: a 10% tip on 20.00 is 2.00, and the total is 20.00 + 2.00 = 22.00.
		assertEquals("77 buyer@example.com 2.00 22.00", sent("INVOICE") + " " + sent("EMAIL_ADDRESS") + " "
				+ sent("TIP_AMOUNT") + " " + sent("TRANS_AMOUNT"));
	}

	@Test
	public void declineAndStoppedServerShowTheirAlerts() {
		MainScreen main = start();
		register(main); // the merchant account declines an expired card
		keys(main, "100");
		// This expiry is the one the registered account declines as expired.
		keyCard(main, "4111111111111111", "0322");
		submit(main);
		// The reply comes back asynchronously; shown() gives "" until an alert is up, so the wait
		// ends once the decline is displayed.
		waitFor(() -> shown().startsWith("DECLINED"));
		assertEquals("DECLINED: CARD EXPIRED", shown());
		// With the gateway stopped, the same kind of submit must end in the network error alert
		// rather than a decline.
		gateway.stop();
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		waitFor(() -> shown().startsWith("Network Error"));
		assertEquals("Network Error. Transmission unsuccessful. Please verify device date/time.", shown());
	}

	@Test
	public void duplicateIsResubmittedAsForceAndGoesThrough() {
		MainScreen main = start();
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityController<TransactionInfo> receipt = opened(main, TransactionInfo.class);
		// The first receipt is closed without passing a result, which puts MainScreen back for a
		// second identical sale.
		close(receipt, R.id.btnDone, main, false);
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		// The identical card and amount are answered as a duplicate, and the alert offers to
		// resubmit.
		waitFor(() -> shown().equals("Duplicate Transaction. Resubmit as a FORCE Transaction?"));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		nextReceipt(main);
		// Accepting the offer resends the sale with FORCE_FLAG set, and it reaches a receipt.
		assertEquals("TRUE", sent("FORCE_FLAG"));
	}

	/** Registers the device with merchant account 10010001 in Demo mode, through Menu and Merchant Settings. */
	private void register(MainScreen main) {
		ActivityController<Menu> menu = open(main, R.id.btnMenu, Menu.class);
		ActivityController<MerchantSettings> merchant = open(menu.get(), R.id.llMerchantSettings, MerchantSettings.class);
		register(merchant.get(), "merchant1");
		// Merchant Settings closes without passing a result, while Menu passes its result back to
		// MainScreen.
		close(merchant, R.id.btnBack, menu.get(), false);
		close(menu, R.id.btnBack, main, true);
	}

	/** Taps a control that starts a screen, and opens that screen. */
	private <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> type) {
		clickOn(from, id);
		return opened(from, type);
	}

	/** The screen the given one started last, created and resumed; the caller is paused as Android does. */
	private <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
		// Taking the started intent removes it from the queue, so each started screen can be
		// opened only once; the class check fails if a different screen was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The caller is paused by hand, as the platform would do when another screen covers it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
		// setup() creates, starts and resumes the new screen from the intent the caller sent.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Taps the button that finishes a screen; it pauses and goes, the one below gets its result if it asked
	 * for one, and resumes.
	 */
	private static void close(ActivityController<?> gone, int button, Activity below, boolean forResult) {
		Activity a = gone.get();
		clickOn(a, button);
		assertTrue(a.isFinishing());
		// The finished screen is torn down in the platform's order, pause, stop, destroy, before
		// the screen below resumes.
		gone.pause().stop().destroy();
		if (forResult)
			shadowOf(below).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(below);
		// Work posted during the resume runs before the test goes on.
		idle();
	}

	/** The message of the alert on screen, or "" while none shows (the wait dialog goes before the answer comes). */
	private static String shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts; a null message becomes the string "null" through
		// String.valueOf.
		return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
	}

	/** A field of the last request that reached the gateway. */
	private String sent(String field) {
		// The pattern allows one optional space before each closing bracket and captures text up
		// to the next "<". For example, <INVOICE>77</INVOICE> gives 77, and an empty element gives
		// "".
		Matcher m = Pattern.compile("<" + field + " ?>([^<]*)</" + field + " ?>").matcher(gateway.lastRequest);
		// A missing field fails the test with the field's name in the message.
		assertTrue(field + " not sent", m.find());
		return m.group(1);
	}
}
