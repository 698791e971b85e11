package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.AlertDialog;

/** The follow-ups TransactionInfo offers after an approved payment: void, completion, refund, add tip. */
public class FollowUpTest extends RegisteredScreenTest {
	/**
	 * Passed to receipt to choose which kind of approved transaction the receipt shows.
	 */
	private static final int SALE = 0, PRE_AUTH = 1;

	@Test
	public void voidOfASale() {
		TransactionInfo info = receipt(SALE);
		String ctroutd = text(info, R.id.txtCtroutd);
		clickOn(info, R.id.btnVoid);
		// A void asks for confirmation first; nothing is sent until the positive button is
		// pressed.
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		TransactionInfo voided = nextReceipt(info);
		// The void must carry the CTROUTD read from the original receipt, and the voided receipt
		// keeps that same CTROUTD.
		assertTrue(gateway.lastRequest.contains("<COMMAND>VOID</COMMAND><CTROUTD>" + ctroutd + "</CTROUTD>"));
		assertEquals("VOIDED", text(voided, R.id.txtStatus));
		assertEquals(ctroutd, text(voided, R.id.txtCtroutd));
	}

	@Test
	public void completionOfAPreAuth() {
		TransactionInfo info = receipt(PRE_AUTH);
		assertEquals("Completion", text(info, R.id.btnCompletionOrRefund));
		clickOn(info, R.id.btnCompletionOrRefund);
		// The lambda fills in the Completion screen that was opened, and the receipt shown after
		// it is returned.
		TransactionInfo completed = followUp(info, Completion.class, c -> {
			touch(c.findViewById(R.id.etAmount));
			// Typed digits are read as cents, so 450 becomes TRANS_AMOUNT 4.50.
			keys(c, "450");
			clickOn(c, R.id.btnOk);
		});
		assertTrue(gateway.lastRequest.contains("<COMMAND>COMPLETION</COMMAND><CTROUTD>" + text(info, R.id.txtCtroutd)
				+ "</CTROUTD><TRANS_AMOUNT>4.50</TRANS_AMOUNT>"));
		assertEquals("COMPLETED", text(completed, R.id.txtStatus));
		assertEquals("4.50", text(completed, R.id.txtTotalCharge));
	}

	@Test
	public void forcedRefundOfMoreThanTheSale() {
		TransactionInfo info = receipt(SALE);
		assertEquals("Refund", text(info, R.id.btnCompletionOrRefund));
		clickOn(info, R.id.btnCompletionOrRefund);
		TransactionInfo refund = followUp(info, Refund.class, r -> {
			touch(r.findViewById(R.id.etAmount));
			keys(r, "600");
			// 600 is 6.00, more than the sale, so the force toggle must be on; it shows as
			// FORCE_FLAG 1.
			clickOn(r, R.id.btn_Toggle_ForceRefund);
			clickOn(r, R.id.btnOk);
		});
		assertTrue(gateway.lastRequest.contains("<COMMAND>CREDIT</COMMAND><CTROUTD>" + text(info, R.id.txtCtroutd)
				+ "</CTROUTD><TRANS_AMOUNT>6.00</TRANS_AMOUNT><FORCE_FLAG>1</FORCE_FLAG>"));
		assertEquals("CREDIT", text(refund, R.id.txtType));
		assertEquals("CAPTURED", text(refund, R.id.txtStatus));
		assertEquals("6.00", text(refund, R.id.txtTotalCharge));
	}

	@Test
	public void addTipToASale() {
		TransactionInfo info = receipt(SALE);
		clickOn(info, R.id.btnAddTip);
		TransactionInfo tipped = followUp(info, AddTip.class, t -> {
			// No field is touched first here, unlike the completion and refund screens; 150 is the
			// 1.50 tip.
			keys(t, "150");
			clickOn(t, R.id.btnOk);
		});
		assertTrue(gateway.lastRequest.contains("<COMMAND>ADD_TIP</COMMAND><CTROUTD>" + text(info, R.id.txtCtroutd)
				+ "</CTROUTD><TIP_AMOUNT>1.50</TIP_AMOUNT>"));
		assertEquals("TIP MODIFIED", text(tipped, R.id.txtStatus));
		assertEquals("1.50", text(tipped, R.id.txtTipAmt));
		// A total of 6.50 less the 1.50 tip leaves the 5.00 of the original sale.
		assertEquals("6.50", text(tipped, R.id.txtTotalCharge));
	}
}
