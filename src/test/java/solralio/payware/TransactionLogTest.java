/*
 * Makes two approved keyed sales, then checks that the transaction log lists both in order. A row
 * tap must open that sale's receipt, and a long press must delete one entry. Clear Log in
 * Application Settings must then empty the log.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.AlertDialog;
import android.widget.ListView;

public class TransactionLogTest extends ScreenTest {

	/** An approved keyed sale, its receipt read and closed with Done; gives the receipt's CTROUTD. */
	private String sale(MainScreen main, String card) {
		keyCard(main, card, "1249");
		submit(main);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// MainScreen is paused before the receipt opens and resumed after Done, as when the
		// receipt covers it, so the next sale starts from a resumed screen.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		TransactionInfo receipt = next(main, TransactionInfo.class);
		String ctroutd = text(receipt, R.id.txtCtroutd);
		clickOn(receipt, R.id.btnDone);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(receipt);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		return ctroutd;
	}

	private TransactionLog openLog(Menu menu) {
		clickOn(menu, R.id.llTransactionLog);
		return next(menu, TransactionLog.class);
	}

	@Test
	public void approvedSalesAreListedOpenedDeletedAndCleared() {
		MainScreen main = start();
		String first = sale(main, "4111111111111111");
		String second = sale(main, "4012888888881881");

		Menu menu = menu(main);
		TransactionLog log = openLog(menu);
		ListView lv = (ListView) log.findViewById(R.id.lvListView);
		assertEquals(2, lv.getCount());
		// The first row's CTROUTD view is found first, and it must hold the earlier sale.
		assertEquals(first, text(log, R.id.txtCTROUTD));

		shadowOf(lv).performItemClick(1);
		assertEquals(second, text(next(log, TransactionInfo.class), R.id.txtCtroutd));

		// A long press on row 0 opens a dialog whose first item deletes that entry; the one
		// remaining row is then the second sale.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		shadowOf(latestAlert()).clickOnItem(0);
		assertEquals("Success delete log data", latestToast());
		assertEquals(1, lv.getCount());
		assertEquals(second, text(log, R.id.txtCTROUTD));

		clickOn(menu, R.id.llApplicationSettings);
		clickOn(next(menu, ApplicationSettings.class), R.id.btnClearLog);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Log has been cleared", latestToast());
		assertEquals(0, ((ListView) openLog(menu).findViewById(R.id.lvListView)).getCount());
	}
}
