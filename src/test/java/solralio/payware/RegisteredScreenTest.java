package solralio.payware;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.Consumer;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

/**
 * Screen tests that need a merchant account: Menu, Merchant Settings, registration against the gateway
 * stand-in in Demo mode, and a keyed payment of that account.
 */
public abstract class RegisteredScreenTest extends ScreenTest {
	private Menu menu;

	/** MainScreen's Menu button, then Merchant Settings; each screen left goes away as Android does. */
	protected MerchantSettings merchantSettings(MainScreen main) {
		clickOn(main, R.id.btnMenu);
		away(main);
		menu = next(main, Menu.class);
		clickOn(menu, R.id.llMerchantSettings);
		away(menu);
		return next(menu, MerchantSettings.class);
	}

	/**
	 * The receipt of an approved 5.00 payment (command index of the Sale button list) with a VISA card,
	 * taken in Demo mode by the account registered through Merchant Settings.
	 */
	protected TransactionInfo receipt(int command) {
		MainScreen main = start();
		MerchantSettings ms = merchantSettings(main);
		register(ms, "merchant1");
		back(ms, menu);
		back(menu, main);
		clickOn(main, R.id.btnSale);
		shadowOf(latestAlert()).clickOnItem(command);
		keys(main, "500");
		keyCard(main, "4111111111111111", "1249");
		submit(main);
		return nextReceipt(main);
	}

	/**
	 * A screen started for a result: the user fills it in and presses its button (fill), then the
	 * result goes back to the caller as Android delivers it, and the caller's next screen is awaited.
	 */
	protected <T extends Activity> TransactionInfo followUp(TransactionInfo info, Class<T> type,
			Consumer<T> fill) {
		Intent started = shadowOf(info).getNextStartedActivity();
		away(info);
		T screen = Robolectric.buildActivity(type, started).setup().get();
		fill.accept(screen);
		away(screen);
		shadowOf(info).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		back(info);
		return nextReceipt(info);
	}

	/** The screen's Back button closes it; the screen below comes back. */
	private static void back(Activity top, Activity below) {
		clickOn(top, R.id.btnBack);
		away(top);
		back(below);
	}
}
