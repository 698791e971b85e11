/*
 * Shows a web page, whose address comes as the "URL" intent extra, in a full-screen WebView with
 * JavaScript on, and keeps followed links inside that view. The inner WebViewClient shows one
 * cancelable "Loading" dialog when a page starts and clears it when the page finishes. The back
 * key either dismisses that dialog or closes the screen. Leaving through the Done button or
 * onPause sets SharedData.currentSleepTime one minute ahead. checkPIN and onCreateDialog run the
 * same PIN re-prompt cycle over SharedData as the voice authorisation screen.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;

public class WebViewActivity extends BaseActivity {
	
	/**
	 * Non-null from the start of a page load: onPageStarted creates it only when it is null, and
	 * onPageFinished dismisses it and sets it back to null.
	 */
	private ProgressDialog myProgressDialog=null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.web_view);
        
        String url="";
        Bundle extras=getIntent().getExtras();
		if(extras!=null){
			url=extras.getString("URL");
		}
        
        Button btnDone=(Button) findViewById(R.id.btnBack);
        btnDone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The sleep time is set 60000 ms ahead, so any timeout measured from it starts one
				// minute after the user leaves.
				SharedData.currentSleepTime = System.currentTimeMillis()+60000;
				WebViewActivity.this.finish();
				
			}
		});
        
        
        WebView wv = (WebView) findViewById(R.id.wbWeb);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebLinkWebViewClient());
        wv.loadUrl(url);
        

    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		// While a loader reference is held, back only dismisses it and keeps the page; with no
		// reference, back closes the activity.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			
			if (myProgressDialog!=null) {
				
				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}
				
			}else {
				WebViewActivity.this.finish();
			}
			
			
		}
		
		return false;
	}
	

	
	/** When an activity is on top again */
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/** When an activity loses focus */
	@Override
	protected void onPause() {
		// This matches the Done button, but unlike the voice screen it does not set currentClass.
		SharedData.currentSleepTime = System.currentTimeMillis()+60000;

		super.onPause();
	}
	
	/**
	 * This follows the same retry rules as the voice screen but shows its toasts through mContext.
	 * For example, 2 retries left and a wrong PIN leaves 1 and shows dialog id 9.
	 */
	protected void checkPIN(String ans) {
		Database mDB = Database.GetDatabase(this);
		
		if (SharedData.msPIN.equals(ans)) {
			SharedData.msPINRetry = Settings.PIN_RETRY;
			SharedData.hasPIN=true;
		} else {
			SharedData.msPINRetry--;
			if (SharedData.msPINRetry == 0)
			{
				mDB.ResetPIN();
				Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
				SharedData.quitpin=true;
				finish();
			}
			else
			{
				//Save the PIN retry value
				mDB.UpdateConfigData();
				
				//Prompt the user to enter the PIN again
				showDialog(SharedData.msPINRetry+8);
				Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
			}
		
		}

		//Save the PIN retry value
		mDB.UpdateConfigData();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String title = "SECURITY";
		AlertDialog alertDialog = null;

		switch (id) {
		case 7:
			title = "SECURITY";
			break;
	
		case 8:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 9:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 10:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 11:
			title = "INVALID PIN - TRY AGAIN";
			break;
		case 12:
			title = "INVALID PIN - TRY AGAIN";
			break;
	
		}

		// Ids 7 to 12 share one PIN-entry dialog that differs only in title; the second field is
		// hidden and back cannot dismiss it.
		if (id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);	
			final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
			pin2.setVisibility(View.GONE);
			TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);
			alertDialog = new AlertDialog.Builder(this)
										.setIcon(R.drawable.alert_dialog_icon)
										.setTitle(title)
										.setView(textEntryView)
										.setCancelable(false)
										.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int whichButton) {
														String ans = String.valueOf(pin.getText()); 
														pin.setText("");
														checkPIN(ans);
														
													}
												})
											.setNegativeButton("QUIT",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int whichButton) {
														// QUIT raises quitpin and finishes, which the voice
														// screen's onResume also reacts to.
														SharedData.quitpin=true;
														Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
														SharedData.quitpin=true;
														finish();
														
													}
									})
									.create();
			}
			else{
					// Any other id yields a null dialog and only saves the config.
					Database mDB = Database.GetDatabase(this);
					mDB.UpdateConfigData();
				
				}

	return alertDialog;
		}
	
	/**
	 * Calling loadUrl and returning true keeps every link in this view instead of handing it to
	 * another app.
	 */
	private class WebLinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if(myProgressDialog!=null){
				myProgressDialog.dismiss();
				myProgressDialog=null;
			}
			
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The dialog is dismissed but the reference is kept, so onPageStarted shows no new
			// loader and back keeps taking the dismiss branch until onPageFinished sets it to
			// null.
			if (myProgressDialog!=null) {
				
				myProgressDialog.dismiss();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The guard stops redirects and repeated starts from stacking dialogs; the true
			// argument makes the progress indeterminate.
			if (myProgressDialog==null) {
				
				myProgressDialog=ProgressDialog.show(WebViewActivity.this, "", "Loading",true);
				myProgressDialog.setCancelable(true);
	
			}
		
		}
		
	}
	

}
