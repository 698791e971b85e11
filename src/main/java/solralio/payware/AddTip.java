/*
 * Tip entry screen: an on-screen keypad feeds digits through the KeyboardInputListener callbacks
 * into AmountInputHelper, which keeps the amount in etAmount. OK returns the amount text to the
 * caller together with the incoming extras, and Cancel returns RESULT_CANCELED. The same PIN lock
 * as the other screens runs in onPause and onResume under marker "3", with checkPIN and
 * onCreateDialog handling the retry dialogs.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

/******************************************************************
 * 
 * 
 * The add tip screen is used to enter a tip amount, which is
 * returned to the calling screen.
 * 
 *
 */
public class AddTip extends BaseActivity implements InputView.KeyboardInputListener{
	private InputView mInputView;
	private EditText mEtAmount;
	private AmountInputHelper mAmountInputHelper;

	/* On create function to instantiate the screen. Information
	 * is provided through a bundle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputView = new InputView(this, this);
		mEtAmount = (EditText) findViewById(R.id.etAmount);
		// TYPE_NULL keeps the soft keyboard away, so the amount changes only through OnInput and
		// OnDel.
		mEtAmount.setInputType(InputType.TYPE_NULL);
		mAmountInputHelper = new AmountInputHelper(mEtAmount);

		Intent intent = getIntent();
		// Captured by the OK listener and handed back unchanged with the result.
		Bundle bundle = intent.getExtras();

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The amount travels as the intent's action string, not as an extra, so the caller
				// must read it with getAction.
				intent.setAction(mEtAmount.getText().toString());
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public int getLayoutXML() {
		// Layout holding etAmount and the OK and Cancel buttons looked up in onCreate.
		return R.layout.add_tip;
	}

	@Override
	public void OnDel() {
		try {
			mAmountInputHelper.Subtract();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}		
	}

	@Override
	public void OnInput(int number) {
		try {
			mAmountInputHelper.Add(number);
		} catch (NumberFormatException nfe) {
			// When Add rejects a digit with NumberFormatException, the user sees a short "Too
			// Large Amount" toast.
			nfe.printStackTrace();
			Toast.makeText(this, "Too Large Amount", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnTab() {

	}

	@Override
	protected void onResume() {
		super.onResume();


		if (SharedData.quitpin)
			finish();
		if (SharedData.currentClass != null) {
			// "3" marks this screen as the one paused last, so only it checks the lock on return.
			if (SharedData.currentClass.equals("3")) {
				long ct = System.currentTimeMillis();
				// Same grace computation as ActivationScreen: the grace minutes times 60,000 ms,
				// added to the pause time.
				long nt = SharedData.currentSleepTime + Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60 * 1000;

				if (ct >= nt && !SharedData.quitpin) {
					SharedData.hasPIN = false;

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
		
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "3";
		super.onPause();
	}

	/* Following methods:
	 * Check the PIN, create dialogues on the screen to input PIN code and display any messages.
	 */
	protected void checkPIN(String ans)
	{
		// Fetched on each check rather than held in a field.
		Database mDB = Database.GetDatabase(this);

		if(SharedData.msPIN.equals(ans))
		{
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		}else{
			SharedData.msPINRetry--;
			if(SharedData.msPINRetry == 0){
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			}
			else
			{
				mDB.UpdateConfigData();
				// With 2 retries left after this miss, dialog 10 is shown; each distinct id gets
				// its own freshly built dialog.
				showDialog(7+SharedData.msPINRetry+1);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		mDB.UpdateConfigData();
	}

	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		String title = "";
		title = "SECURITY";
		if(id == 7+1 || id == 7+2 || id == 7+3 || id == 7+4 || id == 7+5)
			title = "INVALID PIN - TRY AGAIN";

		if(id == 7 || id == 7+1 || id == 7+2 || id == 7+3 || id == 7+4 || id == 7+5) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			final EditText pin = (EditText)textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
			pin2.setVisibility(View.GONE);
			TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);

			alertDialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(title)
			.setView(textEntryView)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					String ans = String.valueOf(pin.getText());
					// Cleared so the cached dialog starts empty if it is shown again.
					pin.setText("");
					checkPIN(ans);

				}
			})
			.setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SharedData.quitpin = true;
					Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
					SharedData.quitpin = true;
					// quitpin also makes other screens that check it finish when they resume.
					finish();
				}
			})
			.create();
		}
		else
		{
			Database mDB = Database.GetDatabase(this);
			// Ids outside 7 to 12 give no dialog.
			mDB.UpdateConfigData();
		}

		return alertDialog;
	}

}
