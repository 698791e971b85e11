package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import com.solralio.audioreader.uniMag.uniMagReader;
import solralio.payware.data.SharedData;
import standin.UniMagReaderStandIn;

/** J8: a swipe on the uniMag audio-jack reader ("Use IDTech" on), and the rules it rests on. */
public class UniMagSwipeTest extends ScreenTest {
	private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^4912101?", TRACK2 = ";4111111111111111=4912101?";
	private UniMagReaderStandIn reader;

	@After
	public void unplug() {
		if (reader != null)
			reader.unplug();
		idle();
		MainScreen.isConnected_uniMag = false;
	}

	@Test
	public void swipedCardIsSoldWithItsTrackData() {
		MainScreen main = plugIn();
		byte[] sent = swipe(main);
		assertEquals("411111******1111", text(main, R.id.etCreditCardNumber));
		assertEquals("JOHN DOE", text(main, R.id.txtErrorInfo));
		submit(main);
		nextReceipt(main);
		// the reader's block (flag dropped): its ten header bytes in hex, the tracks, the rest in hex
		assertTrue(gateway.lastRequest, gateway.lastRequest.contains("<COMMAND>SALE</COMMAND><IDT_TD>"
				+ hex(sent, 1, 11) + TRACK1 + TRACK2 + hex(sent, 11 + TRACK1.length() + TRACK2.length(), sent.length)
				+ "</IDT_TD>"));
	}

	@Test
	public void swipeThatDoesNotComeTimesOutAndASecondSwipeWorks() throws Exception {
		MainScreen main = plugIn();
		// MainScreen gives the reader 30 s; the reader's least (10 s) keeps the test short
		((uniMagReader) field(main, "myUniMagReader")).setTimeoutOfSwipeCard(10);
		pressSwipeCard(main);
		waitFor(() -> alertSays("Timeout error. Please verify headphone Media Volume"));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);

		// the same run: Clear All brings SWIPE CARD back, and two swipes both come through
		clearAll(main);
		swipe(main);
		assertEquals("JOHN DOE", text(main, R.id.txtErrorInfo));
		clearAll(main);
		swipe(main);
		assertEquals("JOHN DOE", text(main, R.id.txtErrorInfo));
	}

	/** "Use IDTech" on, as Application Settings saves it; the app starts; the reader is plugged in. */
	private MainScreen plugIn() {
		SharedData.msAppSettings_USEIDTECH = true;
		Database.GetDatabase(RuntimeEnvironment.getApplication()).UpdateConfigData();
		MainScreen main = start();
		reader = new UniMagReaderStandIn(main);
		reader.plugIn();
		idle();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Audio Reader Powering Up...", message(wait));
		waitFor(() -> "SWIPE CARD".equals(text(main, R.id.btnSubmit)));
		return main;
	}

	/** SWIPE CARD, then the card once the reader is ready: its number and name show. */
	private byte[] swipe(MainScreen main) {
		pressSwipeCard(main);
		byte[] sent = reader.swipe(TRACK1, TRACK2);
		// the card row is back on screen once the card is read
		waitFor(() -> main.findViewById(R.id.etCreditCardNumber) != null && text(main, R.id.etCreditCardNumber).length() > 0);
		return sent;
	}

	/** SWIPE CARD: the reader powers up and the screen asks for the card. */
	private static void pressSwipeCard(MainScreen main) {
		waitFor(() -> "SWIPE CARD".equals(text(main, R.id.btnSubmit)));
		ShadowToast.reset();
		touch(main.findViewById(R.id.btnSubmit));
		waitFor(() -> "PLEASE SWIPE CARD".equals(latestToast()));
	}

	/** Clear All in the options menu (its item id, MainScreen.CLEAR_ALL, is 4). */
	private static void clearAll(MainScreen main) {
		shadowOf(main).clickMenuItem(4);
		idle();
	}

	private static boolean alertSays(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() && message(d).startsWith(text);
	}

	private static String hex(byte[] b, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++)
			s.append(String.format("%02x", b[i]));
		return s.toString();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
