/*
 * Collects a sale amount and an optional tip in two EditText fields. Neither field takes
 * soft-keyboard input; digits come from hardware keys or an InputView, and each field has its own
 * AmountInputHelper. The focused field decides which helper gets OnInput and OnDel, and OnTab
 * moves focus between the two fields. OK returns the amount as the result Intent's action and the
 * tip as a "tip" extra, but only once the amount parses above zero. The activity shares the
 * SharedData PIN timeout with CustomFields: onPause stores the time and the tag "5", and onResume
 * asks for the PIN again after the grace period.
 */
package solralio.payware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

public class Completion extends BaseActivity implements InputView.KeyboardInputListener{		
	private AmountInputHelper mAmountInputHelper;
	private EditText mEtAmount;
	private EditText mEtTip;
	private AmountInputHelper mTipInputHelper;	
	private InputView mInputView;
	/**
	 * Holds the input field that has focus, or null when neither has it; OnInput, OnDel and OnTab
	 * do nothing while it is null.
	 */
	private EditText mActiveEditText;
	
	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			boolean isViewInput = (v == mEtAmount) || (v == mEtTip);
			
			if(isViewInput)
			{
				if(hasFocus)
					mActiveEditText = (EditText) v;
				else
					mActiveEditText = null;
			}			
		}
	};
	
	private OnKeyListener mOnKeyListener = new OnKeyListener() {
				
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only ACTION_DOWN is handled, so a press counts once; key-up events fall through and
			// return false.
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				{
					// Key codes 0 to 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives the
					// digit 7; returning true stops the EditText from also handling the key.
					OnInput(keyCode - KeyEvent.KEYCODE_0);
					return true;
				}
				else if(keyCode == KeyEvent.KEYCODE_DEL)
				{
					OnDel();
					return true;
				}
			}
			
			return false;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);	
        	
                       	
    	// The activity is passed as the listener, so on-screen keys reach the same OnInput, OnDel
    	// and OnTab as hardware keys.
    	mInputView = new InputView(this, this);
    		
    	mEtAmount = (EditText)findViewById(R.id.etAmount);
    	// TYPE_NULL keeps the soft keyboard off this field, so its text changes only through the
    	// key listener and the helper.
    	mEtAmount.setInputType(InputType.TYPE_NULL);
    	mEtAmount.setOnKeyListener(mOnKeyListener);    	
    	mEtAmount.setOnFocusChangeListener(mOnFocusChangeListener);
    	
    	mAmountInputHelper = new AmountInputHelper(mEtAmount);

    	mEtTip = (EditText)findViewById(R.id.etTip);
    	mEtTip.setInputType(InputType.TYPE_NULL);    	
    	mEtTip.setOnFocusChangeListener(mOnFocusChangeListener);
    	mEtTip.setOnKeyListener(mOnKeyListener);
    	// The tip starts at 0.00 with the cursor after its four characters; when the tip row is
    	// hidden below, OK still returns this value.
    	mEtTip.setText("0.00");    	
    	mEtTip.setSelection(4);
    	
    	mTipInputHelper = new AmountInputHelper(mEtTip);
    	
    	if(!SharedData.msAppSettings_SHOW_PROMPT_TIP)
    	{
    		LinearLayout llTip = (LinearLayout)findViewById(R.id.llTip);
    		llTip.setVisibility(View.GONE);
    	}
    	
    	Button btnCancel = (Button)findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});
    	
    	Button btnOk = (Button)findViewById(R.id.btnOk);
    	btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An amount of zero or less leaves the screen open with no result set.
				if (Double.parseDouble(mEtAmount.getText().toString()) > 0) {
					Intent intent = new Intent();
					// The caller reads the amount from the Intent's action string, not from an
					// extra.
					intent.setAction(mEtAmount.getText().toString());
					intent.putExtra("tip", mEtTip.getText().toString());
					setResult(Activity.RESULT_OK, intent);
					finish();					
				}						
			}
		});
    	
    }
    
	@Override
	public int getLayoutXML() {
		return R.layout.completion;
	}

	
	
	@Override
	public void OnDel() {	
		if(mActiveEditText == mEtAmount)
			mAmountInputHelper.Subtract();
		else if (mActiveEditText == mEtTip)
			mTipInputHelper.Subtract();
	}

	@Override
	public void OnInput(int value) {
		if(mActiveEditText == mEtAmount)
			mAmountInputHelper.Add(value);
		else if (mActiveEditText == mEtTip)
			mTipInputHelper.Add(value);
	}

	@Override
	public void OnTab() {
		if(mActiveEditText == mEtAmount)
			mEtTip.requestFocus();
		else if (mActiveEditText == mEtTip)
			mEtAmount.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(SharedData.quitpin){
			finish();
		}
		// The check runs only when this activity was the last to record a pause, tagged "5" in
		// onPause.
		if(
			   (SharedData.currentClass != null) &&
			   SharedData.currentClass.equals("5"))
		{
			long ct;
			long nt;
			ct = System.currentTimeMillis();
			// The grace setting is in minutes; with 5 the deadline is the last pause time plus
			// 300000 ms.
			nt = SharedData.currentSleepTime + ((Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60) * 1000);
			if (((ct >= nt)) && (SharedData.quitpin == false)) {
				SharedData.hasPIN = false;
				if(SharedData.msCurrClientData.mId != 2){
					SharedData.ClearCard();
				}
				// Dialog 7 is the first PIN prompt; it cannot be cancelled, so the user must enter
				// a PIN or quit.
				showDialog(7);
			}else{
				SharedData.hasPIN = true;
			}
		}
	}

	@Override
	protected void onPause() {
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "5";
		super.onPause();		
	}
	
	/**
	 * A correct PIN restores the retry count. A wrong one lowers it by one; at zero the stored PIN
	 * is reset, quitpin is set and the activity finishes. Otherwise dialog 8 plus the remaining
	 * count is shown, so 3 left gives dialog 11 with the retry title. Config data is updated after
	 * every attempt.
	 */
	protected void checkPIN(String ans){
		Database mDB = Database.GetDatabase(this);
		if (SharedData.msPIN.equals(ans)) {
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		} else {
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0) {
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.",
						Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			} else {
				mDB.UpdateConfigData();
				showDialog(8 + SharedData.msPINRetry);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT)
						.show();
			}
		}
		mDB.UpdateConfigData();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Database mDB;
		Dialog dialog = null;
		String title = "SECURITY";
		if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
			title = "INVALID PIN - TRY AGAIN";
		}
		// Ids 7 to 12 build the same single-PIN dialog, with the layout's second PIN field and its
		// label hidden. Any other id builds no dialog, updates config data and returns null.
		if (id == 7 || (id >= 8 && id <= 12)) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_text_entry, null);
			final EditText pin = (EditText) textEntryView
					.findViewById(R.id.pin);

			final EditText pin2 = (EditText) textEntryView
					.findViewById(R.id.pin2);
			pin2.setVisibility(View.GONE);

			final TextView pin2txt = (TextView) textEntryView
					.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);

			dialog = new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(title).setView(
					textEntryView).setCancelable(false).setPositiveButton(
					"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							String ans = String.valueOf(pin.getText());
							// showDialog reuses the dialog created for an id, so the field is
							// cleared before the check to appear empty next time.
							pin.setText("");
							/* Check if this PIN is valid */

							checkPIN(ans);

						}
					}).setNegativeButton("QUIT",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// quitpin is checked first in each shown onResume, so setting it also
							// closes the other screen when it next resumes.
							SharedData.quitpin = true;
							Toast.makeText(mContext,
									"PIN entry has been cancelled",
									Toast.LENGTH_LONG).show();
							SharedData.quitpin = true;
							finish();
						}
					}).create();
		} else {
			mDB = Database.GetDatabase(this);
			mDB.UpdateConfigData();
		}
		return dialog;
	}
}
