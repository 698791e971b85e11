/*
 * Lets the user view and edit the invoice, email, employee ID and the tip and tax values kept in
 * SharedData, and asks for the PIN again after the app has been away too long. onCreate and
 * RefreshLayout copy SharedData into the fields, showing a zero tip or tax as a blank field.
 * onPause parses the fields back, turning blanks into 0, stamps the time and sets
 * SharedData.currentClass to "2". onResume reads those two values to decide whether the grace
 * period has run out and dialog 7 must ask for the PIN. The PIN dialogs hand the typed PIN to
 * checkPIN, which counts failed tries in SharedData and closes the screen when none are left.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import solralio.payware.data.SharedData;

/**
 * Additional Info screen
 */
public class AdditionalInfo extends BaseActivity implements TextWatcher {

	EditText etInvoice;
	EditText etEmail;
	EditText etEmployeeID;
	
	/**
	 * The four tip and tax fields all use this activity as their TextWatcher, so every change in
	 * any of them runs the same afterTextChanged.
	 */
	EditText etTipPercent;
	EditText etTipAmount;
	EditText etTaxPercent;
	EditText etTaxAmount;
	
	String _tipPercent = "";
	String _tipAmount = "";
	String _taxPercent = "";
	String _taxAmount = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//Tip Percent Override - color coded textview
		if(SharedData.msAppSettings_TIP > 0){
			// A positive app setting means the tip is fixed by the settings; the same test later
			// disables both tip fields.
			findViewById(R.id.txtTipOverride).setVisibility(View.VISIBLE);
		}		
		
		//Tax Percent Override - color coded textview
		if(SharedData.msAppSettings_TAX > 0){
			findViewById(R.id.txtTaxOverride).setVisibility(View.VISIBLE);
		}		
		
		//Invoice
		etInvoice = (EditText) findViewById(R.id.etInvoice);
		etInvoice.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		//Email
		etEmail = (EditText) findViewById(R.id.etEmail);
		etEmail.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		//EmployeeID
		etEmployeeID = (EditText) findViewById(R.id.etEmployeeID);
		etEmployeeID.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		//Tip Percent
		DecimalFormat dec = new DecimalFormat("0.00");
		// The value is shown with two decimals, so 15 appears as "15.00". A stored 0 shows as an
		// empty field, and onPause maps an empty field back to 0.
		String tipPercentText = dec.format(SharedData.msAdditionalInfo_TIP_PERCENT);
		if(SharedData.msAdditionalInfo_TIP_PERCENT == 0){
			tipPercentText = "";
		}
		etTipPercent = (EditText) findViewById(R.id.etTipPercent);
		etTipPercent.setText(tipPercentText);
		Editable etext = etTipPercent.getText();
        int position = etext.length();
        // The cursor is put after the text so that typing appends to the shown value.
        etTipPercent.setSelection(position);
        // The watcher is added after setText here, so the initial text is not checked; the tip
        // amount field adds its watcher before setting its text.
        etTipPercent.addTextChangedListener(this);
        etTipPercent.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etTipPercent.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// On gaining focus while empty, focus moves to the amount once it has text; a field
				// that has text keeps the focus, so two filled fields do not pass it back and forth.
				if (hasFocus && etTipPercent.getText().length() == 0 && etTipAmount.getText().length() > 0){
	        		   	etTipAmount.requestFocus();
				}
			}
		});
        
		//Tip Amount
        String tipAmountText = dec.format(SharedData.msAdditionalInfo_TIP_AMOUNT);
        if(SharedData.msAdditionalInfo_TIP_AMOUNT == 0){
			tipAmountText = "";
		}
		etTipAmount = (EditText) findViewById(R.id.etTipAmount);
		// Because the watcher is attached first, the setText below already runs afterTextChanged
		// while the tax fields are still unassigned.
		etTipAmount.addTextChangedListener(this);
		etTipAmount.setText(tipAmountText);
        position = etTipAmount.getText().length();
        etTipAmount.setSelection(position);
        etTipAmount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etTipAmount.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// This is the same hand-off as on the percent field, in the other direction: an
				// empty amount passes focus to a percent that has text.
				if (hasFocus && etTipAmount.getText().length() == 0 && etTipPercent.getText().length() > 0){
	        		   	etTipPercent.requestFocus();
				}
			}
		});
        
		//Locked Data - disabled when overridden by app settings
		if(SharedData.msAppSettings_TIP > 0){
			// Both tip fields are disabled together, so neither the amount nor the percent can be
			// edited while the setting fixes the tip.
			etTipAmount.setEnabled(false);
			etTipPercent.setEnabled(false);	
		}
		
		//Tax Percent
		String taxPercentText = dec.format(SharedData.msAdditionalInfo_TAX_PERCENT);
		if(SharedData.msAdditionalInfo_TAX_PERCENT == 0){
			taxPercentText = "";
		}
		etTaxPercent = (EditText) findViewById(R.id.etTaxPercent);
		etTaxPercent.setText(taxPercentText);
        position = etTaxPercent.getText().length();
        etTaxPercent.setSelection(position);
        etTaxPercent.addTextChangedListener(this);
		etTaxPercent.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		etTaxPercent.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && etTaxPercent.getText().length() == 0 && etTaxAmount.getText().length() > 0){
					    etTaxAmount.requestFocus();
				}
			}
		});
		
		//Tax Amount
		String taxAmountText = dec.format(SharedData.msAdditionalInfo_TAX_AMOUNT);
		if(SharedData.msAdditionalInfo_TAX_AMOUNT == 0){
			taxAmountText = "";
		}
		etTaxAmount = (EditText) findViewById(R.id.etTaxAmount);
		etTaxAmount.setText(taxAmountText);
        position = etTaxAmount.getText().length();
        etTaxAmount.setSelection(position);
        etTaxAmount.addTextChangedListener(this);
        etTaxAmount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etTaxAmount.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && etTaxAmount.getText().length() == 0 && etTaxPercent.getText().length() > 0){
						etTaxPercent.requestFocus();
				}
			}
		});
		
		//Locked Data - disabled when overridden by app settings
		if(SharedData.msAppSettings_TAX > 0){
			etTaxPercent.setEnabled(false);
			etTaxAmount.setEnabled(false);	
		}
		
		Button btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Clearing asks for confirmation first and cannot be dismissed by tapping outside
				// the dialog; Cancel does nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(AdditionalInfo.this);
				builder.setTitle("PAYware Mobile");
				builder.setMessage("Would you like to clear the Additional Info fields?");
				builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The stored values are cleared first, so RefreshLayout, which reads only
						// SharedData, writes the emptied values back into the fields.
						SharedData.ClearAdditionalInfoData();
						RefreshLayout();
					}
				});

				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
		
		// This runs last and rewrites all seven fields from SharedData, including the three text
		// fields not filled above; each setText on a numeric field also runs afterTextChanged.
		RefreshLayout();
	}
	
	/**
	 * Copies every stored value into its field, using the same two-decimal format and
	 * zero-to-blank rule as onCreate, so the screen matches SharedData after a clear.
	 */
	private void RefreshLayout(){
		etInvoice.setText(SharedData.msAdditionalInfo_INVOICE);
		etEmail.setText(SharedData.msAdditionalInfo_EMAIL);
		etEmployeeID.setText(SharedData.msAdditionalInfo_EMPLOYEE_ID);
		
		DecimalFormat dec = new DecimalFormat("0.00");
		String tipPercentText = dec.format(SharedData.msAdditionalInfo_TIP_PERCENT);
		if(SharedData.msAdditionalInfo_TIP_PERCENT == 0){
			tipPercentText = "";
		}
		etTipPercent.setText(tipPercentText);
		
		String tipAmountText = dec.format(SharedData.msAdditionalInfo_TIP_AMOUNT);
		if(SharedData.msAdditionalInfo_TIP_AMOUNT == 0){
			tipAmountText = "";
		}
		etTipAmount.setText(tipAmountText);
		
		String taxPercentText = dec.format(SharedData.msAdditionalInfo_TAX_PERCENT);
		if(SharedData.msAdditionalInfo_TAX_PERCENT == 0){
			taxPercentText = "";
		}
		etTaxPercent.setText(taxPercentText);
		
		String taxAmountText = dec.format(SharedData.msAdditionalInfo_TAX_AMOUNT);
		if(SharedData.msAdditionalInfo_TAX_AMOUNT == 0){
			taxAmountText = "";
		}
		etTaxAmount.setText(taxAmountText);
	}
	
	protected void onResume() {
		super.onResume();
		
		// quitpin is set by the QUIT button or when the PIN tries run out. finish() does not
		// return, but the !quitpin test below keeps the PIN dialog from showing again.
		if(SharedData.quitpin){
			finish();
		}
		
		// This screen's onPause sets currentClass to "2", so the timeout check runs when the app
		// comes back to this screen.
		if(SharedData.currentClass != null && SharedData.currentClass.equals("2")){
		
			//Ask for the PIN again once the grace period has passed
			long ct = System.currentTimeMillis();
			// The grace value is in minutes. With the app paused at time T and a grace of 5, nt is
			// T + 300000 ms, and the PIN is asked for again once that moment has passed.
			long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE)*60000);
		
			if(ct >= nt && !SharedData.quitpin){
				SharedData.hasPIN = false;
			
				// On timeout the card data is cleared unless the current client's mId is 2.
				if (SharedData.msCurrClientData.mId != 2){
					SharedData.ClearCard();
				}
				
				// Id 7 builds the PIN dialog with the SECURITY title in onCreateDialog.
				showDialog(7);
			}else{
				SharedData.hasPIN = true;
			}
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		// onResume reads this time to measure how long the app was away.
		SharedData.currentSleepTime = System.currentTimeMillis();
		
		SharedData.currentClass = "2";
		
		//Tip
		if(etTipAmount.getText().toString().length()>0){
			// An empty field stores 0, matching how onCreate and RefreshLayout show 0 as blank.
			SharedData.msAdditionalInfo_TIP_AMOUNT = Float.parseFloat(etTipAmount.getText().toString());
		}else{
			SharedData.msAdditionalInfo_TIP_AMOUNT = 0;
		}
		if(etTipPercent.getText().toString().length()>0){
			SharedData.msAdditionalInfo_TIP_PERCENT = Float.parseFloat(etTipPercent.getText().toString());
		}else{
			SharedData.msAdditionalInfo_TIP_PERCENT = 0;
		}
		
		//Tax
		if(etTaxAmount.getText().toString().length()>0){
			SharedData.msAdditionalInfo_TAX_AMOUNT = Float.parseFloat(etTaxAmount.getText().toString());
		}else{
			SharedData.msAdditionalInfo_TAX_AMOUNT = 0;
		}
		if(etTaxPercent.getText().toString().length()>0){
			SharedData.msAdditionalInfo_TAX_PERCENT = Float.parseFloat(etTaxPercent.getText().toString());
		}else{
			SharedData.msAdditionalInfo_TAX_PERCENT = 0;
		}
		
		// The invoice, email and employee ID text is stored exactly as typed, including an empty
		// string.
		SharedData.msAdditionalInfo_INVOICE = etInvoice.getText().toString();
		SharedData.msAdditionalInfo_EMAIL = etEmail.getText().toString();
		SharedData.msAdditionalInfo_EMPLOYEE_ID = etEmployeeID.getText().toString();
	}
	
	public int getLayoutXML() {
		return R.layout.additional_info;
	}
	
	/**
	 * Compares the typed PIN with SharedData.msPIN. A match restores the retry count from Settings
	 * and marks the PIN as entered. A miss lowers the count. At zero, the stored PIN is reset
	 * through Database, quitpin is set and the screen closes. Otherwise dialog 8 + remaining tries
	 * is shown: for example, 3 tries become 2, and dialog 10 appears with the INVALID PIN title.
	 */
	protected void checkPIN(String ans){
		Database mDB = Database.GetDatabase(this);
		
		if(SharedData.msPIN.equals(ans)){
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		}else{
			SharedData.msPINRetry--;
			if(SharedData.msPINRetry == 0){
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			}else{
				mDB.UpdateConfigData();
				showDialog(8+SharedData.msPINRetry);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		// The config is saved on every path, so a restored retry count after a correct PIN is
		// stored too.
		mDB.UpdateConfigData();
	}
	
	//PIN entry dialogs
	protected Dialog onCreateDialog(int id) {

		// Create our Dialog from our XML
		final AlertDialog alertDialog;
		String title = "SECURITY";
		// Ids 8 to 12 are the retry prompts that checkPIN shows after a wrong PIN; id 7 keeps the
		// SECURITY title.
		if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
			title = "INVALID PIN - TRY AGAIN";
		}
		if (id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			// The shared layout also has a second PIN field and its label; both are hidden because
			// this dialog asks for a single PIN.
			final EditText pin = (EditText)textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
			pin2.setVisibility(View.GONE);
			final TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);
			alertDialog = new AlertDialog.Builder(AdditionalInfo.this).setIcon(R.drawable.alert_dialog_icon).setTitle(title).setView(textEntryView).setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                      
						String ans = String.valueOf(pin.getText());
						// The Activity keeps a dialog once it is created for an id and shows it
						// again later, so the field is emptied here to keep the last PIN out of
						// the next prompt.
						pin.setText("");
						checkPIN(ans);
					}
				}).setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					    
						// QUIT marks the session to quit, which also makes onResume close this
						// screen if it runs again.
						SharedData.quitpin = true;
						Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
						SharedData.quitpin = true;
						finish();
					}
				}).create();

			return alertDialog;

		} else {
			// Any other id only saves the config and returns null, so no dialog is shown.
			final Database mDB = Database.GetDatabase(this);

            mDB.UpdateConfigData();
		}
		return null;
	}

	/**
	 * One watcher serves all four numeric fields and ignores s, so it checks every field on each
	 * edit. A lone "." becomes "0." with the cursor after it. A value above 9999.99 loses its last
	 * character, and that setText runs this method again until the value fits. For example, typing
	 * a fifth digit into "1000" gives "10000", which is cut back to "1000".
	 */
	public void afterTextChanged(Editable s) {
		
		// The null checks are needed because setText in onCreate fires this method before the
		// later fields are assigned.
		if (etTaxPercent != null && etTaxPercent.getText() != null) {
			if (etTaxPercent.getText().toString().equals(".")) {
				etTaxPercent.setText("0.");
				etTaxPercent.setSelection(2);
			}

			if (etTaxPercent.getText().toString().length() > 0) {
				if(Float.valueOf(etTaxPercent.getText().toString()) > 9999.99){
					etTaxPercent.setText(etTaxPercent.getText().toString().substring(0, etTaxPercent.getText().toString().length() - 1));
				}
			}
		}
		if (etTipPercent != null && etTipPercent.getText() != null) {
			if (etTipPercent.getText().toString().equals(".")) {
				etTipPercent.setText("0.");
				etTipPercent.setSelection(2);
			}

			if (etTipPercent.getText().toString().length() > 0) {
				if(Float.valueOf(etTipPercent.getText().toString()) > 9999.99){
					etTipPercent.setText(etTipPercent.getText().toString().substring(0, etTipPercent.getText().toString().length() - 1));
				}
			}
		}
		if (etTipAmount != null && etTipAmount.getText() != null) {
			if (etTipAmount.getText().toString().equals(".")) {
				etTipAmount.setText("0.");
				etTipAmount.setSelection(2);
			}

			if (etTipAmount.getText().toString().length() > 0) {
				if(Float.valueOf(etTipAmount.getText().toString()) > 9999.99){
					etTipAmount.setText(etTipAmount.getText().toString().substring(0, etTipAmount.getText().toString().length() - 1));
				}
			}
		}
		if (etTaxAmount != null && etTaxAmount.getText() != null) {
			if (etTaxAmount.getText().toString().equals(".")) {
				etTaxAmount.setText("0.");
				etTaxAmount.setSelection(2);
			}

			if (etTaxAmount.getText().toString().length() > 0) {
				if(Float.valueOf(etTaxAmount.getText().toString()) > 9999.99){
					etTaxAmount.setText(etTaxAmount.getText().toString().substring(0, etTaxAmount.getText().toString().length() - 1));
				}
			}
		}
	}

	/**
	 * TextWatcher requires these callbacks; only afterTextChanged does any work.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

}
