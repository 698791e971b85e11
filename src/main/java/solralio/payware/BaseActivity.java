/*
 * Base for the app's full-screen activities: onCreate hides the title bar, goes full screen and
 * sets the layout a subclass names through getLayoutXML. The class also supplies a counted
 * progress dialog through showWait and hideWait, backed by a 20-second timeout posted on a
 * Handler.
 */
package solralio.payware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends Activity
{
	protected Activity mActivity;
	protected Activity mContext;
	private ProgressDialog mPD;
	private Handler mHandler = new Handler();
	private int hideWaitCounter = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = this;
		mContext = this;
		// Window features must be requested before setContentView, so this step precedes the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int content_layout_id = getLayoutXML();
		if(content_layout_id != -1)
		{
			setContentView(content_layout_id);
		}
	}
	
	protected void ShowSimpleDialog(String title, String message)
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setMessage(message);
    	builder.setCancelable(false)
           .setPositiveButton("OK", null);
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	/**
	 * Subclasses override this; -1 means no layout is set.
	 */
	public int getLayoutXML()
	{
		return(-1);
	}
	
	/**
	 * Each call counts one outstanding wait, on the dialog already showing or a new one. After 20 s
	 * the timeout task drops one count, as if hideWait had been called.
	 */
	void showWait(String txt) {
		
		// A new dialog is made only when none is showing; otherwise the showing one just gets the
		// new text.
		if (mPD == null || !mPD.isShowing())
			mPD = new ProgressDialog(this);
		mPD.setCancelable(false);
		mPD.setCanceledOnTouchOutside(false);
		mPD.setMessage(txt);

		mPD.show();
		
		mHandler.postDelayed(mUpdateTimeTask,20000);
		hideWaitCounter++;
	}
	void showWait() {
		showWait("Please wait...");
	}
	
	/**
	 * Only the call that takes the count from 1 to 0 closes the dialog and removes all pending
	 * timeouts. For example, two showWait calls leave a count of 2; the first hideWait leaves 1
	 * and the dialog stays.
	 */
	void hideWait() {
		if (hideWaitCounter==1) {
			hideWaitCounter--;
			mHandler.removeCallbacks(mUpdateTimeTask);
			if (mPD != null && mPD.isShowing())
				mPD.cancel();
		} else if (hideWaitCounter>1) {
			hideWaitCounter--;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Stops pending timeouts and dismisses a showing dialog, so neither outlives the
		// activity's window.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mPD != null && mPD.isShowing())
			mPD.dismiss();
		super.onDestroy();
	}
	
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			// Takes the same count step as hideWait, but leaves other pending timeouts queued.
			if (hideWaitCounter==1) {
				hideWaitCounter--;			
				if (mPD != null && mPD.isShowing())
					mPD.cancel();
			} else if (hideWaitCounter>1) {
				hideWaitCounter--;
			}
		}
	};
	
}
