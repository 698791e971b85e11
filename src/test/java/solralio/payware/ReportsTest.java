/*
 * Checks what follows a sale: the signature pad and its upload, the map of where the sale was
 * taken, and the Menu's server reports for last transaction, daily summary and transaction search,
 * plus how the wait dialog pairs shows with hides. sale starts the app with a GPS fix, submits,
 * and builds the receipt screen from the started intent. menu(int) closes that receipt and taps a
 * Menu row. confirm and answer accept a prompt and then wait until the reply has either started a
 * screen or shown an alert other than the progress wait. row and texts flatten a list row into its
 * bound texts.
 */
package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import solralio.payware.data.TransactionLogData;

/** The receipt's follow-ups (signature, map) and the Menu's server reports (last transaction, summary, search). */
public class ReportsTest extends ScreenTest {
	/**
	 * Set by each call to sale and used by menu(int) to bring MainScreen back after the receipt.
	 */
	private MainScreen main;

	/** Starts the app and submits its Test Drive screen as shown where the GPS has a fix; the receipt's controller. */
	private ActivityController<TransactionInfo> sale() {
		main = start();
		// This fix later appears in the map URL as 52.5,13.25.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.5);
		here.setLongitude(13.25);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		submit(main);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// MainScreen is paused as the receipt covers it, before the receipt is built.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		Intent receipt = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(TransactionInfo.class, receipt).setup();
	}

	/** After a sale, Done on its receipt, back on MainScreen its Menu button, then the Menu row. */
	private Menu menu(int row) {
		// Done closes the receipt; MainScreen is resumed by hand before its Menu is opened.
		clickOn(sale().get(), R.id.btnDone);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Menu menu = menu(main);
		clickOn(menu, row);
		return menu;
	}

	/** OK on a confirmation, then waits for the gateway's answer: a screen started or a dialog (not the wait). */
	private static void confirm(Activity a) {
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		answer(a);
	}

	private static void answer(Activity a) {
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; otherwise the
		// wait dialog would end the wait before the reply arrives.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
	}

	/** E-mail button: the chooser's ACTION_SEND. */
	private static Intent email(Activity a) {
		clickOn(a, R.id.btnEmail);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/** The texts a list row binds (its TextViews with an id), space-separated. */
	private static String row(ListActivity a, int i) {
		// A null convertView makes the adapter build a fresh row for position i.
		return texts(a.getListAdapter().getView(i, null, a.getListView()));
	}

	private static String texts(View v) {
		// Only TextViews with an id count, each followed by a space, in depth-first order; a
		// summary row therefore reads like "SALE 1 1.00 ".
		String s = v instanceof TextView && v.getId() != View.NO_ID ? ((TextView) v).getText() + " " : "";
		for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++)
			s += texts(((ViewGroup) v).getChildAt(c));
		return s;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Canvas draws nothing
	public void signatureIsDrawnUploadedAndMarksTheReceipt() throws Exception {
		ActivityController<TransactionInfo> info = sale();
		clickOn(info.get(), R.id.btnSignature);
		// The receipt is paused as the signature screen covers it.
		info.pause();
		ActivityController<Signature> sig = Robolectric.buildActivity(Signature.class,
				shadowOf(info.get()).getNextStartedActivity()).setup();
		// The drawing view is the first child of the signature layout.
		View pad = ((ViewGroup) sig.get().findViewById(R.id.llSignature)).getChildAt(0);
		// One stroke: down at (10,10), a move to (60,40) and up at (90,70), each event 50 ms after
		// the one before.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 70, 0));
		clickOn(sig.get(), R.id.btnSubmitImage);
		answer(sig.get());
		assertTrue(gateway.lastRequest.contains("<COMMAND>SIGNATURE</COMMAND>"));
		// the PNG has the pad's size, ink along the stroke (10,10) .. (35,25) .. (60,40) and none elsewhere
		Matcher png = Pattern.compile("<SIGNATUREDATA>([^<]*)</SIGNATUREDATA>").matcher(gateway.lastRequest);
		assertTrue(png.find());
		// The MIME decoder accepts base64 split across lines.
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(png.group(1))));
		assertEquals(pad.getWidth() + "x" + pad.getHeight(), image.getWidth() + "x" + image.getHeight());
		for (int[] p : new int[][] { { 10, 10 }, { 35, 25 }, { 60, 40 } })
			assertTrue(p[0] + "," + p[1], image.getRGB(p[0], p[1]) >>> 24 > 0);
		assertEquals(0, image.getRGB(90, 70) >>> 24);
		assertEquals("SIGNATURE CAPTURED", shadowOf(latestAlert()).getMessage().toString());
		// The first row of the transaction log is marked as signed.
		TransactionLogData logged = Database.GetDatabase(sig.get()).FetchTransactionLogData().get(0);
		assertEquals(1, logged.SIGNATURE);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(sig.get().isFinishing());
		sig.pause();
		info.resume();
		// Back on the receipt, the signature button is no longer visible.
		assertNotEquals(View.VISIBLE, info.get().findViewById(R.id.btnSignature).getVisibility());
	}

	@Test
	public void mapShowsWhereThePaymentWasTaken() {
		TransactionInfo info = sale().get();
		clickOn(info, R.id.btnMap);
		WebViewActivity map = next(info, WebViewActivity.class);
		// The map URL carries the GPS fix given in sale, as latitude,longitude.
		assertEquals("http://www.google.com/maps?q=52.5,13.25", shadowOf((WebView) map.findViewById(R.id.wbWeb)).getLastLoadedUrl());
	}

	@Test
	public void lastTransactionShowsTheSaleFromTheServer() {
		Menu menu = menu(R.id.llLastTransaction);
		confirm(menu);
		AlertDialog last = latestAlert();
		assertEquals("Last Transaction", shadowOf(last).getTitle().toString());
		String shown = shadowOf(last).getMessage().toString();
		// Each asserted line ends with a newline, so every label and value must match exactly, not
		// only as a prefix.
		assertTrue(shown, shown.contains("Command : SALE\n") && shown.contains("CTROUTD : 1001\n") && shown.contains("Amount : $1.00\n"));
	}

	@Test
	public void dailySummaryListsEachCommandAndIsEmailed() {
		Menu menu = menu(R.id.llDailySummary);
		confirm(menu);
		DaySummary summary = next(menu, DaySummary.class);
		// The one sale gives one summary row: its type, its count of 1 and its 1.00 total.
		assertEquals(1, summary.getListAdapter().getCount());
		assertTrue(row(summary, 0), row(summary, 0).startsWith("SALE 1 1.00 "));
		Intent send = email(summary);
		assertEquals("PAYware day summary", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The e-mailed text repeats the row as labelled lines.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Type : SALE\nItem Count : 1\n"));
		// the process killed in the background: the screen comes back without its summary and closes
		DaySummary.SetData(null);
		// Built with no intent and no summary data, the screen must finish at once instead of
		// showing an empty list.
		assertTrue(Robolectric.buildActivity(DaySummary.class).setup().get().isFinishing());
	}

	@Test
	public void waitGoesWithItsLastHideAndWithItsScreenAndAnEarlierTimeoutSparesALaterWait() {
		Menu menu = menu(start());
		// Two shows need two hides; after the second hide, even the first wait dialog is gone.
		menu.showWait("Please Wait: Last Transaction Inquiry");
		Dialog first = ShadowDialog.getLatestDialog();
		menu.showWait("Please Wait: Daily Summary");
		menu.hideWait();
		menu.hideWait();
		assertFalse(first.isShowing());
		menu.showWait();
		menu.hideWait();
		// 10 s pass after the first wait, then a new wait is shown; 15 s more make 25 s, past the
		// first wait's 20 s, while the new wait is only 15 s old and must still show.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		menu.showWait();
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // past the first wait's 20 s
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Destroying the screen dismisses a wait that is still showing.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(menu);
		assertFalse(wait.isShowing());
	}

	@Test
	public void searchListsTheSaleOpensItAndKeepsThePreviousResults() {
		Menu menu = menu(R.id.llTransactionSearch);
		TransactionSearch search = next(menu, TransactionSearch.class);
		clickOn(search, R.id.btnSearch);
		confirm(search);
		TransactionSearchResult results = next(search, TransactionSearchResult.class);
		assertEquals(1, results.getListAdapter().getCount());
		// Tapping the one result row opens its transaction, identified by its CTROUTD.
		shadowOf(results.getListView()).performItemClick(0);
		TransactionInfo info = next(results, TransactionInfo.class);
		assertEquals("1001", text(info, R.id.txtCtroutd));

		// Previous Search Results shows the same rows again without a new search.
		clickOn(menu, R.id.llPreviousSearchResults);
		TransactionSearchResult previous = next(menu, TransactionSearchResult.class);
		assertEquals(row(results, 0), row(previous, 0));
		Intent send = email(previous);
		assertEquals("PAYware transaction search", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The e-mailed search text starts with the transaction's CTROUTD line.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("CTROUTD : 1001\n"));
	}
}
