/*
 * Android screen that collects transaction search criteria (an identifier field, an amount range,
 * a date range and an invoice number), posts them as an XML query to SharedData.msServerURL on a
 * worker thread, and opens TransactionSearchResult with the parsed reply. A shared focus listener
 * tracks which field is active and opens date pickers. The keypad callbacks OnInput, OnDel and
 * OnTab edit or move from that field, passing amount fields to AmountInputHelper. The worker
 * thread reports back to the UI thread through mHandler. onPause and onResume share a timestamp
 * and a class tag in SharedData so that a return after the grace period asks for the PIN again,
 * using dialog ids 7 to 12.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.xml.sax.InputSource;

import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionSearchResponseData;
import solralio.payware.view.InputView;

import xml.XMLFactory;
import xml.XMLResponseParser;
import xml.XMLTransactionSearchResponseDataParser;

public class TransactionSearch extends BaseActivity implements InputView.KeyboardInputListener
{
	private EditText mEtCTROUTD;
	private View mVInputView;
	private EditText mEtDateTo;
	private EditText mEtDateFrom;
	private EditText mEtAmountTo;
	private EditText mEtAmountFrom;
	private EditText mEtInvoice;
	/**
	 * The form field that currently has focus, or null once a form field loses it; every keypad
	 * callback acts on this field.
	 */
	private EditText mActiveEditText;
	/**
	 * Date picker dialog ids; the PIN prompts use ids 7 to 12, so these cannot collide with them.
	 */
	private final int FROM_DATE_DIALOG_ID = 0;
	private final int TO_DATE_DIALOG_ID = 1;
	/**
	 * Message.what codes that the worker thread sends to mHandler.
	 */
	private final int SEARCH_OK = 0;
	private final int SEARCH_ERROR = 1;
	private AmountInputHelper mAmountFromHelper;
	private AmountInputHelper mAmountToHelper;
	/**
	 * Written by the worker thread before it posts SEARCH_OK, and read on the UI thread in
	 * mHandler.
	 */
	private TransactionSearchResponseData mTransactionSearchResponseData;
	private InputView mInputView;

	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus) 
		{
			boolean isViewInput =  v == mEtCTROUTD ||
									v == mEtAmountFrom ||
									v == mEtAmountTo ||
									v == mEtDateFrom ||
									v == mEtDateTo ||
									v == mEtInvoice;

			if(isViewInput)
			{
				if(hasFocus)
				{
					mActiveEditText = (EditText)v;
				}
				else
				{
					mActiveEditText = null;
				}
			}

			// Any focus change reopens the keypad panel, even after btnHide has hidden it.
			if(mVInputView.getVisibility() == View.GONE)
			{
				mVInputView.setVisibility(View.VISIBLE);
			}

			// Focusing a date field opens its picker, so tabbing into a date field also pops one
			// up.
			if(hasFocus && v == mEtDateFrom)
			{
				showDialog(FROM_DATE_DIALOG_ID);
			}
			else if(hasFocus && v == mEtDateTo)
			{
				showDialog(TO_DATE_DIALOG_ID);
			}
		}
	};
	/**
	 * Month values are zero-based, as Calendar and DatePicker give them; GetDateString adds one
	 * for display.
	 */
	private int mFromYear;
	private int mFromMonth;
	private int mFromDay;
	private DatePickerDialog.OnDateSetListener mFromDateSetListener =
	    new DatePickerDialog.OnDateSetListener() 
	{
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) 
	    {
	        mFromYear = year;
	        mFromMonth = monthOfYear;
	        mFromDay = dayOfMonth;
	        // UpdateDisplay rewrites both date fields, so setting one date also refreshes the
	        // other.
	        UpdateDisplay();
	    }
	};
	private int mToYear;
	private int mToMonth;
	private int mToDay;    
	private DatePickerDialog.OnDateSetListener mToDateSetListener =
	    new DatePickerDialog.OnDateSetListener() 
	{
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) 
	    {
	        mToYear = year;
	        mToMonth = monthOfYear;
	        mToDay = dayOfMonth;
	        UpdateDisplay();
	    }
	};	
	
	/** Called when the activity is first created. */
 
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        mInputView = new InputView(this, this);
 
		// The container that btnHide toggles and that the focus listener makes visible again.
		mVInputView = findViewById(R.id.llInputView);

		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				finish();
			}
		});

		Button btnHide = (Button)findViewById(R.id.btnHide);
		btnHide.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				if(mVInputView.getVisibility() == View.GONE)
				{
					mVInputView.setVisibility(View.VISIBLE);
				}
				else
				{
					mVInputView.setVisibility(View.GONE);
				}
			}
		});
 
		mEtCTROUTD = (EditText)findViewById(R.id.etCTROUTD);
		// TYPE_NULL keeps the system soft keyboard from editing the field, so text arrives only
		// through the keypad callbacks below.
		mEtCTROUTD.setInputType(InputType.TYPE_NULL);
		mEtCTROUTD.setOnFocusChangeListener(mOnFocusChangeListener);

		mEtAmountFrom = (EditText)findViewById(R.id.etAmountFrom);
		mEtAmountFrom.setInputType(InputType.TYPE_NULL);
		mEtAmountFrom.setOnEditorActionListener(null);
		mEtAmountFrom.setOnFocusChangeListener(mOnFocusChangeListener);
		// Amount fields are edited through their helper: OnInput and OnDel call Add and Subtract
		// on it instead of changing the text directly.
		mAmountFromHelper = new AmountInputHelper(mEtAmountFrom);

		mEtAmountTo = (EditText)findViewById(R.id.etAmountTo);
		mEtAmountTo.setInputType(InputType.TYPE_NULL);
		mEtAmountTo.setOnEditorActionListener(null);
		mEtAmountTo.setOnFocusChangeListener(mOnFocusChangeListener);
		mAmountToHelper = new AmountInputHelper(mEtAmountTo);
		
		mEtDateFrom = (EditText)findViewById(R.id.etDateFrom);
		mEtDateFrom.setInputType(InputType.TYPE_NULL);
		mEtDateFrom.setOnFocusChangeListener(mOnFocusChangeListener);

		mEtDateTo = (EditText)findViewById(R.id.etDateTo);
		mEtDateTo.setInputType(InputType.TYPE_NULL);
		mEtDateTo.setOnFocusChangeListener(mOnFocusChangeListener);

		mEtInvoice = (EditText)findViewById(R.id.etInvoice);
		mEtInvoice.setInputType(InputType.TYPE_NULL);
		mEtInvoice.setOnFocusChangeListener(mOnFocusChangeListener);
		
		Button btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The search button only asks for confirmation; the query thread starts from that
				// dialog's OK button.
				ShowConfirmationMessage("Transaction Search", "Request Transaction Search from PAYware Connect?");
			}
		});

		// get the current date
        Calendar c = Calendar.getInstance();
        
        // Both ends of the date range start at today's date.
        mFromYear = mToYear = c.get(Calendar.YEAR);
        mFromMonth = mToMonth = c.get(Calendar.MONTH);
        mFromDay = mToDay = c.get(Calendar.DAY_OF_MONTH);

        // display the current date (this method is below)
        UpdateDisplay();
    }

    private void UpdateDisplay() 
    {
        mEtDateFrom.setText(GetDateString(mFromMonth, mFromDay, mFromYear));
        mEtDateTo.setText(GetDateString(mToMonth, mToDay, mToYear));
    }
	
    /**
     * Builds year.MM.dd with zero padding. The month is zero-based, so the test month < 9 pads
     * months 0 to 8, which display as 1 to 9. Month 8 with day 7 ends in .09.07, and month 9 ends
     * in .10.
     */
    private String GetDateString(int month, int day, int year) 
    {
        String dateString = "";
        dateString += String.valueOf(year);
        dateString += ".";

        if (month < 9)
        {
            dateString += "0";      	
        }
        
        dateString += String.valueOf(month+1);
        dateString += ".";

        if (day < 10)
        {
            dateString += "0";      	
        }

        dateString += String.valueOf(day);

        return dateString;    	
    }

	public int getLayoutXML()
	{
		return R.layout.transaction_search;
	}

	/**
	 * Does nothing when no field is active or the field is empty. Amount fields call their
	 * helper's Subtract, and other fields drop their last character.
	 */
	public void OnDel() 
	{
		if(mActiveEditText != null && mActiveEditText.getText().toString().length() > 0)
		{
			if(mActiveEditText == mEtAmountFrom)
			{
				mAmountFromHelper.Subtract();
			}
			else if(mActiveEditText == mEtAmountTo)
			{
				mAmountToHelper.Subtract();
			}
			else if(mActiveEditText.getText().toString().length() > 0)
			{
				String tmp = mActiveEditText.getText().toString();
				mActiveEditText.setText(tmp.substring(0, tmp.length() - 1));
			}
		}
	}

	/**
	 * Appends the whole decimal text of value, so 7 adds "7"; amount fields pass the value to
	 * their helper instead.
	 */
	public void OnInput(int value)
	{
		if(mActiveEditText != null)
		{
			if(mActiveEditText == mEtAmountFrom)
			{
				mAmountFromHelper.Add(value);
			}
			else if(mActiveEditText == mEtAmountTo)
			{
				mAmountToHelper.Add(value);
			}
			else
			{
				mActiveEditText.append(String.valueOf(value));
			}
		}
	}

	/**
	 * Cycles focus through the six fields in screen order and wraps from the invoice back to the
	 * identifier field; it does nothing when no field is active.
	 */
	public void OnTab() 
	{
		if(mActiveEditText == mEtCTROUTD)
		{
			mEtAmountFrom.requestFocus(); 
		}
		else if(mActiveEditText == mEtAmountFrom)
		{
			mEtAmountTo.requestFocus(); 
		}
		else if(mActiveEditText == mEtAmountTo)
		{
			mEtDateFrom.requestFocus(); 
		}
		else if(mActiveEditText == mEtDateFrom)
		{
			mEtDateTo.requestFocus(); 
		} 
		else if(mActiveEditText == mEtDateTo)
		{
			mEtInvoice.requestFocus(); 
		}
		else if(mActiveEditText == mEtInvoice)
		{
			mEtCTROUTD.requestFocus(); 
		}
	}

	private void ShowConfirmationMessage(String title, String message)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(message);
		// The dialog cannot be cancelled by going back; only OK starts the search, and Cancel,
		// with a null listener, just closes the dialog.
		builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				showWait("Please Wait: Transaction in Progress.");
				// The network request runs off the UI thread, and its outcome comes back through
				// mHandler.
				new TransactionSearchQueryThread().start();
			}
		});
		
		builder.setNegativeButton("Cancel", null);
		
		AlertDialog alert = builder.create();

		alert.show();
	} 
	
	
	// Override methods
	protected void onResume()
	{
		super.onResume();

		// quitpin is set by a QUIT press or by exhausted PIN retries, and it closes this screen
		// whenever it is shown again.
		if (SharedData.quitpin) 
		{
			finish();
		}

		if (SharedData.currentClass != null) 
		{
			// "ts" is the tag that onPause writes, so the grace check runs only when this screen
			// was the last one paused.
			if (SharedData.currentClass.equals("ts")) 
			{
				long currentTime = System.currentTimeMillis();
				// The deadline is the pause time plus the grace value in minutes times 60000 ms; a
				// grace value of 5 allows 300000 ms.
				Long sleepDeadline = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60000);
				if (currentTime >= sleepDeadline && !SharedData.quitpin) 
				{	
					SharedData.hasPIN = false;
					// Card data is kept when the client data's mId is 2 and cleared otherwise.
					if(SharedData.msCurrClientData.mId != 2)
					{
						SharedData.ClearCard();
					}

					// Id 7 is the first PIN prompt, titled SECURITY.
					showDialog(7);
				} 
				else 
				{
					SharedData.hasPIN = true;
				}
			}
		}
	}
	
	protected void onPause()
	{
		// Saves the pause time and tag that onResume compares against.
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "ts";
		super.onPause();
	}	
	
	// Security
	
	protected void checkPIN(String ans) 
	{
		// A correct PIN resets the retry counter to Settings.PIN_RETRY. A wrong one decrements it:
		// at zero the stored PIN is reset and the app quits, otherwise dialog id retries+8 is
		// shown, so two retries left gives id 10. Config data is saved on every path.
		final Database mDB = Database.GetDatabase(this);

		if (SharedData.msPIN.equals(ans)) 
		{
			// good to go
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
	
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
			// Date picker ids return at once and skip the PIN dialog logic below.
			case FROM_DATE_DIALOG_ID:
					return new DatePickerDialog(this,
	         										mFromDateSetListener,
	                 								mFromYear, mFromMonth, mFromDay);
			
			case TO_DATE_DIALOG_ID:
					return new DatePickerDialog(this,
	         										mToDateSetListener,
	                 								mToYear, mToMonth, mToDay);
			default:	
		}

		String title = "SECURITY";
		// Ids 8 to 12 are the retry prompts that checkPIN shows; id 7 keeps the SECURITY title.
		if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12) 
		{
			title = "INVALID PIN - TRY AGAIN";
		}

		if (id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12) 
		{
			// This is where we input the PIN
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry,
					null);
			final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
			final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
			// This dialog asks for a single PIN, so the second entry field and its label are
			// hidden.
			pin2.setVisibility(View.GONE);
			final TextView pin2txt = (TextView) textEntryView
					.findViewById(R.id.pin2txt);
			pin2txt.setVisibility(View.GONE);
			return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
					.setTitle(title).setView(textEntryView).setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,
										int whichButton) 
								{
									String ans = String.valueOf(pin.getText());
									// Clearing the field matters because showDialog reuses a
									// created dialog, so the next prompt opens empty.
									pin.setText("");
									checkPIN(ans);
								}
							})
					.setNegativeButton("QUIT",
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,
										int whichButton) 
								{
									Toast.makeText(TransactionSearch.this,
											"PIN entry has been cancelled", Toast.LENGTH_LONG)
											.show();
									SharedData.quitpin = true;
									finish();
								}
							}).create();
		}

		// Any other id saves the config data and returns null.
		final Database mDB = Database.GetDatabase(this);
		mDB.UpdateConfigData();		

		// default
		return null;
	}
	
	private Handler mHandler = new Handler()
	{
		// The Handler is built on the UI thread with the activity, so handleMessage runs there and
		// can change views and start activities.
		public void handleMessage(Message msg)
		{
			hideWait();

			switch (msg.what)
			{	
				case SEARCH_OK:
					{
						// The results screen gets its data through this static setter rather than
						// through the intent.
						TransactionSearchResult.SetData(mTransactionSearchResponseData);
		
						Intent intent = new Intent(TransactionSearch.this, TransactionSearchResult.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
						startActivity(intent);
					}
					break;

				case SEARCH_ERROR:
					{
						// msg.obj holds the error text, which is the fixed network message or an
						// exception's message.
						Toast.makeText(TransactionSearch.this, (String)msg.obj, Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
			}
		}
	};	
		
	class TransactionSearchQueryThread extends Thread
	{
		/**
		 * Reads the six form fields, builds the query XML, and posts it; each outcome is sent to
		 * mHandler as SEARCH_OK or SEARCH_ERROR.
		 */
		public void run()
		{
			// Get query
			String query = XMLFactory.GetTransactionSearchQueryXML(mEtCTROUTD.getText().toString(),
																	mEtAmountFrom.getText().toString(),
																	mEtAmountTo.getText().toString(),
																	mEtDateFrom.getText().toString(),
																	mEtDateTo.getText().toString(),
																	mEtInvoice.getText().toString());
			
			try
			{
				InputSource inputSource = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, query);
				// A null response from the POST is treated as a network failure.
				if(inputSource == null)
				{
		                hideWait();
		                mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));                	
				}
				else
				{
					// Parse response
		            XMLTransactionSearchResponseDataParser xmlPmpDataParser = new XMLTransactionSearchResponseDataParser();
		            XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
					
		            xmlParser.Parse(inputSource);
		            
		            hideWait();
		            
		            // A success response opens the results; any other parsed response shows the
		            // error toast.
		            if(xmlPmpDataParser.IsSuccessResponse())
		            {
		            	// The parsed data is stored before the message is sent, so the handler
		            	// always finds it set.
		            	mTransactionSearchResponseData = xmlPmpDataParser.GetTransactionSearchResponseData();
		            	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));	 
		            }	
		            else
		            	mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
				}			
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				// Any exception from the request or the parsing is reported with its own message.
				mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));	
			}
		}    
	}
}
