package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.os.Looper;
import standin.SarReader;

/** The secure audio reader, the default reader ("Use IDTech" off), driven from MainScreen. */
public class SarSwipeTest extends ScreenTest {

	private static final String TRACK2 = ";4111111111111111=25121011234567890?";
	/**
	 * The serial number, KSN, battery reading and firmware given here come back in the request as
	 * VF1_SERIALNUM, VF1_KSN, VF1_BAT and VF1_FW, and the battery value 2650 shows as 2.65V in SAR
	 * Info.
	 */
	private final SarReader reader = new SarReader("00A1B2C3", "FFFF9876543210E00001", 2650, "V1.07");

	/** Does what starts a swipe, then waits until the reader is ready (requestCardSwipe is a thread). */
	private static void swipeReady(Runnable action) {
		// Cleared first, so a prompt left from an earlier swipe cannot end the wait at once.
		ShadowToast.reset();
		action.run();
		waitFor(() -> "PLEASE SWIPE CARD".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void swipeOnTheReaderIsSentWithItsFieldsAndSarInfoShowsTheReader() {
		MainScreen main = start();
		reader.plugIn(main);
		assertEquals("SWIPE CARD", text(main, R.id.btnSubmit));
		swipeReady(() -> touch(main.findViewById(R.id.btnSubmit)));
		reader.swipe(TRACK2, "JOHN", "DOE");
		idle();
		assertEquals("411111******1111", text(main, R.id.etCreditCardNumber));
		assertEquals("Track Data Captured", text(main, R.id.txtErrorInfo));
		submit(main);
		nextReceipt(main);
		// VF1_TD is the track with its start sentinel, separator and end sentinel written as B, D
		// and F, then padded with zeros, and the two name parts are joined as "JOHN DOE".
		assertTrue(gateway.lastRequest, gateway.lastRequest.contains("<VF1_SERIALNUM>00A1B2C3</VF1_SERIALNUM>"
				+ "<VF1_KSN>FFFF9876543210E00001</VF1_KSN><VF1_TD>B4111111111111111D25121011234567890F000000000000</VF1_TD>"
				+ "<VF1_CARDHOLDER>JOHN DOE</VF1_CARDHOLDER><VF1_BAT>2650</VF1_BAT><VF1_FW>V1.07</VF1_FW>"
				+ "<VF1_MASKPAN>411111******1111</VF1_MASKPAN>"));

		main.onOptionsItemSelected(optionsItem(main, "SAR Info"));
		assertEquals("SolraLio Secure Audio Reader\r\nSerial Number: 00A1B2C3\r\nBattery Voltage: 65%(2.65V)\r\nFirmware: V1.07",
				message(latestAlert()));
	}

	@Test
	public void swipeErrorOffersSwipeAgainNoSwipeTimesOutUnplugKeepsTheAmount() {
		MainScreen main = start();
		reader.plugIn(main);
		swipeReady(() -> keys(main, "5")); // typing the amount starts the swipe
		reader.badSwipe(TRACK2, "JOHN", "DOE");
		AlertDialog again = latestAlert();
		assertEquals("Swipe Again", message(again));
		swipeReady(() -> click(again, AlertDialog.BUTTON_POSITIVE));
		assertEquals("CANCEL SWIPE", text(main, R.id.btnSubmit));

		// Thirty seconds of main-looper time with no swipe bring the timeout alert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AlertDialog timeout = latestAlert();
		assertEquals("Swipe Timeout", message(timeout));
		swipeReady(() -> click(timeout, AlertDialog.BUTTON_POSITIVE));

		reader.unplug(main);
		// The start amount is 1.00, and the typed 5 shifts it to 10.05; unplugging keeps that
		// amount while the card field is emptied.
		assertEquals("10.05", text(main, R.id.etAmount));
		assertEquals("", text(main, R.id.etCreditCardNumber));
	}
}
