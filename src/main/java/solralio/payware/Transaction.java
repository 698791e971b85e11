/*
 * Shows one searched transaction and lets the user void it or complete it with a tip; each request
 * is an XML post made on a worker thread. The record comes in through the static SetData, which
 * must be called before the activity starts because onCreate reads it at once. Worker threads
 * report to mHandler. On success the handler logs the result to the database, passes it to
 * TransactionInfo and closes this screen; on failure it shows a toast. onPause and onResume share
 * timing fields in SharedData so the PIN is asked for again after the grace period.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.xml.sax.InputSource;

import solralio.payware.data.AmountDetails;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;
import solralio.payware.data.TransactionLogData;
import solralio.payware.data.TransactionResponseData;
import solralio.payware.data.TransactionSearchRecordData;

import xml.XMLFactory;
import xml.XMLResponseParser;
import xml.XMLTransactionDataParser;

public class Transaction extends BaseActivity {

	/**
	 * Message codes for mHandler: SEARCH_OK carries an empty string and SEARCH_ERROR the text to
	 * show.
	 */
	private final int SEARCH_OK = 1;
	private final int SEARCH_ERROR = 2;	

	/**
	 * Request code matched against the Completion result in onActivityResult.
	 */
	private final int SUBACTIVITY_COMPLETION = 2;
	
	/**
	 * Static so SetData can fill it before the activity exists; it stays set across instances
	 * until SetData is called again.
	 */
	private static TransactionSearchRecordData mTransactionSearchRecordData;
	private AmountDetails mAmountDetails;
	
	/**
	 * A worker thread sets this just before posting SEARCH_OK, and the handler reads it.
	 */
	private TransactionResponseData msTransactionResponseData;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views and start activities. hideWait runs first for every message, so the wait indicator
	 * closes on each outcome.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	hideWait();
	        switch (msg.what) {
	        case SEARCH_OK:
	        	
	        	// Only the account number is copied in; the log row and TransactionInfo take the
	        	// rest from the response and mAmountDetails. For a void, mAmountDetails is null
	        	// unless a completion set it earlier in this instance.
	        	TransactionData transactionData = new TransactionData();
	     	    transactionData.ACCT_NUM = mTransactionSearchRecordData.ACCT_NUM;
	     	    
	     	    TransactionLogData transactionLogData = new TransactionLogData();
	     	    transactionLogData.CopyData(msTransactionResponseData, transactionData, mAmountDetails);
	    		// The result is stored in the transaction log before TransactionInfo is shown.
	    		Database.GetDatabase(mContext).InsertTransactionLogData(transactionLogData);
	    		
	    		TransactionInfo.SetData(msTransactionResponseData, transactionData, mAmountDetails);
	    		Intent intent = new Intent(Transaction.this, TransactionInfo.class);	    		   
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
	    		
	    		// Closing here means Back from TransactionInfo does not return to this record.
	    		finish();
	        	
	            break;
	        case SEARCH_ERROR:
	        	Toast.makeText(Transaction.this, (String)msg.obj, Toast.LENGTH_LONG).show();
	        	break;
	        }
        }
	};
	
	/**
	 * Must be called before this activity starts, because onCreate and both request buttons read
	 * the stored record.
	 */
	public static void SetData(TransactionSearchRecordData data) {
		mTransactionSearchRecordData = data;
	}	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        Button btnCompletion = (Button) findViewById(R.id.btnCompletion);
        btnCompletion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Transaction.this, Completion.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivityForResult(intent, SUBACTIVITY_COMPLETION);
			}
		});
        
        Button btnVoid = (Button) findViewById(R.id.btnVoid);
        btnVoid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWait("Please Wait: Voiding...");
				new VoidQueryThread( mTransactionSearchRecordData.CTROUTD ).start();
			}
		});
        
        // Both requests are keyed by CTROUTD, so with an empty one the Completion and Void buttons
        // are disabled.
        if (mTransactionSearchRecordData.CTROUTD.length() <= 0) {
        	Utils.DisableButton( btnCompletion );
        	Utils.DisableButton( btnVoid );
        }
        
        TextView txtCTROUTD = (TextView) findViewById(R.id.txtCTROUTD);
        txtCTROUTD.setText(mTransactionSearchRecordData.CTROUTD);
        
        TextView txtAuthCode = (TextView) findViewById(R.id.txtAuthCode);
        txtAuthCode.setText(mTransactionSearchRecordData.AUTH_CODE);
        
        TextView txtType = (TextView) findViewById(R.id.txtType);
        txtType.setText(mTransactionSearchRecordData.COMMAND);
        
        TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
        // RESULT_CODE is shown through Utils.GetStatusDescription; every other field is shown as
        // stored.
        txtStatus.setText(Utils.GetStatusDescription(mTransactionSearchRecordData.RESULT_CODE));
        
        TextView txtTotalCharge = (TextView) findViewById(R.id.txtTotalCharge);
        txtTotalCharge.setText(mTransactionSearchRecordData.TRANS_AMOUNT);
        
        TextView txtCardType = (TextView) findViewById(R.id.txtCardType);
        txtCardType.setText(mTransactionSearchRecordData.PAYMENT_MEDIA);
        
        TextView txtPaymentType = (TextView) findViewById(R.id.txtPaymentType);
        txtPaymentType.setText(mTransactionSearchRecordData.PAYMENT_TYPE);

        TextView txtDate = (TextView) findViewById(R.id.txtDate);
        txtDate.setText(mTransactionSearchRecordData.TRANS_DATE);
        
        TextView txtTime = (TextView) findViewById(R.id.txtTime);
        txtTime.setText(mTransactionSearchRecordData.TRANS_TIME);
        
        TextView txtAccount = (TextView) findViewById(R.id.txtAccount);
        txtAccount.setText(mTransactionSearchRecordData.ACCT_NUM);
        
        TextView txtInvoice = (TextView) findViewById(R.id.txtInvoice);
        txtInvoice.setText(mTransactionSearchRecordData.INVOICE);
        
        TextView txtProcessor = (TextView) findViewById(R.id.txtProcessor);
        txtProcessor.setText(mTransactionSearchRecordData.PROCESSOR_ID);
        
        TextView txtStatusCode = (TextView) findViewById(R.id.txtStatusCode);
        txtStatusCode.setText(mTransactionSearchRecordData.STATUS_CODE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Completion returns the original amount in the intent action and the tip in the "tip"
        // extra. Only RESULT_OK starts the request, so a cancelled Completion sends nothing.
        if (requestCode == SUBACTIVITY_COMPLETION) {
        	if (resultCode == RESULT_OK) {
        		showWait("Please Wait: Completion");
        		new CompletionQueryThread( mTransactionSearchRecordData.CTROUTD, data.getAction(), (data.getExtras().getString("tip")) ).start();
        	}
        }
    }

	@Override
	public int getLayoutXML() {
		return R.layout.transaction;
	}
	
	/* 1st Time Use */
	protected void onResume() {
		super.onResume();
		
		// quitpin is set by a QUIT or a lockout, and this closes the screen on resume.
		if (SharedData.quitpin) {
			finish();
		}
		
		// The PIN check runs only when the last pause came from this screen, marked by the "trans"
		// tag. Example: a grace of "5" gives 300000 ms. A resume 300000 ms or more after the pause
		// clears hasPIN, clears card data unless the client id is 2, and shows PIN dialog 7; a
		// sooner resume keeps hasPIN true.
		if (SharedData.currentClass != null) {
			if (SharedData.currentClass.equals("trans") ) {
				long ct = System.currentTimeMillis();
				long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) *60000);
				if (ct >= nt && !SharedData.quitpin) {
					SharedData.hasPIN = false;
					if (SharedData.msCurrClientData.mId != 2)
						SharedData.ClearCard();
					showDialog(7);
				} else {
					SharedData.hasPIN = true;
				}
			}
		}
	}
	
	/**
	 * Records the pause time and screen tag that onResume compares against.
	 */
	protected void onPause() {
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "trans";
		super.onPause();
	}	
	
	/**
	 * Compares the entry with SharedData.msPIN. A match restores the retry count to
	 * Settings.PIN_RETRY. A miss lowers the count: at zero the PIN is reset, quitpin is set and
	 * the screen closes; otherwise the prompt is shown again with id 8 plus the remaining count,
	 * so 3 left gives dialog 11. UpdateConfigData runs at the end for every outcome.
	 */
	protected void checkPIN(String ans) {
		Database mDB = Database.GetDatabase(Transaction.this);
		if (SharedData.msPIN.equals(ans)) {
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		} else {
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0) {
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			} else {
				// Update Config Data
				mDB.UpdateConfigData();
				// Android caches managed dialogs by id, so a different id for each remaining count
				// builds a new prompt with the retry title. Ids up to 12 are handled, which covers
				// up to 4 remaining.
				showDialog(8 + SharedData.msPINRetry);
    			Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Update Config Data
		mDB.UpdateConfigData();
	}	
	
	/**
	 * Builds the non-cancellable PIN prompt for ids 7 to 12: id 7 is titled SECURITY, and 8 to 12
	 * INVALID PIN. Any other id only calls UpdateConfigData and returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		final EditText pin;
		final EditText pin2;
		
		String title = "SECURITY";
		if ((id == 8) || (id == 9) || (id == 10) || (id == 11) || (id == 12)) 
			title = "INVALID PIN - TRY AGAIN";
		
		if ((id == 7) || (id == 8) || (id == 9) || (id == 10) || (id == 11) || (id == 12)) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			pin = (EditText)textEntryView.findViewById(R.id.pin);
			pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
			// Only the first PIN field is used here, so the second field and its label are hidden.
			pin2.setVisibility(View.GONE);
			
			TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);
			
			// PIN entry dialog
			return dialog = new AlertDialog.Builder(Transaction.this)
				   .setIcon(R.drawable.alert_dialog_icon)
				   .setTitle(title)
				   .setView(textEntryView)
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   // The field is cleared before the check so the cached dialog reopens empty.
				   public void onClick(DialogInterface dialog, int whichButton) {
					   String ans = String.valueOf(pin.getText());
					   pin.setText("");
					   checkPIN(ans);
				   }
			   })
			   .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
				   // QUIT sets quitpin, so this screen and others that check it in onResume close.
				   public void onClick(DialogInterface dialog, int whichButton) {
					   	SharedData.quitpin = true;
					   	Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
					   	SharedData.quitpin = true; 
	   					finish();
				   }
			   })
			   .create();
		} else {
			// Update Config Data
			Database mDB = Database.GetDatabase(Transaction.this);
			mDB.UpdateConfigData();
			
			return dialog;
		}
	}	
	
	/**
	 * Voids the transaction with the given CTROUTD. A response that parses but is not a success
	 * shows the error toast.
	 */
	class VoidQueryThread extends Thread
	{
		private String CTROUTD;

		public VoidQueryThread(String ctroutd) {
			CTROUTD = ctroutd;
		}

		/**
		 * Posts the void XML to SharedData.msServerURL. A null InputSource and a parsed
		 * non-success response both report the network error text. A success stores the parsed
		 * response and posts SEARCH_OK, and any exception posts its message.
		 */
		public void run() {
			String requestXml = XMLFactory.GetVoidTransactionXML(CTROUTD, "", "", "");
			try {
				// Send void request
				InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, requestXml);
				if (is == null) {
					hideWait();
					mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
				} else { 
					// Parse
					XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
					// XMLResponseParser runs the parse while XMLTransactionDataParser collects the
					// fields; those fields are read only after Parse returns.
					XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
					xmlParser.Parse(is);
					hideWait();
					
					// Check Response parser has parse all data required before continue
					if (xmlPmpDataParser.IsSuccessResponse() == true) {
						msTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
						
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
					}
					else
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
					
				}
			} catch (Exception e) {
				 e.printStackTrace();
				 mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
			}
		}
	}
	
	/**
	 * Completes the transaction, sending the original amount plus the tip as the new total.
	 */
	class CompletionQueryThread extends Thread
	{
		private String CTROUTD;
		private String mAmount, mTip;

		public CompletionQueryThread(String ctroutd, String amount, String tip) {
			CTROUTD = ctroutd;
			mAmount = amount;
			mTip = tip;
		}

		/**
		 * An empty amount or tip counts as "0" before parsing. Example: amount "20.00" and tip
		 * "3.00" give a float total of 23.0. That total is formatted by Utils.FormatFloatToString
		 * and sent as the completion amount.
		 */
		public void run() {
			if (mTip.length() == 0)
				mTip = "0";
			if (mAmount.length() == 0)
				mAmount = "0";
			
			float tip = Float.parseFloat(mTip);
			float original = Float.parseFloat(mAmount);
			String total = Utils.FormatFloatToString(original + tip);
			
			String requestXml = XMLFactory.GetCompletionTransactionXML(CTROUTD, total, "", "");
			try {
				// Send completion request
				InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, requestXml);
				if (is == null) {
					hideWait();
					mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
				} else { 
					// Parse
					XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
					XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
					xmlParser.Parse(is);
					hideWait();
					
					// Check Response parser has parse all data required before continue
					if (xmlPmpDataParser.IsSuccessResponse() == true) {
						
						// Amounts are kept as strings for the log and TransactionInfo: the
						// formatted total, plus the tip and original amount as entered (or "0").
						mAmountDetails = new AmountDetails();
						
						mAmountDetails.mTotalAmount = total;
						mAmountDetails.mTipAmount = mTip;
						mAmountDetails.mOriginalAmount = mAmount;
						msTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
						
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
					}
					else
						mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
					
				}
			} catch (Exception e) {
				 e.printStackTrace();
				 mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
			}
		}
	}	
}
