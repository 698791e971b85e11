/*
 * Shows a web page whose address arrives as the launching intent's action, with a back button that
 * closes the screen. onPause stores the pause time and tags the shared current class as "web" so
 * that onResume can measure how long the screen was away. If that gap reaches the PIN grace
 * period, onResume clears the PIN flag, clears the card unless the client id is 2, and opens
 * dialog 7. The dialog's OK button passes the entered text to checkPIN, which either restores the
 * retry count or counts down toward quitting.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;

public class MyWebView extends BaseActivity{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	                
        super.onCreate(savedInstanceState);
      
        WebView webView = (WebView) findViewById(R.id.wbWeb);
        String url = getIntent().getAction();
        webView.loadUrl(url);
        
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v){
				finish();
			}
		});
    }

    @Override
    public int getLayoutXML()
    {
      return R.layout.web_view;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// A quit flag set by a failed or cancelled PIN entry closes the screen; finish() does not
		// return early, so the later check skips the prompt.
		if (SharedData.quitpin) finish();
		
		if (SharedData.currentClass != null && SharedData.currentClass.equals("web"))
       {
    	   long ct = System.currentTimeMillis();
   	       // The grace setting is in minutes; for example a value of 5 adds 300000 ms, so resuming
   	       // 300000 ms or more after the pause asks for the PIN.
   	       long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE)*60*1000L );
   		   if ((ct >= nt) && !SharedData.quitpin)
   		   {
   			    SharedData.hasPIN = false;
   			    if (SharedData.msCurrClientData.mId != 2) SharedData.ClearCard();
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
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "web";
		super.onPause();
	}						
	
	protected void checkPIN(final String ans) {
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
		        // The dialog id encodes the remaining retries plus 8. For example, 2 retries left
		        // gives id 10, which onCreateDialog titles as an invalid PIN.
		        showDialog(SharedData.msPINRetry + 8);
  	   		    Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
		    }
		}
		// Runs on every path, so a wrong PIN with retries left saves the config twice.
		mDB.UpdateConfigData();
	}

	@Override    
    protected Dialog onCreateDialog(int id) {
    	String title = "SECURITY";
    	// Ids 8 to 12 are retry prompts; 7 is the first prompt.
    	if ((id == 7 + 1) || (id == 7 + 2) || (id == 7 + 3) || (id == 7 + 4) || (id == 7 + 5))  title = "INVALID PIN - TRY AGAIN";
    	
    	AlertDialog alertDialog = null;   		   
        
    	// Any other id builds no dialog and returns null after saving the config.
    	if ((id == 7) || ((id >= 7 + 1) && (id <= 7 + 5)) )
   		{
    		  LayoutInflater factory = LayoutInflater.from(this);
    		  final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
    		  final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
    		  final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
    		  // The second PIN field and its label stay hidden because only one entry is checked
    		  // here.
    		  pin2.setVisibility(View.GONE);
       		  final TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
       		  pin2txt.setVisibility(View.GONE);
    		  
    		  alertDialog = new AlertDialog.Builder(this)
              .setIcon(R.drawable.alert_dialog_icon)
              .setTitle(title)
              .setView(textEntryView)
              .setCancelable(false)
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                   String ans = String.valueOf(pin.getText());
                   // Clears the field before checking, so a reopened prompt starts empty.
                   pin.setText("");
                   checkPIN(ans);
     	       }
              })
              .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  // Setting the shared quit flag makes onResume close this screen on return.
                  SharedData.quitpin = true;
                  Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
            	  SharedData.quitpin = true;
            	  finish();
              }
              }).create();
   		}
    	else
    	{
   		  Database mDB = Database.GetDatabase(this);
   		  mDB.UpdateConfigData();
   		}
    	
    	return alertDialog;	
    }
}
