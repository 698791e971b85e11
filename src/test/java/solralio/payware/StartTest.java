package solralio.payware;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
