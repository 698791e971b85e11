/*
 * Lists the stored transaction log entries from the database. Tapping an entry opens
 * TransactionInfo, and a long press deletes the entry. RefreshLayout loads the rows and builds a
 * new adapter, and the click handlers index the same vector by list position. Like Transaction, it
 * records the pause time and a screen tag in SharedData, and on resume it asks for the PIN again
 * once the grace period has passed.
 */
package solralio.payware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

import solralio.payware.data.AmountDetails;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;
import solralio.payware.data.TransactionLogData;
import solralio.payware.data.TransactionResponseData;
import solralio.payware.listadapter.TransactionLogListAdapter;

public class TransactionLog extends Activity {
	
    private Database mDatabase;
    /**
     * Rows shown by the list, in the order FetchTransactionLogData returns them; replaced on every
     * refresh.
     */
    private Vector<TransactionLogData> mTransactionLogData;
	private TransactionLogListAdapter mTransactionLogListAdapter;
    
    ListView mListView;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView or the platform throws. The flags
        // hide the title bar and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.transaction_log);
        
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back
				finish();
			}
		});
        
        // Get Database Instance
		mDatabase = Database.GetDatabase(this);
		
		mListView = (ListView) findViewById(R.id.lvListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedData.signature = false;
				// The position indexes mTransactionLogData directly, which holds because the
				// adapter is built from this same vector.
				TransactionLogData logData = mTransactionLogData.elementAt(position);
				
				AmountDetails amountDetails = logData.GetAmountDetails();
	    		TransactionData transData = logData.GetTransactionData();
	    		TransactionResponseData responseData = logData.GetTransactionResponseData();
				
				// TransactionInfo takes its data through the static SetData, so the data is
				// rebuilt from the stored row and set before the activity starts.
				TransactionInfo.SetData(responseData, transData, amountDetails);
	    		Intent intent = new Intent(TransactionLog.this, TransactionInfo.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
			}
		});
        // Returning true consumes the long press, so the normal item click does not also fire.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TransactionLog.this);
				builder.setItems(new CharSequence[] {"Delete"}, new DialogInterface.OnClickListener()
			    {
					public void onClick(DialogInterface dialog, int which)
					{
						// Delete
						mDatabase.DeleteTransData( mTransactionLogData.elementAt(position).mId );
						// The row is deleted by its database id, and the reload keeps list
						// positions matching the vector.
						RefreshLayout();
						// Toast
						Toast.makeText(TransactionLog.this, "Success delete log data", Toast.LENGTH_SHORT).show();
					}
			    }
				);
				builder.show();
				return true;
			}
		});
        
        RefreshLayout();
    }
    
    /**
     * Re-queries the database and replaces the adapter instead of updating the old one, keeping
     * mTransactionLogData and the list in step.
     */
    private void RefreshLayout() {
		mTransactionLogData = mDatabase.FetchTransactionLogData();
		mTransactionLogListAdapter = new TransactionLogListAdapter(this, mTransactionLogData);
		mListView.setAdapter(mTransactionLogListAdapter);
	}
    
	protected void onResume() {
		super.onResume();
		
		// quitpin is set by a QUIT or a lockout on any screen, and this closes this screen on
		// resume.
		if (SharedData.quitpin) {
			finish();
		}
		
		// The check runs only when this screen was the last one paused, marked by the "tl" tag.
		// The timeout is the grace minutes times 60000, so a grace of "2" is 120000 ms.
		if (SharedData.currentClass != null) {
			if (SharedData.currentClass.equals("tl") ) {
				long ct = System.currentTimeMillis();
				long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) *60000);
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
	
	/**
	 * Sets the time and tag that onResume reads.
	 */
	protected void onPause() {
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "tl";
		super.onPause();
	}	
	
	/**
	 * Same retry rules as in Transaction: a match resets the count to Settings.PIN_RETRY and a
	 * miss lowers it. At zero the PIN is reset and quitpin is set; otherwise dialog 8 plus the
	 * remaining count is shown. UpdateConfigData runs for every outcome.
	 */
	protected void checkPIN(String ans) {
		Database mDB = Database.GetDatabase(TransactionLog.this);
		if (SharedData.msPIN.equals(ans)) {
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN = true;
		} else {
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0) {
				mDB.ResetPIN();
				Toast.makeText(this, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			} else {
				// Update Config Data
				mDB.UpdateConfigData();
				showDialog(8 + SharedData.msPINRetry);
    			Toast.makeText(this, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}
		
		// Update Config Data
		mDB.UpdateConfigData();
	}	
	
	/**
	 * Ids 7 to 12 build the non-cancellable single-field PIN prompt, with the retry title for 8 to
	 * 12. Any other id calls UpdateConfigData and returns null.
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
			pin2.setVisibility(View.GONE);
			
			TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);
			
			// PIN entry dialog
			return dialog = new AlertDialog.Builder(TransactionLog.this)
				   .setIcon(R.drawable.alert_dialog_icon)
				   .setTitle(title)
				   .setView(textEntryView)
				   .setCancelable(false)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int whichButton) {
					   String ans = String.valueOf(pin.getText());
					   // Clearing the field first lets the cached dialog reopen empty.
					   pin.setText("");
					   checkPIN(ans);
				   }
			   })
			   .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
				   // quitpin makes every screen that checks it in onResume close as well.
				   public void onClick(DialogInterface dialog, int whichButton) {
					   Toast.makeText(TransactionLog.this, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
					   SharedData.quitpin = true;
					   finish();
				   }
			   })
			   .create();
		} else {
			// Update Config Data
			Database mDB = Database.GetDatabase(TransactionLog.this);
			mDB.UpdateConfigData();
			
			return dialog;
		}
	}
}
