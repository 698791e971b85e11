/*
 * Runs the main menu screen. Each tile set up in onCreate does one of four things: opens another
 * screen, opens the portal in a browser, asks to exit, or asks to confirm a server request. A
 * confirmed request runs on a background thread that posts XML to SharedData.msServerURL, parses
 * the reply, stores it in a field and then messages mHandler. mHandler then shows the
 * last-transaction dialog, opens DaySummary or shows an error toast. onPause records when and
 * where the app paused, and onResume uses that time and the PIN grace setting to decide whether to
 * show the PIN dialog, whose answer checkPIN verifies.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.xml.sax.InputSource;

import solralio.payware.data.DaySummaryResponseData;
import solralio.payware.data.LastTransactionResponseData;
import solralio.payware.data.SharedData;

import xml.XMLDaySummaryResponseDataParser;
import xml.XMLFactory;
import xml.XMLLastTransactionDataParser;
import xml.XMLResponseParser;

public class Menu extends BaseActivity 
{
	/**
	 * These ids serve both as request ids for DoRequest and as Message.what codes for mHandler, so
	 * one constant picks both the thread that is started and the branch that handles its result.
	 */
	private final int LAST_TRANSACTION = 1;
	private final int DAILY_SUMMARY = 2;
	private final int SEARCH_ERROR = 0;
	/**
	 * Written by the query threads just before they send LAST_TRANSACTION or DAILY_SUMMARY, and
	 * read by mHandler when that message arrives.
	 */
	private LastTransactionResponseData mLastTransactionResponseData;
	private DaySummaryResponseData mDaySummaryResponseData;
	/**
	 * Set when the portal tile opens the browser so the next onResume skips the PIN grace check;
	 * onResume always clears it again at the end.
	 */
	private boolean merch = false;
	/**
	 * Created on the main thread, so the messages sent from the query threads are handled on the
	 * UI thread, where dialogs, toasts and activity starts are allowed.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The wait indicator is dismissed for every result, whether it is data or an error.
			hideWait();
			switch (msg.what) 
			{
			case LAST_TRANSACTION:
				// show last transaction window
				String message = "Command : " + mLastTransactionResponseData.COMMAND + "\n";
				message += "Type : " + mLastTransactionResponseData.PAYMENT_TYPE + "\n";
				message += "Card : " + mLastTransactionResponseData.PAYMENT_MEDIA + "\n";
				message += "Acct# : " +	mLastTransactionResponseData.ACCT_NUM + "\n";
				DecimalFormat dec = new DecimalFormat("0.00");
				// An empty amount becomes "0" so that parseFloat does not throw; for example "" is
				// shown as "Amount : $0.00", and "12.5" as "$12.50".
				if (mLastTransactionResponseData.TRANS_AMOUNT.length() == 0)	
				mLastTransactionResponseData.TRANS_AMOUNT = "0";
				Float amount = Float.parseFloat(mLastTransactionResponseData.TRANS_AMOUNT);	
				message += "Amount : $" + dec.format(amount) + "\n";
				message += "Date : "+ mLastTransactionResponseData.TRANS_DATE + "\n";
				message += "Time : "+ mLastTransactionResponseData.TRANS_TIME + "\n";
				message += "Authorization : "+ mLastTransactionResponseData.AUTH_CODE + "\n";
				message += "CTROUTD : "+ mLastTransactionResponseData.CTROUTD + "\n";
				message += "Reference : " + mLastTransactionResponseData.REFERENCE + "\n";
				message += "Status Code : " + mLastTransactionResponseData.STATUS_CODE + "\n";
				
				ShowSimpleDialog("Last Transaction",message);
				break;
			case DAILY_SUMMARY:
				// show daily summary window
				DaySummary.SetData(mDaySummaryResponseData);
				Intent intent = new Intent(Menu.this, DaySummary.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case SEARCH_ERROR:
				// msg.obj carries the text to show: either a fixed network error text or the
				// message of an exception caught in a query thread.
				String errMsg = (String) msg.obj;
				Toast.makeText(Menu.this, errMsg, Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnHelp = (Button)findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, HelpFiles.class);
				// With CLEAR_TOP, if this screen is already on the back stack, the activities
				// above it are removed and it is brought forward, so no second copy is stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		LinearLayout llAdditionalInformation = (LinearLayout)findViewById(R.id.llAdditionalInformation);
		llAdditionalInformation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records in the shared client data that the additional-info screen has been
				// opened.
				SharedData.msCurrClientData.infoShown = true;
				Intent intent = new Intent(Menu.this, AdditionalInfo.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		LinearLayout llCustomFields = (LinearLayout)findViewById(R.id.llCustomFields);
		llCustomFields.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, CustomFields.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});	
		
		LinearLayout llLastTransaction = (LinearLayout)findViewById(R.id.llLastTransaction);
		llLastTransaction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK button of this confirmation dialog passes LAST_TRANSACTION to DoRequest;
				// Cancel does nothing.
				ShowConfirmationMessage("Last Transaction", "Request last transaction processed on your Android from PAYware Connect?", LAST_TRANSACTION);
			}
		});
		
		LinearLayout llDailySummary = (LinearLayout)findViewById(R.id.llDailySummary);
		llDailySummary.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    ShowConfirmationMessage("Daily Summary", "Request Daily Summary Report from PAYware Connect?", DAILY_SUMMARY);	
			}
		});
		
		LinearLayout llTransactionSearch = (LinearLayout)findViewById(R.id.llTransactionSearch);
		llTransactionSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, TransactionSearch.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});	
		
		LinearLayout llPreviousSearchResults = (LinearLayout)findViewById(R.id.llPreviousSearchResults);
		llPreviousSearchResults.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, TransactionSearchResult.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});	
		
		LinearLayout llMerchantSettings = (LinearLayout)findViewById(R.id.llMerchantSettings);
		llMerchantSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, MerchantSettings.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});	
		
		LinearLayout llApplicationSettings = (LinearLayout)findViewById(R.id.llApplicationSettings);
		llApplicationSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, ApplicationSettings.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});	
		
		LinearLayout llMerchantPortal = (LinearLayout)findViewById(R.id.llMerchantPortal);
		llMerchantPortal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "https://portal.example/mc";
				// Client ids 2 and 3 get the demo portal address, and every other id gets the
				// default one.
				if (SharedData.msCurrClientData.mId == 3 || SharedData.msCurrClientData.mId == 2)
					uri = "https://demo.portal.example/mc";
				// Marks that the next pause is caused by the browser, so the following onResume
				// does not ask for the PIN.
				merch = true;
				Intent browse = new Intent(Intent.ACTION_VIEW);
				browse.setData(Uri.parse(uri));
				startActivity(browse);
			}
		});
		
		LinearLayout llHelpFiles = (LinearLayout)findViewById(R.id.llHelpFiles);
		llHelpFiles.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Menu.this, HelpFiles.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		LinearLayout llTransactionLog = (LinearLayout)findViewById(R.id.llTransactionLog);
		llTransactionLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Menu.this, TransactionLog.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	    
		LinearLayout llExitPayware = (LinearLayout)findViewById(R.id.llExitPayware);
		llExitPayware.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Menu.this);
				builder.setTitle("PAYware Mobile");
			   builder.setMessage("Exit PAYware Mobile?");
			   builder.setCancelable(false)
					  .setPositiveButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting quitpin before finishing records the exit in SharedData, and
							// onResume acts on that flag as well.
							SharedData.quitpin = true;
							if (SharedData.myGateway != null)
								SharedData.myGateway.Close();

							finish();
						}
						  
					  })
					  .setNegativeButton("Cancel", null);
				builder.show();	   
			}
		});
	}
	
	
	/**
	 * Because the dialog is not cancelable, the back key cannot dismiss it, and the user has to
	 * pick OK, which runs DoRequest with requestId, or Cancel.
	 */
	private void ShowConfirmationMessage(String title, String message, final int requestId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DoRequest(requestId);
					}
				})
			   .setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Shows the wait indicator and then starts the matching thread, which hides the indicator
	 * again; an id that matches neither case does nothing.
	 */
	private void DoRequest(int requestId)
	{
			
		switch(requestId)
		{
		case LAST_TRANSACTION:
			showWait("Please Wait: Last Transaction Inquiry");
			new LastTransactionQueryThread().start();
			break;
			
		case DAILY_SUMMARY:
			showWait("Please Wait: Daily Summary");
			new DailySummaryQueryThread().start();
			break;
		}
	}
	@Override
	public int getLayoutXML() 
	{
		// The menu layout id returned for this screen.
		return R.layout.menu;
	}

    @Override
    protected void onResume() 
    {
    	super.onResume();
    	// If a quit is pending, this screen finishes as soon as it comes back into view, closing
    	// the gateway first.
    	if (SharedData.quitpin)
    	{
    		if (SharedData.myGateway != null)
				SharedData.myGateway.Close();
    		finish();
    	}
    	// The PIN check runs only when the last screen to pause was this menu and that pause was
    	// not caused by opening the portal browser.
    	if (SharedData.currentClass!=null && SharedData.currentClass.equals("menu") && !merch)
    	{
    		long ct = System.currentTimeMillis();
        	// The deadline is the pause time plus the grace setting converted from minutes to
        	// milliseconds; for example, a pause at t with a grace of "5" expires at t + 300000.
        	// Long.valueOf throws if the setting is not a number.
        	long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE)*60000);
        	if (ct >= nt && !SharedData.quitpin)
        	{       
        		SharedData.hasPIN = false;
        		// Once the grace period is over, the PIN is marked as missing, the stored card is
        		// cleared for every client id except 2, and dialog 7 asks for the PIN.
        		if (SharedData.msCurrClientData.mId != 2)
        			SharedData.ClearCard();
        		showDialog(7);
        	}
        	else
        		SharedData.hasPIN = true;
    	}
    	merch = false;
    }
    
    @Override
    protected void onPause() 
    {
    	// The time and screen name written here are what onResume reads to decide on a PIN prompt.
    	SharedData.currentSleepTime = System.currentTimeMillis();
    	SharedData.currentClass = "menu";
    	super.onPause();
    }
    
    /**
     * A correct answer resets the retry counter to Settings.PIN_RETRY. A wrong answer decrements
     * it: at zero the stored PIN is reset and the app quits; otherwise the retry dialog with id
     * counter + 8 is shown, so 2 tries left gives dialog 10. The config is saved again at the end
     * in both cases.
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
				if (SharedData.myGateway != null)
					SharedData.myGateway.Close();
				finish();
			}
			else
			{
				mDB.UpdateConfigData();
				showDialog(SharedData.msPINRetry + 8);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		mDB.UpdateConfigData();
	}

	/*
	 * for PIN
	 * */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog alertDialog = null;
    	String title = "SECURITY";
    	// Ids 8 to 12 are the retry dialogs that checkPIN opens, and id 7 is the first prompt
    	// opened from onResume; all of them share the same view and differ only in the title.
    	if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12 )
    	{
    		// retry after a wrong PIN
    		title = "INVALID PIN - TRY AGAIN";
    	}
    	if (id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12 )
    	{	
    		LayoutInflater factory = LayoutInflater.from(this);
            // The layout has a second PIN field and a label for it; both are hidden because only
            // one entry is checked here.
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
                .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	/* User clicked OK so check the PIN */
                    	String ans = String.valueOf(pin.getText());
                    	
                    	// The field is cleared before the check because Android keeps dialogs
                    	// created through showDialog by id and shows the same view again the next
                    	// time.
                    	pin.setText("");
                    	
                    	checkPIN(ans);
                    }
                })
                .setNegativeButton("QUIT", new DialogInterface.OnClickListener() 
                {
                    // QUIT marks the exit in SharedData, closes the gateway and finishes, just
                    // like the exit tile.
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	/* User clicked Cancel */
                    	SharedData.quitpin = true;
                    	Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
                    	SharedData.quitpin = true;
                    	if (SharedData.myGateway != null)
    						SharedData.myGateway.Close();
            			finish();
                    }
                })
                .create();
    	}
    	else	
    	{
    		// Any other id creates no dialog and returns null, after saving the config data.
    		Database mDB = Database.GetDatabase(this);
    		mDB.UpdateConfigData();
    	}
    	return alertDialog;
  	}
	

    ////////////////////////////////////////
	////// Last Transaction Request Thread //
	////////////////////////////////////////
	class LastTransactionQueryThread extends Thread
	{
		public void run()
		{
			// Builds the request, posts it and parses the reply; every path ends with a single
			// message to mHandler, either LAST_TRANSACTION or SEARCH_ERROR.
			String requestXml = XMLFactory.GetLastTransactionXML();
			try
			{
				InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, requestXml);
				// A null reply means the post failed, and it gets the same error text as an
				// unsuccessful response.
				if(is == null)
				{
					hideWait();
					mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
					return;
				}
				XMLLastTransactionDataParser xmlPmpDataParser = new XMLLastTransactionDataParser();
				XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
				hideWait();
				xmlParser.Parse(is);
				// A response that is not successful shows the transmission error, not the window.
				if(xmlPmpDataParser.IsSuccessResponse() == true)
				{
					// The field is set before the message is sent, so the handler reads the new
					// data.
					mLastTransactionResponseData = xmlPmpDataParser.GetLastTransactionResponseData();
					mHandler.sendMessage(mHandler.obtainMessage(LAST_TRANSACTION, ""));
				}
				else
					mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
			}
		}
	}
	
	/////////////////////////////////////////
	////// Daily Summary Request Thread //
	/////////////////////////////////////////
	class DailySummaryQueryThread extends Thread
	{
		public void run()
		{
			// Follows the same flow as the last-transaction thread, except that the reply is
			// parsed before the wait indicator is hidden and the result goes to
			// mDaySummaryResponseData for DaySummary.
			String requestXml = XMLFactory.GetDaySummaryRequestXML();
			try
			{
				InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, requestXml);
				if(is == null)
				{
					hideWait();
					mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
					return;
				}
				XMLDaySummaryResponseDataParser xmlPmpDataParser = new XMLDaySummaryResponseDataParser();
				XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
				xmlParser.Parse(is);
				hideWait();
				if(xmlPmpDataParser.IsSuccessResponse() == true)
				{
					mDaySummaryResponseData = xmlPmpDataParser.GetDaySummaryResponseData();
					mHandler.sendMessage(mHandler.obtainMessage(DAILY_SUMMARY, ""));
				}
				else
					mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
			}
		}
	}
}
