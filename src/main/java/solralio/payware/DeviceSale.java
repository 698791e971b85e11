/*
 * Edits the device's sale settings: the debit and cashback fee amounts and five on/off prompt
 * options, with the current charge amount shown alongside. It also runs an idle-PIN check and
 * offers a change-PIN dialog. Toggle changes go into SharedData and are saved at once, while the
 * fee fields are read back and saved only in onPause. Digit and delete input, whether from the
 * keypad callbacks or from hardware keys, goes to whichever fee field mActiveEditText marks as
 * focused. onPause stores the pause time with tag "4", so onResume can ask for the PIN after the
 * grace period; onCreateDialog builds the prompts and checkPIN judges the answer.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solralio.payware.data.SharedData;
import solralio.payware.view.InputView;

public class DeviceSale extends BaseActivity implements InputView.KeyboardInputListener
{
	
	private final String TAG = "DeviceSale";
	private EditText etDebitFeeAmount;
	private EditText etCashbackFeeAmount;
	private TextView etChargeAmount;
	private Database mDatabase;
	private AmountInputHelper mDebitInputHelper;
	private AmountInputHelper mCashbackInputHelper;
	/**
	 * The fee field that currently has focus, or null. Only mOnFocusChangeListener sets it, and
	 * OnInput, OnDel and OnTab read it to decide which field a key belongs to.
	 */
	private EditText mActiveEditText;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDatabase = Database.GetDatabase(this);
		
		// String.valueOf on the stored fee gives one decimal digit for whole or tenths values: 1.5
		// gives "1.5" and 2.0 gives "2.0". The check below pads these to "1.50" and "2.00".
		String feeText = String.valueOf(SharedData.msDeviceSettings_DebitFee);
		
	    // A zero fee starts from an empty string instead of "0.0".
	    if (SharedData.msDeviceSettings_DebitFee == 0) {
	    	feeText = "";
		}
	        
	    if (feeText.endsWith(".0") || feeText.endsWith(".1") || feeText.endsWith(".2") || feeText.endsWith(".3") || feeText.endsWith(".4") || feeText.endsWith(".5") || feeText.endsWith(".6") || feeText.endsWith(".7") || feeText.endsWith(".8") || feeText.endsWith(".9"))
		{
			feeText += "0";
		}
		if (feeText.endsWith(".")) {
			feeText += ".00";
		}

    	// Register back button handler.
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
                // Close this screen.
                finish();
            }
        });
        
        etDebitFeeAmount = (EditText) findViewById(R.id.etDebitFeeAmount);
		    
		etDebitFeeAmount.setText(padCurrency(feeText));
		etDebitFeeAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		// The cashback fee goes through the same formatting as the debit fee.
		feeText = String.valueOf(SharedData.msDeviceSettings_CashbackFee);
		
	    if (SharedData.msDeviceSettings_CashbackFee == 0) {
	    	feeText = "";
		}
	        
	    if (feeText.endsWith(".0") || feeText.endsWith(".1") || feeText.endsWith(".2") || feeText.endsWith(".3") || feeText.endsWith(".4") || feeText.endsWith(".5") || feeText.endsWith(".6") || feeText.endsWith(".7") || feeText.endsWith(".8") || feeText.endsWith(".9"))
		{
			feeText += "0";
		}
		if (feeText.endsWith(".")) {
			feeText += ".00";
		}
		    
		etCashbackFeeAmount = (EditText) findViewById(R.id.etCashbackFeeAmount);
		    
		etCashbackFeeAmount.setText(padCurrency(feeText));
		etCashbackFeeAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		etChargeAmount = (TextView) findViewById(R.id.etChargeAmount);  
		
		// convertToCurrency puts a point before the last two digits of AMOUNT, so 1234 shows as
		// 12.34 in this read-only view.
		etChargeAmount.setText(convertToCurrency(String.valueOf(SharedData.msCurrClientData.AMOUNT)));

		ToggleButton tgPromptDebit = (ToggleButton) findViewById(R.id.tgPromptDebit);
		tgPromptDebit.setChecked(SharedData.msDeviceSettings_ChargeDebit);
		tgPromptDebit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				SharedData.msDeviceSettings_ChargeDebit = isChecked;
				
				// Saved on every change, unlike the fee fields, which wait for onPause; the other
				// toggles below follow the same pattern.
				mDatabase.UpdateConfigData();
			}
		});
		
		ToggleButton tgPromptTip = (ToggleButton) findViewById(R.id.tgPromptTip);
		tgPromptTip.setChecked(SharedData.msDeviceSettings_PromptTip);
		tgPromptTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				SharedData.msDeviceSettings_PromptTip = isChecked;
				
				mDatabase.UpdateConfigData();
			}
		});
		
		ToggleButton tgPromptCashback = (ToggleButton) findViewById(R.id.tgPromptCashback);
		tgPromptCashback.setChecked(SharedData.msDeviceSettings_PromptCashback);
		tgPromptCashback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				SharedData.msDeviceSettings_PromptCashback = isChecked;
				
				mDatabase.UpdateConfigData();
			}
		});
		
		ToggleButton tgPromptDebitFee = (ToggleButton) findViewById(R.id.tgPromptDebitFee);
		tgPromptDebitFee.setChecked(SharedData.msDeviceSettings_IncludeDebit);
		tgPromptDebitFee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				SharedData.msDeviceSettings_IncludeDebit = isChecked;
				
				mDatabase.UpdateConfigData();
			}
		});
		
		ToggleButton tgPromptCashbackFee = (ToggleButton) findViewById(R.id.tgPromptCashbackFee);
		tgPromptCashbackFee.setChecked(SharedData.msDeviceSettings_IncludeCashback);
		tgPromptCashbackFee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				SharedData.msDeviceSettings_IncludeCashback = isChecked;
				
				mDatabase.UpdateConfigData();
			}
		});
    	    
	}
	
	/**
	 * Overloads Activity.showDialog(int): a string argument shows a one-off message box with OK,
	 * while an int argument opens a managed dialog from onCreateDialog. Any exception while
	 * building or showing the box is printed and not passed on.
	 */
	private void showDialog(String message)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("PAYware");
			builder.setMessage(message);
			
			builder.setCancelable(false)
			.setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Exception ex)	{
			ex.printStackTrace();
		}
	}

	
	protected void onResume() {
		super.onResume();
		
		if (SharedData.quitpin)
			finish();
			
	    // If sent from other activity, check if security is required.
	    if (SharedData.currentClass == null) {
	    	return;
	    }
	    // "4" is the tag this screen sets in onPause, so the check runs only when this screen was
	    // the last one paused.
	    if (SharedData.currentClass.equals("4"))
	    {
	    	// With a 10-minute grace the deadline is pause time + 600000 ms; resuming at or after
	    	// that asks for the PIN again.
	    	long currentTime = System.currentTimeMillis();
	    	
	    	// Determine when the security grace period ends.
	        long securityPeriod = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60 * 1000);

	        // Check if security has elapsed.
	        if (currentTime >= securityPeriod && !SharedData.quitpin)
	        {
	        	SharedData.hasPIN = false;
				if (SharedData.msCurrClientData.mId != 2)
					SharedData.ClearCard();
	        	// The int argument selects Activity.showDialog, so this opens managed dialog 7
	        	// rather than the message-box overload.
	        	showDialog(7);
	        }
	        else
	        {
	        	SharedData.hasPIN = true;
	        }
	    }
	}
	
	/**
	 * A leading "0" is put before the field text, so a lone decimal point reads as 0. An empty
	 * field stores a fee of 0.
	 */
	protected void onPause() {
		super.onPause();
		
		// Stored for the grace-period check in onResume.
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "4";
		
		if (etDebitFeeAmount.getText().toString().length() > 0)
		{
			// For example, "1.25" parses as "01.25", which is 1.25, and ".5" parses as "0.5".
			SharedData.msDeviceSettings_DebitFee = Float.parseFloat("0" + etDebitFeeAmount.getText().toString());
		}
		else
		{
			SharedData.msDeviceSettings_DebitFee = 0;
		}
		
		if (etCashbackFeeAmount.getText().toString().length() > 0)
		{
			SharedData.msDeviceSettings_CashbackFee = Float.parseFloat("0" + etCashbackFeeAmount.getText().toString());
		}
		else
		{
			SharedData.msDeviceSettings_CashbackFee = 0;
		}
		
		// Both fees are assigned first, so this single write saves them along with the rest of the
		// config.
		mDatabase.UpdateConfigData();
	}
	
	public int getLayoutXML()
	{
		return R.layout.device_sale;
	}

    /**
     * Treats the digits as cents by putting a point before the last two: "" gives "0.00", "5"
     * gives "0.05", "42" gives "0.42" and "1234" gives "12.34".
     */
    private String convertToCurrency(String s) {    	    
            if (s.length() == 0) return "0.00";
            if (s.length() == 1) return "0.0" + s;    	    
            if (s.length() == 2) return "0." + s;             
            return s.substring(0, s.length() - 2) + "." + s.substring(s.length() - 2, s.length());    	
    }
    
    @Override
    public void OnDel()
    {
    	if (mActiveEditText == etDebitFeeAmount)
    	{
    		mDebitInputHelper.Subtract();
    	}
    	else if (mActiveEditText == etCashbackFeeAmount)
    	{
    		mCashbackInputHelper.Subtract();
    	}
    }

	@Override
	public void OnInput(int value) 
	{	
		if (mActiveEditText == etDebitFeeAmount)
    	{
    		mDebitInputHelper.Add(value);
    	}
    	else if (mActiveEditText == etCashbackFeeAmount)
    	{
    		mCashbackInputHelper.Add(value);
    	}
	}
	
	@Override
	public void OnTab()
	{
		if (mActiveEditText == etDebitFeeAmount)
    	{
    		etCashbackFeeAmount.requestFocus();    		
    	}
    	else if (mActiveEditText == etCashbackFeeAmount)
    	{
    		etDebitFeeAmount.requestFocus();    		
    	}
	}
	
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Focus changes on any other view leave mActiveEditText as it is.
			boolean isViewInput = v == etDebitFeeAmount || v == etCashbackFeeAmount;
			
			if (isViewInput) {
				if (hasFocus) {
					mActiveEditText = (EditText) v;
				} else {
					// Losing focus clears it, so digits typed while no fee field has focus reach
					// no helper.
					mActiveEditText = null;
				}
			}
			
		}
		
	};
	
	// Forwards hardware digit and delete keys to the active amount field.
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
		
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			// Only key-down is acted on, so each press counts once and not again on release.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
					// Android's digit key codes are consecutive, so subtracting KEYCODE_0 gives
					// the digit: KEYCODE_7 gives 7.
					OnInput(keyCode - KeyEvent.KEYCODE_0);
					// Returning true consumes the key, so the view does not also handle it in the
					// default way.
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					OnDel();
					return true;
				}
			}
			// Other keys and all key-up events go on to default handling.
			return false;
		}
		
	};
	
	private String padCurrency(String s) {	
		String[] parts = s.split(".");
		String padded = s;		
		if (parts.length == 1) {
			padded = s + ".00";
		} else if (parts.length == 2) {
			if (parts[1].length() == 1)
				padded = s + "0";
		}
		return padded;
    }
	
    /**
     * Judges the PIN typed into a prompt dialog. A match refills msPINRetry from
     * Settings.PIN_RETRY and sets hasPIN. A miss uses one try and, while tries remain, reopens the
     * prompt as dialog tries-left + 8: 4 left after the miss gives dialog 12, titled as a retry.
     * At 0 the stored PIN is reset, quitpin is set and the screen finishes.
     */
    protected void checkPIN(String ans)
	{
		Database mDB = Database.GetDatabase(this);    		

		if (SharedData.msPIN.equals(ans))				
		{
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		}
		else
		{
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0)
			{
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			}
			else
			{
				mDB.UpdateConfigData();
				// The int argument makes this Activity.showDialog, not the message-box overload.
				showDialog(SharedData.msPINRetry + 8);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}	    		
		
		mDB.UpdateConfigData();
	}
	
    /**
     * Builds the managed dialogs: id 6 is the change-PIN form, 7 the first PIN prompt and 8 to 12
     * the retry prompts. Any other id saves the config and returns no dialog. Activity keeps each
     * created dialog and shows it again on later calls with the same id.
     */
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
    	String title = "SECURITY";
    		    	
    	if (id == 6)
    	{    		    		
        	LayoutInflater factory = LayoutInflater.from(this);
        	final View textEntryView = factory.inflate(R.layout.change_pin, null);
        	final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
        	final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
        	final EditText pin0 = (EditText) textEntryView.findViewById(R.id.pin0);
        	    
        	dialog = new AlertDialog.Builder(this)
        	    .setIcon(R.drawable.alert_dialog_icon)
        	    .setTitle("Change PIN")
        	    .setView(textEntryView)
        	    .setCancelable(false)
        	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int whichButton) {
        	        	String ans = String.valueOf(pin.getText());
        	        	String ans2 = String.valueOf(pin2.getText());
        	        	String ans0 = String.valueOf(pin0.getText());
        	        	// Cleared at once because Activity reuses this dialog, so the next opening
        	        	// starts with empty fields.
        	        	pin.setText(""); pin2.setText(""); pin0.setText("");
        	        	
        	        	// The checks run in order: the current PIN must match, then the two new
        	        	// entries must agree, then the new PIN must be at least 4 characters. Only
        	        	// the first failure is reported. For example, a correct old PIN with new
        	        	// entries "123" and "123" fails on length.
        	        	if (!ans0.equals(SharedData.msPIN))
        	        	{
        	        		showDialog("Original PIN invalid. Try again.");
        	        	}        	        	
        	        	else if (!ans.equals(ans2))
        	        	{
        	        		showDialog("New PIN mismatch. Try again.");
        	        	}
        	        	else if (ans.length() < 4)
        	        	{
        	        		showDialog("PIN must be at least 4 characters. Try again.");
        	        	}
        	        	else
        	        	{
        	        		// This replaces the PIN that checkPIN compares against.
        	        		SharedData.msPIN = ans;
        	        		showDialog("Success.  New PIN created.");
        	        	}
        	        }
        	    })
        	    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int whichButton) {
        	        	showDialog("New PIN cancelled.");        	        	
        	        }
        	    })
        	    .create();    		
        	
    	}    	
    	else
    	{
	    	      	    
	    	if (id == 8 ||
	    		id == 9 ||
	    		id == 10 ||
	    		id == 11 ||
	    		id == 12)
	    		title = "INVALID PIN - TRY AGAIN";
	    	
	    	if (id == 7 || id == 8 ||
	    		id == 9 || id == 10 ||
	    		id == 11 || id == 12)
	    	{
	        	LayoutInflater factory = LayoutInflater.from(this);
	        	final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
	        	final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
	        	final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
	        	// The second field and its label are hidden because a plain PIN check needs only
	        	// one entry.
	        	pin2.setVisibility(View.GONE);
	        	TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
	        	pin2txt.setVisibility(View.GONE);
	        	    
	        	dialog = new AlertDialog.Builder(this)
	        	    .setIcon(R.drawable.alert_dialog_icon)
	        	    .setTitle(title)
	        	    .setView(textEntryView)
	        	    .setCancelable(false)
	        	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface dialog, int whichButton) {
	        	        	String ans = String.valueOf(pin.getText());
	        	        	// Cleared because the same dialog object comes back for the next
	        	        	// prompt with this id.
	        	        	pin.setText("");
	        	        	checkPIN(ans);
	        	        }
	        	    })
	        	    .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface dialog, int whichButton) {
	        	        	// quitpin makes this and every other screen that checks it in onResume
	        	        	// finish, one after another.
	        	        	SharedData.quitpin = true;
	        	        	Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
	        	        	SharedData.quitpin = true;
	        	        	finish();
	        	        }
	        	    })
	        	    .create();
	        	
	    	}
	    	else
	    	{
	    		Database mDB = Database.GetDatabase(this);    		
	    		mDB.UpdateConfigData();
	    	}
    	}
    		
    	
    	return dialog;
	}

}
