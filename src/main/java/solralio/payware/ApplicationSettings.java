/*
 * Shows and edits the app's settings: onCreate copies values from SharedData into the tip, tax and
 * PIN-grace fields and the toggles, and each toggle writes its SharedData flag and persists it at
 * once through Database.UpdateConfigData. onPause parses the three text fields back into
 * SharedData before persisting. PIN checks run through Activity-managed dialogs built in
 * onCreateDialog, with id 6 for changing the PIN and ids 7 to 12 for entering it, while checkPIN
 * counts down SharedData.msPINRetry. onPause stamps the time and writes "4" into
 * SharedData.currentClass, and onResume reads both to decide whether the grace period has run out
 * and the PIN must be asked for again.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

/**
 * The activity is itself the TextWatcher registered on both the tip and the tax field, so
 * afterTextChanged runs for edits to either field and checks both.
 */
public class ApplicationSettings extends BaseActivity  implements InputView.KeyboardInputListener, android.text.TextWatcher
{
	private final String TAG = ApplicationSettings.class.getSimpleName();

	private Database mDatabase;
	private AmountInputHelper mTipInputHelper;
	private AmountInputHelper mTaxInputHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Must run first: BaseActivity.onCreate sets the layout named by getLayoutXML, and every
		// findViewById below depends on it.
		super.onCreate(savedInstanceState);

		mDatabase = Database.GetDatabase(this);
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// String.valueOf(0f) would show "0.0", so a zero tip is shown as an empty field instead;
		// onPause turns an empty field back into 0, so the value round-trips.
		String percentText=String.valueOf(SharedData.msAppSettings_TIP);
		if (SharedData.msAppSettings_TIP==0f)
			percentText="";

		etTipPercent = (EditText)findViewById(R.id.etTipPercent);
		etTipPercent.setText(percentText);
		Editable etext = etTipPercent.getText();

		int position = etext.length(); 

		// Puts the cursor after the loaded text so typing appends to it.
		etTipPercent.setSelection(position);

		// Digits plus a decimal point, with no sign flag, so a negative percentage cannot be
		// typed.
		etTipPercent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etTipPercent.addTextChangedListener(this);

		percentText=String.valueOf(SharedData.msAppSettings_TAX);
		if (SharedData.msAppSettings_TAX==0f)
			percentText="";
		
		etTaxPercent = (EditText)findViewById(R.id.etTaxPercent);
		etTaxPercent.setText(percentText);
		position = etTaxPercent.getText().length();
		etTaxPercent.setSelection(position);

		etTaxPercent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etTaxPercent.addTextChangedListener(this);
		
		etPINGracePeriod = (EditText)findViewById(R.id.etPINGracePeriod);
		etPINGracePeriod.setText(String.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE));
		position = etPINGracePeriod.getText().length();
		etPINGracePeriod.setSelection(position);

		// Digits only, since onPause parses this field with Integer.parseInt.
		etPINGracePeriod.setInputType(InputType.TYPE_CLASS_NUMBER);

		ToggleButton tgReverseKeybard = (ToggleButton)findViewById(R.id.tgReverseKeybard);
		// setChecked runs before the listener is attached, so loading the stored state does not
		// trigger a write back to the database.
		tgReverseKeybard.setChecked(SharedData.msAppSettings_REVERSE_KEYBOARD);
		tgReverseKeybard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedData.msAppSettings_REVERSE_KEYBOARD = isChecked;
				mDatabase.UpdateConfigData();
			}
		});
		
		ToggleButton tgShowInfoScreen = (ToggleButton)findViewById(R.id.tgShowInfoScreen);
		tgShowInfoScreen.setChecked(SharedData.msAppSettings_SHOW_INFO_SCREEN);
		tgShowInfoScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedData.msAppSettings_SHOW_INFO_SCREEN = isChecked;
				mDatabase.UpdateConfigData();
			}
		});
		
		// For client id 2 the info-screen toggle is forced off and locked; its listener is already
		// attached, so if the toggle was on, switching it off also sets SHOW_INFO_SCREEN to false
		// and persists it.
		if (SharedData.msCurrClientData.mId == 2)
		{
			tgShowInfoScreen.setChecked(false);
			tgShowInfoScreen.setEnabled(false);
		}

		TextView tipT = (TextView)findViewById(R.id.tipText);
		
		ToggleButton tgPromptTip = (ToggleButton)findViewById(R.id.tgPromptTip);
		tgPromptTip.setChecked(SharedData.msAppSettings_SHOW_PROMPT_TIP);
		tgPromptTip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedData.msAppSettings_SHOW_PROMPT_TIP = isChecked;
				mDatabase.UpdateConfigData();
			}
		});
		// add_tip is read only after SharedData.setFlags() has run; when it is false, the tip
		// prompt flag is set off directly in SharedData and the toggle and its label are removed
		// from the layout.
		SharedData.setFlags();
		if (!SharedData.add_tip) {
			SharedData.msAppSettings_SHOW_PROMPT_TIP = false;
			tipT.setVisibility(View.GONE);
			tgPromptTip.setVisibility(View.GONE);
		}
		ToggleButton tgShowEmail = (ToggleButton)findViewById(R.id.tgShowEmail);
		tgShowEmail.setChecked(SharedData.msAppSettings_SHOW_PROMPT_EMAIL);
		tgShowEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedData.msAppSettings_SHOW_PROMPT_EMAIL = isChecked;
				mDatabase.UpdateConfigData();
			}
		});
		ToggleButton tgIDTech = (ToggleButton)findViewById(R.id.tgUseIDTech);
		tgIDTech.setChecked(SharedData.msAppSettings_USEIDTECH);
		tgIDTech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedData.msAppSettings_USEIDTECH = isChecked;
				mDatabase.UpdateConfigData();
			}
		});
		Button btnChangePIN = (Button)findViewById(R.id.btnChangePIN);
		btnChangePIN.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{ 
				// Opens the managed change-PIN dialog that onCreateDialog builds for id 6.
				showDialog(6);
			}
		});
		
		Button btnClearLog = (Button)findViewById(R.id.btnClearLog);
		btnClearLog.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{ 
				// Asks for confirmation first: only OK clears the log, and Cancel has no listener,
				// so it just closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationSettings.this);
				builder.setTitle("PAYware Mobile");
				builder.setMessage("Do you want to clear the transactions log on Live Mode, Demo Mode, and Test Drive Mode?");
				builder.setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   mDatabase.ClearAllTransactionLog();
						   Toast.makeText(ApplicationSettings.this, "Log has been cleared", Toast.LENGTH_LONG).show();
					   }
				   })
				   .setNegativeButton("Cancel", null);
				builder.show();
			}
		});
	}
	
	/**
	 * Overloads Activity.showDialog(int) with a one-off message box that is built fresh on each
	 * call, outside the managed-dialog cache; any exception while building or showing it is
	 * printed and swallowed.
	 */
	private void showDialog(String message)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("PAYware");
	    	builder.setMessage(message);
	    	builder.setCancelable(false)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
	                  dialog.dismiss();
	               }
	           });
	    	AlertDialog alert = builder.create();
	    	alert.show();
		} catch (Exception ex) {ex.printStackTrace();}
	}
	
	protected void onResume() {
		
		super.onResume();
		// quitpin is set when PIN entry is abandoned or retries run out (see checkPIN and the QUIT
		// button), so coming back here closes the screen.
		if (SharedData.quitpin)
		{
			finish();
			
		}
		// Ask for the PIN again once the grace period (in minutes) since leaving this screen has passed
		if (SharedData.currentClass != null && SharedData.currentClass.equals ("4")) {
			long ct = System.currentTimeMillis();
			// Example: with a grace of 5 minutes, nt is the pause time plus 300000 ms, so
			// returning after 6 minutes prompts and returning after 4 does not; a grace of 0
			// prompts on every return.
			long nt = SharedData.currentSleepTime + (Long.valueOf (SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60000);
			
			// Prompting sets hasPIN false and opens dialog 7, the plain PIN-entry dialog;
			// SharedData.ClearCard is skipped for client id 2.
			if (ct >= nt && !SharedData.quitpin) {
				SharedData.hasPIN = false;
				if (SharedData.msCurrClientData.mId != 2)
					SharedData.ClearCard ();
	        	showDialog (7);
	        }
			else
				SharedData.hasPIN = true;
		}
	}
	
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// The pause time and the "4" marker are what onResume compares against the grace period.
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass="4";
		// An empty field saves as 0, because Float.parseFloat throws on an empty string.
		if (etTipPercent.getText().toString().length()>0)
			SharedData.msAppSettings_TIP = Float.parseFloat(etTipPercent.getText().toString());
		else
			SharedData.msAppSettings_TIP = 0;
		if (etTaxPercent.getText().toString().length()>0)
			SharedData.msAppSettings_TAX = Float.parseFloat(etTaxPercent.getText().toString());
		else 
			SharedData.msAppSettings_TAX = 0;
		// An empty grace field is filled with "0" first, so Integer.parseInt never sees an empty
		// string and the text is at least one character long, which setSelection(1) needs.
		if (etPINGracePeriod.getText().toString().length()==0)
				etPINGracePeriod.setText("0");
		etPINGracePeriod.setSelection(1);
		SharedData.msAppSettings_PIN_ENTRY_GRACE = Integer.parseInt(etPINGracePeriod.getText().toString());
		mDatabase.UpdateConfigData();
	}
	
	@Override
	public int getLayoutXML()
	{
		return(R.layout.application_settings);
	}
	
	private EditText etTipPercent;
	private EditText etTaxPercent;
	private EditText etPINGracePeriod;
	/**
	 * The tip or tax field that currently has focus, or null; OnInput, OnDel and OnTab act only on
	 * this field.
	 */
	private EditText mActiveEditText;
	
	/**
	 * Tracks focus only for the tip and tax fields, so keypad input never reaches the PIN-grace
	 * field; losing focus resets the active field to null.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			boolean isViewInput;
			isViewInput = (v == etTipPercent) || (v == etTaxPercent);
			
			if(isViewInput)
			{
				if(hasFocus)
				{
					mActiveEditText = (EditText)v;
				}
				else
				{
					mActiveEditText = null;
				}
			}
		}
	};
	
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) 
		{
			// Handles only key-down, so each press counts once; key-up and other actions fall
			// through and return false.
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				// Numbers
				if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
				{
					// Digit keycodes are consecutive, so the offset from KEYCODE_0 is the digit;
					// for example, KEYCODE_7 gives 7.
					OnInput(keyCode - KeyEvent.KEYCODE_0);
					// Returning true consumes the key, so the EditText does not also insert the
					// character itself.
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
	public void OnDel()
	{
		// Deletion goes to the AmountInputHelper that belongs to the focused field; with neither
		// tip nor tax focused, nothing happens.
		if(mActiveEditText == etTipPercent)
		{
			mTipInputHelper.Subtract();
		}
		else if(mActiveEditText == etTaxPercent)
		{
			mTaxInputHelper.Subtract();
		}
	}

	@Override
	public void OnInput(int value)
	{
		// Uses the same routing as OnDel: the digit goes to the focused field's helper and is
		// dropped when neither tip nor tax has focus.
		if(mActiveEditText == etTipPercent)
		{
			mTipInputHelper.Add(value);
		}
		else if(mActiveEditText == etTaxPercent)
		{
			mTaxInputHelper.Add(value);
		}
	}
	
	@Override
	public void OnTab()
	{
		// Tab swaps focus between tip and tax; the focus listener then updates mActiveEditText.
		if(mActiveEditText == etTipPercent)
		{
			etTaxPercent.requestFocus();
		}
		else if(mActiveEditText == etTaxPercent)
		{
			etTipPercent.requestFocus();
		}
	}

	
	
	/**
	 * A match refills the retry budget from Settings.PIN_RETRY and sets hasPIN; a miss spends one
	 * retry, and spending the last one resets the PIN, sets quitpin and closes the screen.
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
	    		// Example: with msPINRetry at 3, a wrong PIN leaves 2 and opens dialog id 10,
	    		// titled for an invalid PIN; the dialog id is always the retries left plus 8.
	    		SharedData.msPINRetry--;
	    		if (SharedData.msPINRetry==0)
	    		{
	    			mDB.ResetPIN();
	    			Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
	    			SharedData.quitpin = true;
	    			finish();
	    		}
	    		else
	    		{
	    			mDB.UpdateConfigData();
	    			showDialog(SharedData.msPINRetry+8);
	    			Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
	    		}
	    	}
	   	    mDB.UpdateConfigData();
    }

	/**
	 * Activity calls this the first time an id is passed to showDialog(int) and keeps the returned
	 * dialog for later calls with the same id.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog=null;
		String title="SECURITY";
		
		 if (id==6)
		 {
			    // Id 6 changes the PIN: pin0 takes the current PIN, and pin and pin2 take the new
			    // one twice.
			    LayoutInflater factory = LayoutInflater.from(this);
		        final View textEntryView = factory.inflate(R.layout.change_pin, null);
		    
		        final EditText pin = (EditText)textEntryView.findViewById(R.id.pin);
		        final EditText pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
		        final EditText pin0 = (EditText)textEntryView.findViewById(R.id.pin0);
		     
		        return(alertDialog= new AlertDialog.Builder(this)
		        .setIcon(R.drawable.alert_dialog_icon)
		        .setTitle("Change PIN")
		        .setView(textEntryView)
		        .setCancelable(false)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		        {
		        	
		        	public void onClick(DialogInterface dialog, int whichButton) 
		        	{
		        		String ans = String.valueOf(pin.getText());
		        		String ans2 = String.valueOf(pin2.getText());
		        		String ans0 = String.valueOf(pin0.getText());
		        		// Fields are emptied right after reading because this same dialog instance
		        		// reappears the next time id 6 is shown.
		        		pin.setText("");
		        		pin2.setText("");
		        		pin0.setText("");
		        		// Checks run in order: current PIN, then match, then length. For example,
		        		// the correct current PIN with "123" typed twice fails only the length
		        		// check, while "1234" typed twice succeeds.
		        		if (!ans0.equals(SharedData.msPIN))
				        {
		        			showDialog("Original PIN invalid. Try again.");
		        			
			        	}
		        		else if (!ans.equals(ans2))
		        		{
				        	showDialog("New PIN mismatch. Try again.");
		        		}
		        		else if (ans.length()<4)
		        		{
				        	showDialog("PIN must be at least 4 characters. Try again.");
		        		}
		        		else
		        		{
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
		        .create());
		        
		 }
		 else
		 {
			// Ids 8 to 12 are the retry prompts opened from checkPIN; id 7 keeps the default
			// "SECURITY" title.
			if ((id==8) || (id==9) || (id==10) || (id==11) || (id==12))title ="INVALID PIN - TRY AGAIN";
			
			if (id==7 || id==8 || id==9 || id==10 || id==11 || id==12)
			{
		        LayoutInflater factory = LayoutInflater.from(this);
		        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		    
		        final EditText pin = (EditText)textEntryView.findViewById(R.id.pin);
		        final EditText pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
		        // The same entry layout is used with only one field, so the second PIN box and its
		        // label are hidden.
		        pin2.setVisibility(View.GONE);
		        TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);   
		        pin2txt.setVisibility(View.GONE);
		    
		        return(alertDialog= new AlertDialog.Builder(this)
		        .setIcon(R.drawable.alert_dialog_icon)
		        .setTitle(title)
		        .setView(textEntryView)
		        .setCancelable(false)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() 
		        {
		        	
		        	public void onClick(DialogInterface dialog, int whichButton) 
		        	{
		        		
		        		String ans = String.valueOf(pin.getText());
			        	pin.setText("");
			        	// The answer is cleared from the reused dialog before it is checked.
			        	checkPIN(ans);
		        	}
		        })
		        .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		// QUIT marks PIN entry as abandoned; besides finishing now, onResume
		        		// closes this screen whenever quitpin is set.
		        		SharedData.quitpin = true;
		        		Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
		        		SharedData.quitpin = true;
		        		finish();
		        	}
		        })
		        .create());
			}
		    else
		    {
		    	// Any other id only persists the config, and the method then returns null.
		    	Database mDB = Database.GetDatabase(this);
				mDB.UpdateConfigData();

		    }
		 }
		 
		  
		 return(alertDialog);
	}

	/**
	 * Only afterTextChanged does any work; the other two TextWatcher callbacks are left empty.
	 */
	public void beforeTextChanged(
			CharSequence s,
			int start,
			int count,
			int after){}
	public void onTextChanged(
			CharSequence s,
			int start,
			int before,
			int count)	{}
	
	public void afterTextChanged(
			Editable s) 
	{
		// A lone "." becomes "0.", because Float.valueOf throws on "." but accepts "0.", which
		// also keeps onPause able to parse the field.
		if (etTaxPercent != null && etTaxPercent.getText() != null)
		{
			if(etTaxPercent.getText().toString().equals("."))	
			{
				etTaxPercent.setText("0.");
				etTaxPercent.setSelection(2);
			}
			// Values above 9999.99 lose their last character; setText re-enters this handler, so
			// trimming repeats until the value fits. For example, a pasted "123456" becomes
			// "12345" and then "1234".
			if(etTaxPercent.getText().toString().length()>0 && Float.valueOf(etTaxPercent.getText().toString())>9999.99)
				etTaxPercent.setText(etTaxPercent.getText().toString().substring(0, etTaxPercent.getText().toString().length()-1));			
		}
		if (etTipPercent != null && etTipPercent.getText() != null)
		{
			if(etTipPercent.getText().toString().equals("."))	
			{
				etTipPercent.setText("0.");
				etTipPercent.setSelection(2);
			}
			if(etTipPercent.getText().toString().length()>0 && Float.valueOf(etTipPercent.getText().toString())>9999.99)
				etTipPercent.setText(etTipPercent.getText().toString().substring(0, etTipPercent.getText().toString().length()-1));			
		}
	}
}
