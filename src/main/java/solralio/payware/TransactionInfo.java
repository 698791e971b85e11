/*
 * Shows the outcome of one payment transaction and runs follow-up operations on it: void, add tip,
 * completion and refund. The transaction comes from three static fields that SetData must fill
 * before the activity starts. onCreate reads those fields to fill the labels and to decide which
 * buttons to show or disable. Each follow-up runs on a worker thread that posts XML to
 * SharedData.msServerURL, parses the reply and replaces the static data, then messages mHandler.
 * On success, mHandler logs the transaction to the database and relaunches this activity so the
 * new data is drawn. onPause and onResume record when the screen was left and ask for a PIN
 * through dialogs 7 to 12 once a grace period has passed.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.InputSource;

import solralio.payware.data.AmountDetails;
import solralio.payware.data.ClientData;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;
import solralio.payware.data.TransactionLogData;
import solralio.payware.data.TransactionResponseData;

import xml.XMLFactory;
import xml.XMLResponseParser;
import xml.XMLTransactionDataParser;

/**
 * The lifecycle hooks and the worker threads all share the three static transaction fields.
 * onCreate makes every label and button decision once, from their values at creation time, so a
 * change appears only after the activity restarts.
 */
public class TransactionInfo extends BaseActivity {
	
	private Button btnSignature;
	/**
	 * Set once a signature is known to exist: a stored flag, a TIP result, or SharedData.signature
	 * on resume. The worker threads copy it into AmountDetails.mSignature as 1.
	 */
	private boolean hasSignature = false;
	private Database mDatabase;
	private SharedPreferences settings;
	/**
	 * Date, time and payment media returned by the Add Tip screen. AddTipQueryThread copies each
	 * one onto the parsed reply when it is non-empty, then resets all of them to empty.
	 */
	private String transDate = "";
	private String transTime = "";
	private String paymentmedia = "";
	private String invoice = "";
	private String authcode = "";
	/**
	 * True only between a successful follow-up and the next onPause, which then clears the
	 * PIN-timeout marker so the relaunched screen does not ask for a PIN.
	 */
	private boolean isFollowup = false;
	
	/**
	 * Static so the new instance started after a follow-up sees what the worker thread wrote.
	 * onCreate dereferences these fields directly, so all three must be set before launch.
	 */
	private static TransactionResponseData msTransactionResponseData;
	private static TransactionData msTransactionData;
	private static AmountDetails msAmountDetails;
	
	/**
	 * Values for msg.what in mHandler: success redraws the screen, error shows msg.obj as a toast.
	 */
	private final int SEARCH_OK = 1;
	private final int SEARCH_ERROR = 2;
	/**
	 * Request codes that onActivityResult matches to tell which sub-screen returned.
	 */
	private final int SUBACTIVITY_ADD_TIP = 1;
	private final int SUBACTIVITY_COMPLETION = 2;
	private final int SUBACTIVITY_REFUND = 3;
	private boolean isTipModified = false;
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it delivers on
	 * the main thread. The workers post here because views and activity starts belong to that
	 * thread.
	 */
	private Handler mHandler = new Handler() 
    {
      @Override
      public void handleMessage(Message msg) 
      {
    	// Dismisses the wait indicator for either outcome before acting on it.
    	hideWait();
        switch(msg.what) 
        {
          case SEARCH_OK:
        	  	// The static fields already hold the worker's new reply and amounts, so the log
        	  	// row records the follow-up result rather than the original transaction.
        	  	TransactionLogData transactionLogData = new TransactionLogData();
				transactionLogData.CopyData(msTransactionResponseData, msTransactionData, msAmountDetails);
				Database.GetDatabase(mContext).InsertTransactionLogData(transactionLogData);
        	  	SetData(msTransactionResponseData,msTransactionData,msAmountDetails);
        	  	// Makes the onPause triggered by finish() below clear the PIN marker; without it,
        	  	// the relaunched screen's onResume could demand a PIN.
        	  	isFollowup = true;
        	  
	        	// The screen refreshes by relaunching itself and finishing this instance: the new
	        	// instance's onCreate reads the updated static data and recomputes every label and
	        	// button.
	        	Intent i = new Intent(TransactionInfo.this, TransactionInfo.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	isTipModified = true;
	        	startActivity(i);
	    		finish();        	    
        	  
          	  break;
          case SEARCH_ERROR:
        	  Toast.makeText(TransactionInfo.this, (String)msg.obj, Toast.LENGTH_LONG).show();
        	  break;
        
          default:
        	break;
        }
      }
    };
    
    public TransactionInfo() { 
		super(); 
	} 
    
    /**
     * Stores the three references as given. It must run before this activity is started, and the
     * handler calls it again after each successful follow-up.
     */
    public static void SetData(TransactionResponseData transactionResponseData, TransactionData transData, AmountDetails amountDetails)
    {
    	msTransactionResponseData = transactionResponseData;
    	msTransactionData = transData;
    	msAmountDetails  = amountDetails;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Done only closes the screen.
		Button btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });

        Button btnVoid = (Button) findViewById(R.id.btnVoid);
        btnVoid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Asks for confirmation first. Cancel does nothing; OK shows the wait text and
            	// starts VoidQueryThread with the CTROUTD current at that moment.
            	AlertDialog alertDialog = new AlertDialog.Builder(TransactionInfo.this).create();
            	alertDialog.setTitle("PAYware Mobile");
            	alertDialog.setMessage("Do you want to attempt to Void this transaction?");
            	alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			
            		}
            	});
            
            	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			showWait("Please Wait: Voiding...");
            			
        				new VoidQueryThread(msTransactionResponseData.CTROUTD).start(); 
            		}
            	});      
            
            	alertDialog.show();         	
            }
        });
        
        Button btnMap = (Button) findViewById(R.id.btnMap);
        TableRow tipRow = (TableRow) findViewById(R.id.tipRow); 
        TableRow taxRow = (TableRow) findViewById(R.id.taxRow);
        TableRow emailRow = (TableRow) findViewById(R.id.emailRow);
        
        Button btnCompletionOrRefund = (Button) findViewById(R.id.btnCompletionOrRefund);
        btnCompletionOrRefund.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Chosen at each click from COMMAND: authorisations open Completion and everything
            	// else opens Refund. Results come back through onActivityResult with the matching
            	// request code.
            	if(msTransactionResponseData.COMMAND.equals("PRE_AUTH") || msTransactionResponseData.COMMAND.equals("VOICE_AUTH"))
            	{
            		Intent i = new Intent(TransactionInfo.this, Completion.class);
                	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(i,SUBACTIVITY_COMPLETION);
            	}
            	else
            	{
	            	Intent i = new Intent(TransactionInfo.this, Refund.class);
	            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	startActivityForResult(i,SUBACTIVITY_REFUND);
            	}
            }
        });
        
        // A non-empty RESYNC_KEY in the reply replaces the device key in client rows 3 and then 1,
        // and in SharedData. Each row is stamped with the current time.
        if(!msTransactionResponseData.RESYNC_KEY.equals(""))
        {
        	mDatabase =  Database.GetDatabase(this);
        	int clientIds[] = {3, 1};
        	
        	for(int i : clientIds)
        	{
        		ClientData clientdata = mDatabase.GetClientData(i);
        		clientdata.DEVICE_KEY = msTransactionResponseData.RESYNC_KEY;
        		SharedData.REG_DEVICE_KEY = msTransactionResponseData.RESYNC_KEY;
        		
        		// Pattern letter k is the hour from 1 to 24, and minutes and seconds are unpadded,
        		// so 00:05:07 is written as 24:5:7.
        		String format = "yyyy-MM-dd k:m:s";
        		SimpleDateFormat formatter = new SimpleDateFormat(format);
        		clientdata.LAST_RESYNC = formatter.format(new Date());
        		
        		mDatabase.UpdateClientData(clientdata);
        	}
        }
        
        // RSA is null-checked here, unlike the other reply fields. A value of "1" stores the RSA
        // flag in private preferences with commit(), which writes synchronously, and warns the
        // user.
        if(msTransactionResponseData.RSA != null && msTransactionResponseData.RSA.equals("1"))
        {
        	settings = getSharedPreferences("MY_PREFERENCE", MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putBoolean("RSA", true);
        	editor.commit();
        	
	    	Toast.makeText(TransactionInfo.this, "Reregistration required, RSA-1", Toast.LENGTH_SHORT).show();
        }
	    
	    // Sets the label of the shared button and gates it: authorisations offer Completion when
	    // SharedData.completion allows it, other commands offer Refund when SharedData.credit
	    // allows it.
	    if(msTransactionResponseData.COMMAND.equals("PRE_AUTH") || msTransactionResponseData.COMMAND.equals("VOICE_AUTH"))
	    {
	    	btnCompletionOrRefund.setText("Completion");
	    	
	    	if(!SharedData.completion)
	    		Utils.DisableButton(btnCompletionOrRefund);
        }
        else
        {
        	btnCompletionOrRefund.setText("Refund");

        	if(!SharedData.credit)
	    		Utils.DisableButton(btnCompletionOrRefund);
        }
	    
	    // Runs after the block above, so for CREDIT the Refund label is blanked and the button
	    // disabled regardless of SharedData.credit.
	    if(msTransactionResponseData.COMMAND.equals("CREDIT"))
	    {
	    	btnCompletionOrRefund.setText("");
	    	Utils.DisableButton(btnCompletionOrRefund); 
	    }
 
        btnSignature = (Button) findViewById(R.id.btnSignature);
        btnSignature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The Signature screen receives the transaction id through its static field before
            	// it starts.
            	Signature.CTROUTD = msTransactionResponseData.CTROUTD;
            	Intent i = new Intent(TransactionInfo.this, Signature.class);
            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(i);
            }
        });
        
        btnMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(TransactionInfo.this, WebViewActivity.class);
            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	Bundle b = new Bundle();
    			// Joins the latitude and longitude strings into a map query and passes it to
    			// WebViewActivity as the URL extra.
    			b.putString("URL", "http://www.google.com/maps?q=" + msTransactionData.GPS_LAT + "," + msTransactionData.GPS_LONG);
    			
    			i.putExtras(b);
    			startActivity(i);
            }
        });
        
        Button btnAddTip = (Button) findViewById(R.id.btnAddTip);
        btnAddTip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(TransactionInfo.this, AddTip.class);
            	Bundle b = new Bundle();
            	
            	// Date, time and payment media go to AddTip and are read back from its result
            	// extras. The current tip amount is sent under the key TAX_AMOUNT.
            	b.putString("DATE", msTransactionResponseData.TRANS_DATE);
            	b.putString("TIME", msTransactionResponseData.TRANS_TIME);
            	b.putString("PAYMENT_MEDIA", msTransactionResponseData.PAYMENT_MEDIA);
            	b.putString("TAX_AMOUNT", msAmountDetails.mTipAmount);
            	i.putExtras(b);
            	
            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivityForResult(i,SUBACTIVITY_ADD_TIP);
            }
        });
        
        // Signature starts hidden and is shown only for SALE, PRE_AUTH, COMPLETION and VOICE_AUTH.
        // The checks after those run later, so an error, decline, stored signature, TIP result or
        // voided result hides it again.
        btnSignature.setVisibility(View.GONE);
        
        // Add Tip is disabled for CREDIT, PRE_AUTH, VOICE_AUTH and ADD_TIP, when
        // SharedData.add_tip is off, and for failed or voided results. Nothing later in onCreate
        // enables it again.
        if(msTransactionResponseData.COMMAND.equals("CREDIT"))
        {
        	Utils.DisableButton(btnAddTip);
        }
    
        if(msTransactionResponseData.COMMAND.equals("VOID"))
        {
        	
        }
        
        if(msTransactionResponseData.COMMAND.equals("PRE_AUTH"))
        {
        	btnSignature.setVisibility(View.VISIBLE);
        	
        	Utils.DisableButton(btnAddTip); 
        }
        
        if(msTransactionResponseData.COMMAND.equals("SALE"))
        {
        	btnSignature.setVisibility(View.VISIBLE);
        }
        
        if(msTransactionResponseData.COMMAND.equals("COMPLETION"))
        {
        	btnSignature.setVisibility(View.VISIBLE);
        }
        
        if(msTransactionResponseData.COMMAND.equals("VOICE_AUTH"))
        {
        	btnSignature.setVisibility(View.VISIBLE);
        	
        	Utils.DisableButton(btnAddTip); 
        }
        
        if(msTransactionResponseData.COMMAND.equals("ADD_TIP"))
        {
        	btnSignature.setVisibility(View.GONE);
        	
        	Utils.DisableButton(btnAddTip); 
        }
        
        if(msTransactionResponseData.RESULT.equals("ERROR") || msTransactionResponseData.RESULT.equals("DECLINED")){
        	btnSignature.setVisibility(View.GONE);
        }
        
        if(!SharedData.add_tip)
        {
        	Utils.DisableButton(btnAddTip); 
        }
        
        // A signature already stored with the request means none is needed again.
        if(msTransactionData.SIGNATURE == 1)
        {
       		btnSignature.setVisibility(View.GONE);
       		hasSignature = true;
        }
        
        // startsWith matches any RESULT that begins with TIP.
        if(msTransactionResponseData.RESULT.startsWith("TIP"))
        {
       		btnSignature.setVisibility(View.GONE);
       		hasSignature = true;
        }
        
        TextView txtResponseText = (TextView) findViewById(R.id.txtResponseText);
        
        // Failed or voided results show the response text and disable void, completion or refund,
        // and tip. For any other result the response-text view is hidden.
        if(msTransactionResponseData.RESULT.equals("DECLINED") || msTransactionResponseData.RESULT.equals("ERROR") || msTransactionResponseData.RESULT.equals("VOIDED"))
        {
        	if(msTransactionResponseData.RESULT.equals("VOIDED"))
        	{	
        		
        	}
        	
        	txtResponseText.setText(msTransactionResponseData.RESPONSE_TEXT);
        	Utils.DisableButton(btnVoid);
        	Utils.DisableButton(btnCompletionOrRefund);
        	Utils.DisableButton(btnAddTip);
        	btnSignature.setVisibility(View.GONE);
        }
        else
        {
        	txtResponseText.setVisibility(View.GONE);
        }
        
        // Runs after the result check, so either the result or SharedData.voidme can disable Void.
        if(!SharedData.voidme)
        {
        	Utils.DisableButton(btnVoid);
        }
        
        TextView txtCtroutd = (TextView) findViewById(R.id.txtCtroutd);
        txtCtroutd.setText(msTransactionResponseData.CTROUTD);
        
        TextView txtAuthCode = (TextView) findViewById(R.id.txtAuthCode);
        txtAuthCode.setText(msTransactionResponseData.AUTH_CODE);
        
        TextView txtType = (TextView) findViewById(R.id.txtType);
        txtType.setText(msTransactionResponseData.COMMAND);
        
        TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
        txtStatus.setText(msTransactionResponseData.RESULT);
        
        // Status turns red only for ERROR and DECLINED, not for VOIDED.
        if(msTransactionResponseData.RESULT.equals("ERROR") || msTransactionResponseData.RESULT.equals("DECLINED")){
        	txtStatus.setBackgroundColor(Color.RED);
        }
        
        // Exact string match: a longitude of "99.0" disables the map and hides the tip, tax and
        // email rows, while "99" or "99.00" would not match.
        if(msTransactionData.GPS_LONG.equals("99.0"))
        {
        	Utils.DisableButton(btnMap);
        	tipRow.setVisibility(View.GONE);
        	taxRow.setVisibility(View.GONE);
        	emailRow.setVisibility(View.GONE);
        }
        
        TextView txtTotalCharge = (TextView) findViewById(R.id.txtTotalCharge);
        txtTotalCharge.setText(msTransactionResponseData.TRANS_AMOUNT);
        
        TextView txtCardType = (TextView) findViewById(R.id.txtCardType);
        txtCardType.setText(msTransactionResponseData.PAYMENT_MEDIA);

        TextView txtTipAmt = (TextView) findViewById(R.id.txtTipAmt);
        txtTipAmt.setText(msAmountDetails.mTipAmount);
        
        TextView txtTaxAmt = (TextView) findViewById(R.id.txtTaxAmt);
        txtTaxAmt.setText(msAmountDetails.mTaxAmount);
        
        TextView txtInvoice = (TextView) findViewById(R.id.txtInvoice);
        txtInvoice.setText(msTransactionResponseData.INVOICE);

        TextView txtDateTime = (TextView) findViewById(R.id.txtDateTime);
        txtDateTime.setText(msTransactionResponseData.TRANS_DATE + "   " + msTransactionResponseData.TRANS_TIME);
        
        TextView txtAccountNumber = (TextView) findViewById(R.id.txtAccountNumber);
        // Only the masked form of the account number is shown.
        txtAccountNumber.setText(Utils.MaskCreditCardNumber(msTransactionData.ACCT_NUM));
        
        TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtEmail.setText(msTransactionData.EMAIL_ADDRESS);       
        
        // The CVV2 and AVS rows appear only when the reply carries a code; an empty code hides the
        // whole row.
        if(msTransactionResponseData.CVV2_CODE.length() > 0)
        {
        	TextView txtCVV2 = (TextView) findViewById(R.id.txtCVV2);
            txtCVV2.setText(Utils.GetCVV2Description(msTransactionResponseData.CVV2_CODE));
        }
        else
        {
        	TableRow trCVV2 = (TableRow) findViewById(R.id.trCVV2); 
        	trCVV2.setVisibility(View.GONE);
        }
        
        if(msTransactionResponseData.AVS_CODE.length() > 0)
        {
        	TextView txtAVS = (TextView) findViewById(R.id.txtAVS);
            txtAVS.setText(Utils.GetAVSDescription(msTransactionResponseData.AVS_CODE));
        }
        else
        {
        	TableRow trAVS = (TableRow) findViewById(R.id.trAVS); 
        	trAVS.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Only RESULT_OK from one of the three known request codes starts work. A cancelled sub-screen
	 * leaves the display unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    // AddTip returns the new tip as the intent action and echoes date, time and media in
	    // extras. These, plus the current invoice and auth code, are kept so the worker can put
	    // them back on the reply.
	    if(requestCode == SUBACTIVITY_ADD_TIP && (resultCode == RESULT_OK))
	    {
	    	showWait();
	    	Bundle b = data.getExtras();
	    	transDate = b.getString("DATE");
	    	transTime = b.getString("TIME");
	    	paymentmedia = b.getString("PAYMENT_MEDIA");

	    	SharedData.invoice = msTransactionResponseData.INVOICE;
	    	SharedData.authcode = msTransactionResponseData.AUTH_CODE;
	    	
	    	new AddTipQueryThread(msTransactionResponseData.CTROUTD, data.getAction()).start();
	    } 
	    else if(requestCode == SUBACTIVITY_COMPLETION && (resultCode == RESULT_OK))
	    {
	    	// Completion returns the base amount as the intent action and the tip as the "tip"
	    	// extra; the worker adds the two.
	    	showWait("Please Wait: Completing Transaction");
	    	
	    	Bundle b = data.getExtras();
	    	String tip = b.getString("tip");
	    	
	    	new CompletionQueryThread(msTransactionResponseData.CTROUTD, data.getAction(), tip).start();
	    } 
	    else if(requestCode == SUBACTIVITY_REFUND && (resultCode == RESULT_OK))
	    {
	    	showWait("Please Wait: Refunding Transaction");
	    	
	    	// A missing FORCE_REFUND extra counts as false, which the worker sends as "0".
	    	boolean isForceRefund = data.getBooleanExtra("FORCE_REFUND", false);
	    	
	    	new RefundQueryThread(msTransactionResponseData.CTROUTD, data.getAction(), isForceRefund).start();
	    }
	}

	@Override
	public int getLayoutXML() {
		return R.layout.transaction_info;
	}
	
	@Override
	protected void onResume() 
	{
		// Checked before super.onResume so that a signature captured on the Signature screen hides
		// the button on return.
		if(SharedData.signature)
		{
			btnSignature.setVisibility(View.GONE);
    		hasSignature = true;
		}
		
		super.onResume();
		
		// Set by the QUIT button or by running out of PIN tries; any resume with the flag set ends
		// this screen.
		if(SharedData.quitpin) finish();
		
		// The timeout applies only when the last pause recorded was this screen. With a grace of 5
		// minutes, 5*60*1000 = 300000 ms: resuming after 4 minutes keeps hasPIN true, while after
		// 6 minutes dialog 7 is shown.
		if(SharedData.currentClass != null && SharedData.currentClass.equals("tinfo"))
		{
			long ct = System.currentTimeMillis();
			long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE)*60*1000);
			
			if(ct >= nt && !SharedData.quitpin)
			{
				SharedData.hasPIN = false;
				// On timeout, card data is cleared except when the current client id is 2.
				if(SharedData.msCurrClientData.mId != 2) SharedData.ClearCard();
				showDialog(7);
			} else
			{
				SharedData.hasPIN = true;
			}

		}
	}
	
	@Override
	protected void onPause() 
	{
		// Records when and from which screen the app left, for the PIN check in onResume. A
		// pending follow-up blanks the marker, and isFollowup resets for the next pause.
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "tinfo";
		if(isFollowup) SharedData.currentClass = "";
		isFollowup = false;
		super.onPause();
	}
	
	/**
	 * Called from the PIN dialog's OK button with the entered text.
	 */
	protected void checkPIN(String ans) {
		
		Database mDB = Database.GetDatabase(this);
		
		if(SharedData.msPIN.equals(ans))
		{
			// A correct PIN restores the full retry count.
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
			
		} else 
		{
			SharedData.msPINRetry--;
			
			// The decrement came first, so this fires on the entry that uses up the last try: the
			// stored PIN is reset and the app is told to quit.
			if(SharedData.msPINRetry == 0)
			{
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			} else
			{
				mDB.UpdateConfigData();
				// The dialog id encodes the tries left as 8 plus the count. For example, 3 left
				// drops to 2 and opens dialog 10; ids 8 to 12 get the retry title in
				// onCreateDialog.
				showDialog(8+SharedData.msPINRetry);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Runs after every attempt, including after ResetPIN and finish.
		mDB.UpdateConfigData();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog alertDialog = null;
		String title = "SECURITY";
		
		// Ids 8 to 12 come from failed attempts, so they get the retry title; id 7 keeps the
		// SECURITY title.
		if(id == 8 || id == 9 || id == 10 || id == 11 || id == 12 ) title = "INVALID PIN - TRY AGAIN";

		if(id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12 )
		{
    		 LayoutInflater factory = LayoutInflater.from(this);
             final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
             final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
             final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
             // The text-entry layout also holds a second PIN field with its label; both are
             // hidden, as only one entry is needed here.
             pin2.setVisibility(View.GONE);
             TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
             pin2txt.setVisibility(View.GONE);
             
             // Not cancelable, so Back cannot skip the check: the user must choose OK or QUIT.
             alertDialog = new AlertDialog.Builder(this)
             .setIcon(R.drawable.alert_dialog_icon)
             .setTitle(title)
             .setView(textEntryView)
             .setCancelable(false)
             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {

             		String ans = String.valueOf(pin.getText());
             		// Cleared because Activity.showDialog reuses the dialog created for an id, so
             		// the next prompt would otherwise still show the old entry.
             		pin.setText("");
                    checkPIN(ans);

                 }
             })
             .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int whichButton) {
                	 // Sets quitpin so every onResume that checks it finishes, then closes this
                	 // screen.
                	 SharedData.quitpin = true;
                	 Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
                	 SharedData.quitpin = true;
                	 finish();
                 }
             })
             .create();
		} else
		{	
		    // Any other id yields no dialog, after a call to UpdateConfigData.
		    Database mDB = Database.GetDatabase(this);
			mDB.UpdateConfigData();
		}
	         
		return alertDialog;
	}
	
	/**
	 * Runs off the main thread. The stored tip is replaced by the new amount only after a
	 * successful reply.
	 */
	class AddTipQueryThread extends Thread 
	{
		private String CTROUTD;
		private String mTipAmount;
		
		public AddTipQueryThread(String ctroutd, String tipAmount)
		{
			CTROUTD = ctroutd;
			mTipAmount = tipAmount;
		}
		
		@Override
		public void run()
		{
			String xmlTransactionData = XMLFactory.GetAddTipTransactionXML(CTROUTD, mTipAmount, msTransactionData.EMAIL_ADDRESS, msTransactionData.SERVER_ID);

			try
			{
		    	InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, xmlTransactionData);
		    	
		    	// A null stream from the POST is reported as a network error without parsing.
		    	if(is==null){
		    		hideWait();
		    		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
		    	}
		    	else
		    	{
			    	// The response parser feeds the transaction parser, which then answers
			    	// IsSuccessResponse and supplies the parsed reply.
			    	XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
					XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser); 
					
					xmlParser.Parse(is);
					
					hideWait();
					
					// A non-success response shows the transmission error.
					if(xmlPmpDataParser.IsSuccessResponse())
					{
						msTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
						// Puts back values from before the request, each only when non-empty, so
						// the new reply still carries the original date, time, media, invoice and
						// auth code.
						if(transDate.length() > 0) msTransactionResponseData.TRANS_DATE = transDate; 
						if(transTime.length() > 0) msTransactionResponseData.TRANS_TIME = transTime; 
						if(paymentmedia.length() > 0) msTransactionResponseData.PAYMENT_MEDIA = paymentmedia; 
						if(SharedData.invoice.length() > 0) msTransactionResponseData.INVOICE = SharedData.invoice; 
						if(SharedData.authcode.length() > 0) msTransactionResponseData.AUTH_CODE = SharedData.authcode;

						// Cleared so a later add-tip starts from empty values.
						SharedData.invoice = "";
						SharedData.authcode = "";
						transDate = "";
						transTime = "";
						paymentmedia = "";
						invoice = "";
						authcode = "";

						// When the old tip is above zero, it is recorded on the tax text: tax
						// "1.00" and old tip "2.00" become "1.00 : Pre-Tip 2.00". An empty or
						// non-numeric old tip throws, and the catch below reports it.
						if(Float.valueOf(msAmountDetails.mTipAmount) > 0)
						{
							msAmountDetails.mTaxAmount += " : Pre-Tip " + msAmountDetails.mTipAmount;
						}
						
						msAmountDetails.mSignature = 0;
						if(hasSignature) msAmountDetails.mSignature = 1;
						
						msAmountDetails.mTotalAmount = msTransactionResponseData.TRANS_AMOUNT;
						// The tip is stored before the empty-to-"0" substitution below, so an
						// empty tip is kept as "" but summed as 0.
						msAmountDetails.mTipAmount = mTipAmount;
						
						if(msAmountDetails.mTotalAmount.length() == 0) msAmountDetails.mTotalAmount = "0";
						if(mTipAmount.length() == 0) mTipAmount = "0";
						// The original amount is the reply total plus the new tip: "10.00" and
						// "2.50" give 12.5, passed to FormatFloatToString.
						msAmountDetails.mOriginalAmount = Utils.FormatFloatToString(Float.parseFloat(msAmountDetails.mTotalAmount) + Float.parseFloat(mTipAmount));
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
					}
					else
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));

		    	} 
		        
		     } 
		     catch (Exception e) 
		     {  
		    	 e.printStackTrace();
		    	 mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
		     }
		}
	}
	
	/**
	 * Completes an authorisation for the base amount plus tip, then replaces the stored amounts
	 * when the server reports success.
	 */
	class CompletionQueryThread extends Thread 
	{
		private String CTROUTD;
		private String mAmount;
		private String mTip;
		
		public CompletionQueryThread(String ctroutd, String amount, String tip)
		{
			CTROUTD = ctroutd;
			mAmount = amount;
			mTip = tip;
		}
		
		@Override
		public void run()
		{	
			// Empty inputs count as zero so parseFloat does not throw on them.
			if(mTip.length() == 0) mTip = "0";
			if(mAmount.length() == 0) mAmount = "0";
			
			float tip = Float.parseFloat(mTip);
			float original = Float.parseFloat(mAmount);
			
			// Worked example: amount "20.00" and tip "3.00" give 23.0, which is formatted and sent
			// as the completion total.
			String total = Utils.FormatFloatToString(original + tip);
			
			String xmlTransactionData = XMLFactory.GetCompletionTransactionXML(CTROUTD, total, msTransactionData.EMAIL_ADDRESS, msTransactionData.SERVER_ID);
	    
			try
			{
			   	InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, xmlTransactionData);
			    	
		    	if(is==null)
		    	{
		    		hideWait();
		    		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
		    	}
		    	else
		    	{	
			    	XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
					XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser); 
					
					xmlParser.Parse(is);
					
					hideWait();
					
					if(xmlPmpDataParser.IsSuccessResponse())
					{
						// A fresh AmountDetails replaces the old one, so any tax text from the
						// previous details is dropped.
						msAmountDetails = new AmountDetails();
						msAmountDetails.mTotalAmount = total;
						msAmountDetails.mTipAmount = mTip;
						msAmountDetails.mOriginalAmount = mAmount;
						if(hasSignature) msAmountDetails.mSignature = 1;
						msTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
					}
					else
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
		    	} 
		    } 
		    catch (Exception e) 
		    {  
		    	e.printStackTrace();
		    	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
		    }
		}
	}
	
	/**
	 * Refunds the given amount, optionally forced, and on success records that amount as both the
	 * total and the original amount.
	 */
	class RefundQueryThread extends Thread 
	{
		private String CTROUTD;
		private String mAmount;
		private String mForceRefund;
		
		public RefundQueryThread(String ctroutd, String amount, boolean isForceRefund)
		{
			CTROUTD = ctroutd;
			mAmount = amount;
			
			// The boolean becomes the "1" or "0" string that GetRefundQueryXML takes.
			if(isForceRefund) mForceRefund = "1"; else mForceRefund = "0";
		}
		
		@Override
		public void run()
		{
			String xmlTransactionData = XMLFactory.GetRefundQueryXML(CTROUTD, mAmount, msTransactionData.EMAIL_ADDRESS, mForceRefund, msTransactionData.SERVER_ID);
	    
			try
			{
			   	InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, xmlTransactionData);
			    	
		    	if(is==null)
		    	{
		    		hideWait();
		    		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
		    	}
		    	else
		    	{	
			    	XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
					XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser); 
					
					xmlParser.Parse(is);
					
					hideWait();
					
					if(xmlPmpDataParser.IsSuccessResponse())
					{
						msAmountDetails = new AmountDetails();
						msAmountDetails.mTotalAmount = mAmount;
						msAmountDetails.mOriginalAmount = mAmount;
						msAmountDetails.mSignature = 0;
						if(hasSignature) msAmountDetails.mSignature = 1;
						msTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
					}
					else
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
		    	} 
		    } 
		    catch (Exception e) 
		    {  
		    	e.printStackTrace();
		    	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
		    }
		}
	}
	
	/**
	 * Voids the transaction by CTROUTD, sending the invoice from the original request data.
	 */
	class VoidQueryThread extends Thread 
	{
		private String CTROUTD;
		
		public VoidQueryThread(String ctroutd)
		{
			CTROUTD = ctroutd;
		}
		
		@Override
		public void run()
	    {
			
			String xmlTransactionData = XMLFactory.GetVoidTransactionXML(CTROUTD, msTransactionData.EMAIL_ADDRESS, msTransactionData.INVOICE, msTransactionData.SERVER_ID);
		    
			try
			{
			    	InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, xmlTransactionData);
			    	
			    	if(is==null)
			    	{
			    		hideWait();
			    		mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
			    	}
			    	else
			    	{	
				    	XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
						XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser); 
						
						xmlParser.Parse(is);
						
						hideWait();
						
						if(xmlPmpDataParser.IsSuccessResponse())
						{
							// Only the reply is replaced; the stored amounts stay as they were for
							// the log row and the redraw.
							msTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
							mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
						}
						else
							mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
			    	} 
			    } 
			    catch (Exception e) 
			    {  
			    	e.printStackTrace();
			    	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
			   }
	    }
	}
}
