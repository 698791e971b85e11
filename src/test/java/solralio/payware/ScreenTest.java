package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import solralio.payware.data.SharedData;
import standin.GatewayServer;

/**
 * Drives the app's screens as a user does: the launcher first, then taps, keys and dialog buttons,
 * with the gateway stand-in running on its port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	protected static final String PIN = "1234";
	protected GatewayServer gateway;

	@Before
	public void startGateway() throws Exception {
		DatabaseTest.newProcess();
		// a device has an Android ID; the app sends it as the serial number
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549d");
		MainScreen.requestedSwipe = false;
		gateway = new GatewayServer(GatewayServer.defaultAccounts()).start();
	}

	@After
	public void stopGateway() {
		gateway.stop();
		if (SharedData.myGateway != null)
			SharedData.myGateway.Close();
	}

	/** The launcher: the splash screen, then MainScreen; on a first start the new PIN is set. */
	protected MainScreen start() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		MainScreen main = next(splash, MainScreen.class);
		if (SharedData.msPIN.length() <= 3) {
			AlertDialog setPin = latestAlert();
			type(setPin, R.id.pin, PIN);
			type(setPin, R.id.pin2, PIN);
			click(setPin, AlertDialog.BUTTON_POSITIVE);
		}
		return main;
	}

	/** The activity that the given one started last, created and resumed. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The receipt (TransactionInfo) the screen starts once the gateway has answered. */
	protected TransactionInfo nextReceipt(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, TransactionInfo.class);
	}

	/** A tap on a view: down and up inside it, as the touch listeners of the keypad and Submit want. */
	protected static void touch(View v) {
		idle();
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Digits on the screen's keypad. */
	protected static void keys(Activity a, String digits) {
		int[] ids = { R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
				R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine };
		for (char c : digits.toCharArray())
			touch(a.findViewById(c == '\t' ? R.id.btnTab : ids[c - '0']));
	}

	/** Keys a card on MainScreen's keypad: Tab to the card number, clear it, type it and its expiry (MMYY). */
	protected static void keyCard(MainScreen main, String number, String expiry) {
		keys(main, "\t");
		for (int i = 0; i < 16; i++)
			touch(main.findViewById(R.id.btnX));
		keys(main, number);
		for (int i = 0; i < 5; i++)
			touch(main.findViewById(R.id.btnX));
		keys(main, expiry);
	}

	/** Submit and OK on its confirmation. */
	protected static void submit(MainScreen main) {
		touch(main.findViewById(R.id.btnSubmit));
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
	}

	/** On Merchant Settings: Demo mode, the client ID of merchant account 10010001, Register Device and the credentials; the toast the registration ends with. */
	protected static String register(MerchantSettings ms, String password) {
		clickOn(ms, R.id.ivDemo);
		click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
		((EditText) ms.findViewById(R.id.etClientID)).setText("10010001");
		clickOn(ms, R.id.btnRegisterPhone);
		AlertDialog ask = latestAlert();
		type(ask, R.id.etUsername, "merchant");
		type(ask, R.id.etPassword, password);
		return answer(() -> click(ask, AlertDialog.BUTTON_POSITIVE));
	}

	/** Runs the action and waits for the toast the server's answer brings. */
	protected static String answer(Runnable action) {
		int shown = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return latestToast();
	}

	/** MainScreen's Menu button and the Menu it opens. */
	protected Menu menu(MainScreen main) {
		clickOn(main, R.id.btnMenu);
		return next(main, Menu.class);
	}

	/** The user leaves the screen (Home, or another screen over it)... */
	protected static void away(Activity a) {
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
	}

	/** ...and comes back to it. */
	protected static void back(Activity a) {
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
		idle();
	}

	/** The app's own options-menu item with the given title. */
	protected static MenuItem optionsItem(MainScreen main, String title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title))
				return menu.getItem(i);
		throw new AssertionError(title);
	}

	protected static void clickOn(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message a dialog shows (an alert's or a progress dialog's). */
	protected static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	protected static AlertDialog latestAlert() {
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue("no dialog shown", d instanceof AlertDialog && d.isShowing());
		return (AlertDialog) d;
	}

	protected static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	protected static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	protected static String latestToast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (worker threads and the gateway answer meanwhile). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
