/*
 * The start of the app here (README "Start"), not a test: launches the launcher activity,
 * SplashScreen, on Robolectric, the Android host, with the gateway stand-in running, and prints
 * what MainScreen then shows. Run: mvn -B -q test -Dtest=standin.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.widget.TextView;
import solralio.payware.MainScreen;
import solralio.payware.R;
import solralio.payware.SplashScreen;
import solralio.payware.data.SharedData;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		GatewayServer gateway = new GatewayServer(GatewayServer.defaultAccounts()).start();
		// a device has an Android ID; the app sends it as the serial number
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549d");
		try {
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
			MainScreen main = Robolectric.buildActivity(MainScreen.class,
					shadowOf(splash).getNextStartedActivity()).setup().get();
			String[] modes = { "", "Live", "Test Drive", "Demo" };
			System.out.println("MainScreen (gateway stand-in at " + SharedData.msServerURL + ")");
			System.out.println("  mode:          " + modes[SharedData.msCurrClientData.mId]);
			System.out.println("  submit button: " + ((TextView) main.findViewById(R.id.btnSubmit)).getText());
			System.out.println("  amount:        " + ((TextView) main.findViewById(R.id.etAmount)).getText());
		} finally {
			gateway.stop();
		}
	}
}
