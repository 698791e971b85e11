/*
 * Shows a day's summary records in a list, lets the user email them, and asks for the PIN again
 * after an idle grace period. The records come from the static value set by SetData, which must be
 * called before the screen starts. onPause stores the pause time and the tag "ds" in SharedData.
 * onResume checks that time against the grace period and, once it has passed, opens the PIN prompt
 * built by onCreateDialog, whose OK button passes the entry to checkPIN. The shared quitpin flag,
 * set by QUIT or by too many wrong PINs, closes this screen on its next resume.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.DaySummaryResponseData;
import solralio.payware.data.SharedData;
import solralio.payware.listadapter.DaySummaryListAdapter;

public class DaySummary extends ListActivity {
    /**
     * Set through SetData before the screen starts; without it (after the process was killed)
     * onResume closes the screen.
     */
    private static DaySummaryResponseData msDaySummaryResponseData;
    /**
     * Rebuilt on every resume from the static summary records, so a new SetData value shows up the
     * next time the screen comes back.
     */
    private DaySummaryListAdapter mDaySummaryListAdapter;

    public static void SetData(DaySummaryResponseData daySummaryResponseData)
    {
        // Held in a static field, so the value stays until the next call or until the process
        // dies.
        msDaySummaryResponseData = daySummaryResponseData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

    	// Android needs window features requested before setContentView, which is why this comes
    	// first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	setContentView(R.layout.day_summary);

        // Register back button handler.
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
                // Close this screen.
                finish();
            }
        });
        
        // Register email button handler.
        Button btnEmail = (Button) findViewById(R.id.btnEmail);
        btnEmail.setOnClickListener(new View.OnClickListener() {           
            public void onClick(View v) {
                // Build email intent and launch it.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PAYware day summary");
                // The body is built from the same record vector that the list shows.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        Utils.GetEmailBodyFromSummaryRecord(msDaySummaryResponseData.mDaySummaryRecordDataVector));
                // createChooser makes Android show an app picker each time instead of using a
                // default handler.
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            }
        });
    }
    @Override
    protected void onResume() {    	
    	super.onResume();
    	
    	// quitpin is set when the user quits PIN entry or runs out of tries on this or another
    	// screen, so each screen that checks it finishes as it resumes.
    	if (SharedData.quitpin)
    		finish();
    	
    	// A process killed in the background comes back without the summary: the screen closes.
    	if (msDaySummaryResponseData == null) {
    		finish();
    		return;
    	}
    	
    	// Create a new list adapter.
        mDaySummaryListAdapter = new DaySummaryListAdapter(this, 
                                                             msDaySummaryResponseData.mDaySummaryRecordDataVector);
        // Rebuilding the adapter here, not in onCreate, picks up any summary replaced through
        // SetData while the screen was paused.
        setListAdapter(mDaySummaryListAdapter);

        // currentClass stays null until some screen's onPause has set it, so before any pause the
        // PIN check is skipped.
        if (SharedData.currentClass == null) {
    		return;
    	}

    	// Check to see if security is required.
        if (SharedData.currentClass.equals("ds"))
        {
        	// The check runs only when "ds" was the last tag stored, that is, when this screen was
        	// the last to pause. The grace setting is in minutes: 5 becomes 300000 ms, so a pause
        	// at time T stays unlocked until T + 300000.
        	long currentTime = System.currentTimeMillis();
        	
        	// Determine when the security grace period ends.
	        long securityPeriod = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60 * 1000);

	        // Check if security has elapsed.
	        if (currentTime >= securityPeriod && !SharedData.quitpin)
	        {
	        	// Past the deadline, hasPIN drops to false and dialog 7, titled SECURITY, asks for
	        	// the PIN.
	        	SharedData.hasPIN = false;
				if (SharedData.msCurrClientData.mId != 2)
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
    protected void onPause() {
    	// Stored on every pause so that the next onResume measures idle time from this moment.
    	SharedData.currentSleepTime = System.currentTimeMillis();
    	SharedData.currentClass = "ds";
    	super.onPause();
    }    
    /**
     * Called from the PIN prompt's OK button. A match refills the retry count from
     * Settings.PIN_RETRY. Each miss costs one try and reopens the prompt as dialog id tries-left +
     * 8: with 3 tries left, a miss leaves 2 and shows dialog 10. Reaching 0 resets the stored PIN,
     * sets quitpin and closes the screen.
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
				Toast.makeText(this, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin = true;
				finish();
			}
			else
			{
				mDB.UpdateConfigData();
				showDialog(SharedData.msPINRetry + 8);
				Toast.makeText(this, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		}	    		
		
		mDB.UpdateConfigData();
	}
	
    /**
     * Id 7 is the first PIN prompt, and ids 8 to 12 are retry prompts that differ only in title.
     * Any other id saves the config and returns no dialog. Activity keeps each created dialog and
     * shows the same one again for that id.
     */
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog = null;
    	
    	String title = "SECURITY";
    	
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
        	// The shared entry layout has a second PIN field and label for confirmation; a plain
        	// check needs only one, so both are hidden.
        	pin2.setVisibility(View.GONE);
        	TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
        	pin2txt.setVisibility(View.GONE);
        	    
        	// Not cancelable, so the back key cannot skip the check; only OK or QUIT closes it.
        	dialog = new AlertDialog.Builder(this)
        	    .setIcon(R.drawable.alert_dialog_icon)
        	    .setTitle(title)
        	    .setView(textEntryView)
        	    .setCancelable(false)
        	    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int whichButton) {
        	        	String ans = String.valueOf(pin.getText());
        	        	// Cleared before checking because the same cached dialog is shown again on
        	        	// the next prompt.
        	        	pin.setText("");
        	        	checkPIN(ans);
        	        }
        	    })
        	    .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
        	        public void onClick(DialogInterface dialog, int whichButton) {
        	        	Toast.makeText(DaySummary.this, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
        	        	// Setting quitpin makes every screen that checks it in onResume finish as
        	        	// it comes back.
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
