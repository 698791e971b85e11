/*
 * Keys a card number and expiry on MainScreen, submits it and expects a SALE request carrying that
 * account number.
 */
package solralio.payware;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyedSaleTest extends ScreenTest {

	@Test
	public void keyedSaleIsApprovedAndShowsTheReceipt() {
		MainScreen main = start();
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		nextReceipt(main);
		assertTrue(gateway.lastRequest.contains("<COMMAND>SALE</COMMAND><ACCT_NUM>4111111111111111</ACCT_NUM>"));
	}
}
