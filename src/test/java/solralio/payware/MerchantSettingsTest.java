package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import android.app.AlertDialog;
import android.content.Intent;
import solralio.payware.data.SharedData;

public class MerchantSettingsTest extends RegisteredScreenTest {

	@Test
	public void registerResyncSwitchModeEmailAndClearTheAccount() throws Exception {
		MerchantSettings ms = merchantSettings(start());
		// The first registration sends the user ID and the password typed in, and leaves the
		// current client in mode 3.
		assertEquals("Success Register", register(ms, "merchant1"));
		assertTrue(gateway.lastRequest.contains("<USER_ID>merchant</USER_ID><USER_PW>merchant1</USER_PW><COMMAND>SETUP_REQUEST_V4</COMMAND>"));
		assertEquals(3, SharedData.msCurrClientData.mId);
		assertEquals("Resync Device", text(ms, R.id.btnRegisterPhone));
		assertEquals("VISA\nMC\nAMEX\nDISC\nJCB\nDCCB", text(ms, R.id.txtAcceptedCards));
		assertTrue(SharedData.completion && SharedData.add_tip && SharedData.voidme);
		String key = SharedData.msCurrClientData.DEVICE_KEY;
		// Only the last 9 characters of the device key are shown, after four asterisks.
		assertEquals("****" + key.substring(key.length() - 9), text(ms, R.id.txtDeviceKey));

		// In the live mode this device is unregistered; going back to the demo mode restores the
		// same key, so each mode keeps a registration of its own.
		clickOn(ms, R.id.ivLive);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ms.getString(R.string.live_transaction_url), SharedData.msServerURL);
		assertEquals("NOT REGISTERED", text(ms, R.id.txtAcceptedCards));
		assertEquals("Register Device", text(ms, R.id.btnRegisterPhone));
		clickOn(ms, R.id.ivDemo);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(key, SharedData.msCurrClientData.DEVICE_KEY);

		// The email intent carries the current client's serial number as its text.
		clickOn(ms, R.id.txtEmailDeviceID);
		Intent mail = shadowOf(ms).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(SharedData.msCurrClientData.SERIAL_NUM, mail.getStringExtra(Intent.EXTRA_TEXT));

		// the app is started again: the registration was kept, Resync sends the device key alone
		DatabaseTest.newProcess();
		MainScreen main = start();
		// After the restart the PIN dialog must be passed before MainScreen can be used.
		type(latestAlert(), R.id.pin, PIN);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		MerchantSettings again = merchantSettings(main);
		assertEquals("Resync Device", text(again, R.id.btnRegisterPhone));
		assertEquals("Success Register", answer(() -> clickOn(again, R.id.btnRegisterPhone)));
		// The resync sends the stored DEVICEKEY in place of the user ID and password.
		assertTrue(gateway.lastRequest.contains("<DEVICEKEY>" + key + "</DEVICEKEY><COMMAND>SETUP_REQUEST_V4</COMMAND>"));
		assertTrue(SharedData.completion && SharedData.add_tip && SharedData.voidme);

		clickOn(again, R.id.ivTestDrive);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		// Test drive is mode 2, so clearing the account afterwards must still empty the stored key
		// of mode 3.
		assertEquals(2, SharedData.msCurrClientData.mId);
		assertEquals("TEST DRIVE MODE", text(again, R.id.txtAcceptedCards));
		clickOn(again, R.id.btnClearAccount);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", Database.GetDatabase(again).GetClientData(3).DEVICE_KEY);
	}

	@Test
	public void aWrongPasswordRefusesRegistration() {
		MerchantSettings ms = merchantSettings(start());
		// A refused password leaves the screen unregistered and stores no key for mode 3.
		assertEquals("Unsuccessfull Registration", register(ms, "wrong"));
		assertEquals("Register Device", text(ms, R.id.btnRegisterPhone));
		assertEquals("NOT REGISTERED", text(ms, R.id.txtAcceptedCards));
		assertEquals("", Database.GetDatabase(ms).GetClientData(3).DEVICE_KEY);
	}

	@Test
	public void aPasswordWithAnAmpersandReachesTheGatewayAsTyped() throws Exception {
		assertEquals("Unsuccessfull Registration", register(merchantSettings(start()), "fish&chips"));
		// The request is parsed as XML, so an unescaped ampersand would make parsing fail; it has
		// to come back as the password typed.
		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(gateway.lastRequest)));
		assertEquals("fish&chips", request.getElementsByTagName("USER_PW").item(0).getTextContent());
	}
}
