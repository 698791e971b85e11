/*
 * Gates entry to the app behind a PIN typed on an on-screen keypad. Digits arrive through the
 * InputView listener callbacks OnInput and OnDel, which edit the PIN field directly. The OK button
 * compares the field with SharedData.msPIN; on a match it opens activation when no device key is
 * stored, or the main screen otherwise. Wrong entries count down the shared SharedData.msPINRetry,
 * and the miss that brings it to zero resets the stored PIN and sends the user to PIN
 * registration.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

public class SecurityPinScreen extends BaseActivity implements InputView.KeyboardInputListener
{
	private EditText mEtPIN;
	private EditText mActiveEditText;
	private SharedPreferences settings;
	private InputView mInputView;
	private Database mDatabase;

	private final int SUBACTIVITY_MENU = 1;
	private final int SUBACTIVITY_TESTMODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDatabase = Database.GetDatabase(this);
		// InputView receives this activity twice; the activity implements
		// InputView.KeyboardInputListener, whose OnInput, OnDel and OnTab below edit the PIN
		// field.
		mInputView = new InputView(this,this);

		mEtPIN = (EditText)findViewById(R.id.etPIN);
		// TYPE_NULL keeps the system soft keyboard from opening for this field, so its text
		// changes only through the keypad callbacks.
		mEtPIN.setInputType(InputType.TYPE_NULL);
		mEtPIN.setOnFocusChangeListener(mOnFocusChangeListener);

		Button btnQuit = (Button)findViewById(R.id.btnQuit);
		btnQuit.setOnClickListener(new OnClickListener(){

			public void onClick(View v)
			{
				finish();
			}
		});

		Button btnOk = (Button)findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener(){


			public void onClick(View v)
			{
				// Compared as strings, so leading zeros count: a stored "0123" does not match a
				// typed "123".
				if(SharedData.msPIN.equals(mEtPIN.getText().toString()))
				{
					// An empty DEVICE_KEY routes to activation before the main screen can be
					// reached.
					if(SharedData.msCurrClientData.DEVICE_KEY.length()==0)
					{
						Intent intent = new Intent(SecurityPinScreen.this, ActivationScreen.class);
						startActivity(intent);
						finish();
					}
					else
					{
						Intent mainIntent = new Intent(mContext, MainScreen.class);
						// With FLAG_ACTIVITY_CLEAR_TOP, if MainScreen is already in the task, the
						// activities above it are closed and that instance is brought forward
						// instead of stacking another.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(mainIntent);
						finish();

					}
				}
				else
				{
					mEtPIN.setText("");
					// Each miss lowers the shared counter; a counter of 4, the Settings.PIN_RETRY
					// value that Signature.checkPIN restores, reaches zero on the fourth miss (4,
					// 3, 2, 1, 0).
					SharedData.msPINRetry--;

					if(SharedData.msPINRetry == 0)
					{
						// Only at zero is the stored PIN wiped; quitpin is also read by
						// Signature.onResume, which then finishes.
						mDatabase.ResetPIN();

						Intent mainIntent = new Intent(SecurityPinScreen.this, RegisterSecurityPinScreen.class);
						startActivity(mainIntent);

						Toast.makeText(mContext, "Too many incorrect attempts have been made", Toast.LENGTH_LONG).show();
						SharedData.quitpin = true;
						finish();
					}
					else
					{
						// Saves configuration after the decrement, as Signature.checkPIN also
						// does.
						mDatabase.UpdateConfigData();
						Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
					}

				}
			}
		});
	}

	@Override
	public int getLayoutXML()
	{
		return R.layout.security_pin;
	}

	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener()
	{


		public void onFocusChange(View v, boolean hasFocus)
		{
		   // Only focus changes on the PIN field are tracked; mActiveEditText holds that field
		   // while it is focused and null otherwise.
		   boolean isViewInput = (v==mEtPIN) ? true : false;

		   if(isViewInput)
		   {
			   if(hasFocus)
				   mActiveEditText =(EditText)v;
			   else
				   mActiveEditText = null;
		   }
		}
	};

	public void OnDel()
	{
		if(mEtPIN != null)
		{
			String  tmp = mEtPIN.getText().toString();
			// Deleting from an empty field does nothing; otherwise the last character is dropped,
			// so "123" becomes "12".
			if (tmp.length() > 0)
				mEtPIN.setText(tmp.substring(0,tmp.length()-1));
		}
	}

	public void OnInput(int value)
	{
		// The int is appended by string concatenation, so a value of 7 turns "12" into "127".
		if(mEtPIN != null)
			mEtPIN.setText(mEtPIN.getText().toString()+value);
	}
	//This will be needed for the InputView but this screen does not support tab anyhow so simply use a stub
	public void OnTab()
	{

	}
	/**
	 * Builds a dialog from the activation layout with three routes: re-registration through
	 * MerchantSettings, MainScreen launched with the TEST_MODE extra set to true, and Menu opened
	 * for a result under SUBACTIVITY_MENU.
	 */
	private void showdialog()
	{

		LayoutInflater myInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = myInflater.inflate(R.layout.activation,null);
		Button btn_Reregister = (Button)layout.findViewById(R.id.btnReregister);
		btn_Reregister.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				 Intent intent = new Intent(SecurityPinScreen.this, MerchantSettings.class);
				 startActivity(intent);
				 finish();
			}
		});

		Button testmode = (Button)layout.findViewById(R.id.btnTestMode);
		testmode.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

					Intent mainIntent = new Intent(SecurityPinScreen.this, MainScreen.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("TEST_MODE", true);
					mainIntent.putExtras(bundle);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					finish();

			}
		});
		Button learnMore =(Button)layout.findViewById(R.id.btnLearnMore);
		learnMore.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				 Intent intent = new Intent(SecurityPinScreen.this, Menu.class);
				 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 startActivityForResult(intent,SUBACTIVITY_MENU);

			}
		});


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		AlertDialog alertDialog=builder.create();

		alertDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// No request code is handled here; every result goes only to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
