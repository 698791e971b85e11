/*
 * Activation screen where the user starts account setup, re-registers, enters test mode or opens
 * merchant web pages. onCreate wires buttons that either swap between two layouts or launch other
 * activities. onPause and onResume share a PIN lock through static SharedData fields: pausing
 * records the time and marks this screen with "1", and resuming after the grace period shows PIN
 * dialog 7. checkPIN and onCreateDialog then run the retry countdown, reopening the dialog under a
 * new id after each wrong entry.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;

/***********************************************************
 * Activation screen, along with several buttons for message
 * display.
 * 
 *
 */
public class ActivationScreen extends BaseActivity {
	@SuppressWarnings("unused")
	private final int SUBACTIVITY_MENU = 1;
	@SuppressWarnings("unused")
	private final int SUBACTIVITY_MERCHANT_SETTING = 1;
	private Database mDatabase; 
	private LinearLayout lyt_activation1 = null;
	private LinearLayout lyt_activation2 = null;

	/* On create function to instantiate the screen */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for checkPIN and onCreateDialog, which persist the retry counter through it.
		mDatabase = Database.GetDatabase(this);

		setContentView(R.layout.activation);
		lyt_activation1 = (LinearLayout) findViewById(R.id.lyt_activation1);
		lyt_activation2 = (LinearLayout) findViewById(R.id.lyt_activation2);

		//***SETUP ACCOUNT BUTTON (switches to the second activation layout)
		Button btn_setupAccount = (Button) findViewById(R.id.btnSetupAccount);
		btn_setupAccount.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The two layouts are shown one at a time; the back button reverses this swap.
				lyt_activation1.setVisibility(View.GONE);
				lyt_activation2.setVisibility(View.VISIBLE);
			}
		});

		//***REREGISTER BUTTON (opens merchant settings activity)
		Button btn_Reregister = (Button) findViewById(R.id.btnReregister);
		btn_Reregister.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//Re register a card

				Intent intent = new Intent(ActivationScreen.this, MerchantSettings.class);
				Bundle bundle = new Bundle();
				// Tells MerchantSettings it was opened from activation; this screen then closes,
				// so back navigation does not return here.
				bundle.putBoolean("IS_FROM_ACTIVATION", true);
				intent.putExtras(bundle);				
				startActivity(intent);

				finish();
			}
		});

		//***ENTER TEST MODE BUTTON (starts mainscreen)
		Button testmode = (Button) findViewById(R.id.btnTestMode);
		testmode.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Enter Test mode:
				Intent mainIntent = new Intent(ActivationScreen.this, MainScreen.class);

				Bundle bundle = new Bundle();
				bundle.putBoolean("TEST_MODE", true);

				mainIntent.putExtras(bundle);
				// CLEAR_TOP removes activities above an existing MainScreen, and finish drops this
				// screen as well.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);            	
				finish();
			}
		});

		//***LEARN MORE BUTTON
		Button learnMore = (Button) findViewById(R.id.btnLearnMore);
		learnMore.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ActivationScreen.this,
						WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle bundle = new Bundle();
				// The learn more, new account and existing account buttons differ only in the URL
				// passed to WebViewActivity.
				bundle.putString("URL", "https://merchant-portal.example/lmore");
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		//***NEW ACCOUNT BUTTON
		Button newAccount =(Button) findViewById(R.id.btnNewAccount);
		newAccount.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivationScreen.this,
						WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle bundle = new Bundle();
				bundle.putString("URL", "https://merchant-portal.example/nmform");
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});

		//***EXISTING ACCOUNT BUTTON
		Button existingAccount = (Button) findViewById(R.id.btnExistingAccount);
		existingAccount.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivationScreen.this,
						WebViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				Bundle bundle = new Bundle();
				bundle.putString("URL", "https://merchant-portal.example/emform");
				intent.putExtras(bundle);
				startActivity(intent);           	
			}
		});

		//***ACTIVATION BACK BUTTON (returns to the first activation layout)
		Button btnActivationBack = (Button) findViewById(R.id.btnActivationBack);
		btnActivationBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lyt_activation1.setVisibility(View.VISIBLE);
				lyt_activation2.setVisibility(View.GONE);

			}
		});

	}

	/* On entering activity: queries the user for PIN code if required */
	@Override
	protected void onResume() {
		super.onResume();

		// Another screen's PIN dialog may have set quitpin; the later !quitpin test keeps the
		// dialog from showing while this screen finishes.
		if (SharedData.quitpin)
			finish();
		if (SharedData.currentClass != null) {
			// Only the screen whose onPause ran last (marked "1") checks the lock, so coming back
			// from another screen does not prompt here.
			if (SharedData.currentClass.equals("1")) {
				long ct = System.currentTimeMillis();
				// The grace period is in minutes, stored as a string. For example, grace "5" and a
				// pause at 1,000,000 ms give nt = 1,000,000 + 300,000 = 1,300,000, and resuming at
				// or after that asks for the PIN.
				long nt = SharedData.currentSleepTime + Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60 * 1000;

				if (ct >= nt && !SharedData.quitpin) {
					SharedData.hasPIN = false;

					// The stored card is kept when the current client id is 2 and cleared
					// otherwise.
					if (SharedData.msCurrClientData.mId != 2)
						SharedData.ClearCard();

					showDialog(7);
				} else
					SharedData.hasPIN = true;
			}
		}
	}

	@Override
	protected void onPause() {
		
		// Records when and where the app went to the background, for the grace check in onResume.
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "1";
		super.onPause();
	}

	/* Following methods:
	 * Check the PIN, create dialogues on the screen to input PIN code and display any messages.
	 */
	protected void checkPIN(String ans) {

		if (SharedData.msPIN.equals(ans)) {
			// A correct PIN restores the full retry allowance.
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		} else {
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0) {
				mDatabase.ResetPIN();
				Toast.makeText(mContext,
						"Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG)
						.show();
				SharedData.quitpin = true;
				finish();
			} else {
				mDatabase.UpdateConfigData();
				// Dialog ids are 8 plus the retries left, so with 3 left after this miss the id is
				// 11. Because showDialog builds a dialog only once per id, a new id gives a
				// freshly built dialog with the retry title.
				showDialog(7 + SharedData.msPINRetry + 1);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		// Saves the changed retry count and PIN state in every branch.
		mDatabase.UpdateConfigData();
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		String title = "";
		title = "SECURITY";
		// Ids 8 to 12 are the retry dialogs; 7 is the first prompt.
		if(id == 7+1 || id == 7+2 || id == 7+3 || id == 7+4 || id == 7+5)
			title = "INVALID PIN - TRY AGAIN";

		if (id == 7 || id == 7+1 || id == 7+2 || id == 7+3 || id == 7+4 || id == 7+5) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
			// The layout also has a confirm-PIN field, hidden here because this dialog only checks
			// an existing PIN.
			pin2.setVisibility(View.GONE);
			TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);

			alertDialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(title)
			.setView(textEntryView)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String ans = String.valueOf(pin.getText());
					// The field is cleared before checking, so a reused dialog opens empty.
					pin.setText("");
					checkPIN(ans);
				}
			})
			.setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Toast.makeText(mContext,
							"PIN entry has been cancelled", Toast.LENGTH_LONG)
							.show();
					// Each screen that checks quitpin in onResume finishes as it resumes.
					SharedData.quitpin = true;
					finish();
				}
			}).create();
		} else {
			// Any other id returns null after saving the settings.
			mDatabase.UpdateConfigData();
		}


		return alertDialog;
	}
}
