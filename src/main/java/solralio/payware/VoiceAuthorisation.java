/*
 * Collects a voice authorisation code and returns it to the calling activity as the "AUTHCODE"
 * extra with RESULT_OK, or returns RESULT_CANCELED. onPause records the shared sleep time and tags
 * SharedData.currentClass with "va". onResume compares that time against the PIN grace setting
 * and, once the grace has run out, shows the PIN dialog built in onCreateDialog. The dialog's OK
 * button passes the typed text to checkPIN, which resets or spends the shared retry count and
 * re-shows a dialog whose id depends on the retries left. SharedData.quitpin is set when the
 * retries run out or QUIT is pressed, and either way this activity finishes.
 */
package solralio.payware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import solralio.payware.data.SharedData;

public class VoiceAuthorisation extends Activity {

	private EditText mEtAuthCode;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_authorisation);

		mEtAuthCode = (EditText) findViewById(R.id.etAuthCode);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any non-blank entry is accepted, so a code of "   " has a trimmed length of 0
				// and goes to the toast branch.
				if (mEtAuthCode.getText().toString().trim().length() >= 1) {
					Intent intent = new Intent();
					// The length check above and the value returned both use the trimmed text.
					intent.putExtra("AUTHCODE", mEtAuthCode.getText()
							.toString().trim());
					setResult(RESULT_OK, intent);
					finish();
				} else if (mEtAuthCode.getText().toString().trim().length() == 0) {
					Toast.makeText(VoiceAuthorisation.this, "Please Enter Valid AuthCode", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	public int getLayoutXML() {
		return R.layout.voice_authorisation;
	}

	private boolean isValidEmail(String email) {
		Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher matcher = pattern.matcher(email);
		boolean matchFound = matcher.matches();
		StringTokenizer tokenizer = new StringTokenizer(email, ".");
		String lastToken = null;
		while (tokenizer.hasMoreTokens()) {
			lastToken = tokenizer.nextToken();
		}
		if (matchFound && lastToken.length() >= 2
				&& email.length() - 1 != lastToken.length()) {
			return true;
		} else
			return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// quitpin lives in SharedData, so a quit requested on another screen also closes this one
		// when it resumes; the timeout check below still tests the flag because finish() does not
		// return early.
		if (SharedData.quitpin)
			finish();
		// The check runs only when currentClass holds "va", the tag this activity's onPause
		// writes.
		if (SharedData.currentClass != null
				&& SharedData.currentClass.equals("va")) {

			long currentTime = System.currentTimeMillis();
			// The grace setting is a string of minutes converted to milliseconds: with "5" and a
			// pause at time T, the PIN is needed again from T + 300000 ms.
			long timeoutTime = SharedData.currentSleepTime
					+ (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60 * 1000);
			if (currentTime >= timeoutTime && !SharedData.quitpin) {
				SharedData.hasPIN = false;
				// Client records with mId 2 keep their card data when the grace lapses; all others
				// have it cleared.
				if (SharedData.msCurrClientData.mId != 2)
					SharedData.ClearCard();
				// prompt for the PIN
				showDialog(7);
			} else {
				SharedData.hasPIN = true;
			}

		}

	}

	@Override
	protected void onPause() {
		// Both values must be written before the activity resumes, because onResume reads them to
		// decide whether to prompt.
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "va";
		super.onPause();
	}

	/**
	 * A correct PIN restores the retry budget to Settings.PIN_RETRY. Each wrong PIN spends one
	 * retry, and at zero the stored PIN is reset and quitpin is raised. UpdateConfigData runs on
	 * every path, so the retry count is kept in the config.
	 */
	protected void checkPIN(String ans) {
		Database mDB = Database.GetDatabase(this);

		if (SharedData.msPIN.equals(ans)) {
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		} else {
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0) {
				mDB.ResetPIN();
				Toast
						.makeText(
								this,
								"Too many incorrect attempts have been made. Exiting application.",
								Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			} else {
				// Save the PIN retry value
				mDB.UpdateConfigData();

				// Prompt the user to enter the PIN again
				showDialog(SharedData.msPINRetry + 8);
				Toast.makeText(this, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}

		}

		// Save the PIN retry value
		mDB.UpdateConfigData();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String title = "SECURITY";
		AlertDialog alertDialog = null;

		// Id 7 is the first prompt after a timeout and ids 8 to 12 are re-prompts after a wrong
		// PIN; they differ only in the title.
		switch (id) {
		case 7:
			title = "SECURITY";
			break;

		case 8:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 9:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 10:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 11:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 12:
			title = "INVALID PIN - TRY AGAIN";
			break;

		}

		if (id == 7 || id == 8 || id == 9 || id == 10
				|| id == 11 || id == 12) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_text_entry, null);
			final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText) textEntryView
					.findViewById(R.id.pin2);
			// The second PIN field and its label are hidden because only one entry is checked
			// here.
			pin2.setVisibility(View.GONE);
			TextView pin2txt = (TextView) textEntryView
					.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);
			// The dialog is not cancelable, so back cannot dismiss it and the user must press OK
			// or QUIT.
			alertDialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(title).setView(
					textEntryView).setCancelable(false).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							String ans = String.valueOf(pin.getText());
							// The field is cleared before checking so that a re-shown cached
							// dialog starts empty.
							pin.setText("");
							checkPIN(ans);
						}
					}).setNegativeButton("QUIT",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Toast.makeText(VoiceAuthorisation.this,
									"PIN entry has been cancelled",
									Toast.LENGTH_LONG).show();
							SharedData.quitpin = true;
							finish();
						}
					}).create();
		} else {
			// Any other id yields a null dialog and only saves the config.
			Database mDB = Database.GetDatabase(this);
			mDB.UpdateConfigData();

		}

		return alertDialog;
	}
}
