package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import com.solralio.api.XPI;

import standin.BluetoothSled;

public class SledSaleTest extends ScreenTest {
	private BluetoothSled sled;
	private MainScreen main;

	/** Pairs the sled, then starts the app; MainScreen's XPI connects and turns the sled's card reader on. */
	private void startWithSled() throws Exception {
		sled = BluetoothSled.pair("VFI-PWM 01");
		main = start();
		// Both the sled's card reader and XPI's link must be up first; otherwise the sled's swipe
		// returns false without sending anything.
		assertTrue(BluetoothSled.waitFor(() -> sled.msrOn() && XPI.BT_Connected));
		assertTrue(gen2connected());
	}

	@After
	public void dropLink() throws Exception {
		if (sled == null)
			return;
		sled.disconnect();
		// the link's loss is handled here, not in the next test
		BluetoothSled.waitFor(() -> !gen2connected());
	}

	/**
	 * Reflection is used because the field is private; a missing field turns into a test failure.
	 */
	private boolean gen2connected() {
		try {
			Field f = MainScreen.class.getDeclaredField("gen2connected");
			f.setAccessible(true);
			return f.getBoolean(main);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void swipeOnTheSledIsSentAsTrackData() throws Exception {
		startWithSled();
		assertTrue(sled.swipe("B4111111111111111^DOE/JOHN^4912101", "4111111111111111=4912101"));
		waitFor(() -> text(main, R.id.txtErrorInfo).equals("Track Data Captured"));
		assertEquals(Utils.MaskCreditCardNumber("4111111111111111"), text(main, R.id.etCreditCardNumber));
		submit(main);
		nextReceipt(main);
		// The request must carry the track 2 string as TRACK_DATA.
		assertTrue(gateway.lastRequest.contains("<TRACK_DATA>4111111111111111=4912101</TRACK_DATA>"));
	}

	@Test
	public void losingTheLinkLeavesTheSledNotConnected() throws Exception {
		startWithSled();
		sled.disconnect();
		assertTrue(BluetoothSled.waitFor(() -> !gen2connected()));
		assertFalse(XPI.BT_Connected);
	}
}
