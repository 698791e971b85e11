/*
 * Lists transaction search results full screen, emails them as plain text, and opens a detail
 * screen for a tapped row. Results reach it through the static SetData, and onResume rebuilds the
 * list adapter from them. onPause stores the time and a "tsr" marker in SharedData, and onResume
 * compares them with the PIN grace setting; once the grace period has run out it shows PIN dialog
 * 7. checkPIN and onCreateDialog then show retry dialogs until the PIN matches or the user quits
 * or runs out of retries, and those last two set SharedData.quitpin and finish.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.AmountDetails;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;
import solralio.payware.data.TransactionLogData;
import solralio.payware.data.TransactionResponseData;
import solralio.payware.data.TransactionSearchRecordData;
import solralio.payware.data.TransactionSearchResponseData;
import solralio.payware.listadapter.TransactionSearchResultListAdapter;

public class TransactionSearchResult extends ListActivity 
{	
    private TransactionSearchResultListAdapter      mTransactionSearchResultListAdapter;
    /**
     * Static, so a caller can fill it through SetData before the activity starts and every
     * instance reads the same results; until then it is an empty response object.
     */
    private static TransactionSearchResponseData    msTransactionSearchResponseData = new TransactionSearchResponseData();
   
    /**
     * Replaces the shared results; the list picks them up on the next onResume, while email and
     * item clicks read them directly at the moment of the tap.
     */
    public static void SetData(TransactionSearchResponseData data)
    {
    	msTransactionSearchResponseData = data;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.transaction_search_result);
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				finish();
			}
		});
        Button btnEmail = (Button)findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
		        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		        emailIntent.setType("plain/text");
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PAYware transaction search");
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Utils.GetEmailBodyFromTransactionSearch(msTransactionSearchResponseData.mTransactionSearchRecordDataVector));
		        try 
		        {
		            // The chooser lets the user pick a mail app; when nothing can handle
		            // ACTION_SEND, startActivity throws ActivityNotFoundException and only a toast
		            // is shown.
		            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		        } 
		        catch (ActivityNotFoundException ex) 
		        {
		            Toast.makeText(TransactionSearchResult.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		        }
			}
		});
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // finish does not stop onResume, so the code below still runs; the grace check skips the
        // PIN dialog because it tests the same quitpin flag.
        if(SharedData.quitpin)
        	finish();
        
        // A new adapter on each resume means results stored through SetData while this screen was
        // paused show up on return; a null vector leaves the current adapter in place.
        if(msTransactionSearchResponseData.mTransactionSearchRecordDataVector != null)
        {
        	mTransactionSearchResultListAdapter = new TransactionSearchResultListAdapter(this,msTransactionSearchResponseData.mTransactionSearchRecordDataVector);
        	setListAdapter(mTransactionSearchResultListAdapter);
        }
        
        // Ask for the PIN again once the grace period (in minutes) since leaving this screen has passed
        if(SharedData.currentClass != null && SharedData.currentClass.equals("tsr"))
        {
			long ct = System.currentTimeMillis();
			// The grace setting is a string of minutes converted to milliseconds: "5" with a pause
			// at time t requires the PIN from t + 300000 ms on. A non-numeric setting makes
			// Long.valueOf throw.
			long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE)*60000);
			if(ct >= nt && !SharedData.quitpin)
			{
				SharedData.hasPIN = false;
				if(SharedData.msCurrClientData.mId != 2)
					SharedData.ClearCard();
				showDialog(7);
			}
			else
			{
				SharedData.hasPIN = true;
			}
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	super.onListItemClick(l, v, position, id);
    	TransactionLogData				logData    							= new TransactionLogData();
    	TransactionSearchRecordData		transactionSearchRecordData			= msTransactionSearchResponseData.mTransactionSearchRecordDataVector.elementAt(position);
    	
    	// Empty strings are skipped because Integer.valueOf would throw on them; the field then
    	// keeps the value TransactionLogData starts with.
    	if(transactionSearchRecordData.CTROUTD.length() > 0)
    		logData.CTROUTD 				= Integer.valueOf(transactionSearchRecordData.CTROUTD);    
    	
    	logData.INVOICE					= transactionSearchRecordData.INVOICE;
    	logData.COMMAND					= transactionSearchRecordData.COMMAND;
    	logData.ACCOUNT_NUMBER			= transactionSearchRecordData.ACCT_NUM;
    	logData.mId                 	= -1;
    	logData.AUTH_CODE           	= transactionSearchRecordData.AUTH_CODE;
    	if(transactionSearchRecordData.RESULT_CODE.length() > 0)
    		logData.RESULT_CODE     	= Integer.valueOf(transactionSearchRecordData.RESULT_CODE);
    	// RESULT holds the label, not the code: "6" becomes "DECLINED", and an unlisted or empty
    	// code becomes an empty string.
    	logData.RESULT            		= Utils.GetStatusDescription(transactionSearchRecordData.RESULT_CODE);
    	logData.TRANS_AMOUNT			= transactionSearchRecordData.TRANS_AMOUNT;
		logData.ORIGINAL_AMOUNT     	= "0.00";
		logData.TIP_AMOUNT      		= "0.00";
		logData.TAX_AMOUNT      		= "0.00";
    	logData.TRANS_DATE      		= transactionSearchRecordData.TRANS_DATE;
    	logData.EMAIL             		= "";
		logData.GPS_LONGITUDE 			= 99.0;
		logData.GPS_LATITUDE    		= 0.0;
		logData.TRANS_TIME				= transactionSearchRecordData.TRANS_TIME;
		logData.CVV2_CODE				= "";
		logData.AVS_CODE				= "";
		logData.SIGNATURE				= 1;
		logData.PAYMENT_MEDIA			= transactionSearchRecordData.PAYMENT_MEDIA;
		// A CTROUTD of -1 shows an alert whose OK button only closes it; any other value opens the
		// detail screen.
		if(logData.CTROUTD == -1)
    	{
			AlertDialog alertDialog = new AlertDialog.Builder(TransactionSearchResult.this).create();
			alertDialog.setTitle("PAYware Mobile");
			alertDialog.setMessage("Invalid Transaction.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					return;
				} 
			});
			alertDialog.show();
    	}
    	else
    	{
    		AmountDetails amountDetails							= logData.GetAmountDetails();
    		TransactionData transData							= logData.GetTransactionData();
    		TransactionResponseData responseData				= logData.GetTransactionResponseData();
    		// TransactionInfo gets its data through a static setter before it starts, the same
    		// hand-off this class uses with SetData.
    		TransactionInfo.SetData(responseData, transData, amountDetails);
    		Intent transactionInfoIntent 						= new Intent(TransactionSearchResult.this, TransactionInfo.class);
    		transactionInfoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(transactionInfoIntent);
    	}
    }
    
    @Override
    protected void onPause() 
    {
      	// onResume compares this pause time and the "tsr" marker against the PIN grace period.
      	SharedData.currentSleepTime = System.currentTimeMillis();
    	SharedData.currentClass = "tsr";
    	super.onPause();
    }
    
    /**
     * A match restores the retry budget to Settings.PIN_RETRY. A miss spends one retry. At zero
     * the stored PIN is reset, quitpin is set and the screen finishes. Otherwise the dialog with
     * id 7 + retries left + 1 is shown, so 3 retries left opens dialog 11. Config data is saved at
     * the end in every case.
     */
    protected void checkPIN(String ans)
	{
		Database mDB = Database.GetDatabase(this);
		if(SharedData.msPIN.equals(ans))
		{
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		}
		else
		{
			SharedData.msPINRetry --;
			if(SharedData.msPINRetry == 0)
			{
				mDB.ResetPIN();
				Toast.makeText(TransactionSearchResult.this, "Too many incorrect attempts have been made. Exiting application.", 1).show();
				SharedData.quitpin = true;
				finish();
			}
			else
			{
				mDB.UpdateConfigData();
				// Dialog ids 8..12 are the "try again" variants of the PIN dialog
				showDialog(7+SharedData.msPINRetry+1);				
				Toast.makeText(TransactionSearchResult.this, "Invalid PIN", 0).show();
			}
		}
		mDB.UpdateConfigData();
	}
    
    /**
     * Ids 7 to 12 build the same PIN prompt and differ only in title. Separate ids are needed
     * because showDialog creates a dialog once per id and reuses it. Any other id saves config
     * data and returns null.
     */
    @Override
	protected Dialog onCreateDialog(int id) 
    {
    	AlertDialog dialog = null;
    
    	String title = "SECURITY";
    	{
    		if(id == 7+1 || id == 7+2 || id == 7+3 || id == 7+4 || id == 7+5)
	    		title = "INVALID PIN - TRY AGAIN";
    	}
    	if(id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id==12)
    	{
	        LayoutInflater factory = LayoutInflater.from(this);
	        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
	        final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
	        final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
	        // The shared layout also has a second PIN field and its label; both are hidden because
	        // only one PIN is asked for here.
	        pin2.setVisibility(View.GONE);
	        
	        final TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
	        pin2txt.setVisibility(View.GONE);
	        
	        // Not cancelable, so the back key can't dismiss it; the user must answer with OK or
	        // QUIT.
	        dialog=new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(title)
			.setView(textEntryView)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					String ans = String.valueOf(pin.getText());
					// The field is cleared before checking so a reused dialog opens empty the next
					// time it is shown.
					pin.setText("");
					checkPIN(ans);					
				}
			})
			.setNegativeButton("QUIT", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Toast.makeText(TransactionSearchResult.this, "PIN entry has been cancelled", 1).show();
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
        return dialog;
    }
}
