/*
 * An Android help screen that lists topics and locks itself behind a PIN after time away. Tapping
 * a row opens a bundled HTML page in MyWebView by putting the asset path in the intent action.
 * onPause stores the current time and the marker "hf" in SharedData. onResume uses both to decide
 * whether the PIN grace period has run out, and if so it shows dialog 7. That dialog passes the
 * typed text to checkPIN, which either restores access or counts down retries, reopening the
 * prompt under a retry-specific id until the count hits zero and the activity finishes.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import solralio.payware.data.SharedData;

public class HelpFiles extends BaseActivity 
{
	@Override
	protected void onCreate( Bundle savedInstanceState ) 
	{
	    // No setContentView is called in this class, so the lookups below rely on the layout being
	    // in place once super.onCreate returns; any id missing from that layout gives null and
	    // throws when its listener is set.
	    super.onCreate( savedInstanceState );

		// Done simply finishes this activity, returning to whatever started it.
		Button btnDone = (Button)findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	finish();
			}
		});

		// Every row below follows one pattern: find the row by id and, on click, open the page of
		// the given name from the help asset folder; a new topic needs both a row in the layout
		// and a block like this.
		LinearLayout llSale = (LinearLayout)findViewById(R.id.llSale);
		llSale.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("Sale.htm");
			}
		});

		LinearLayout llPreAuthorization = (LinearLayout)findViewById(R.id.llPreAuthorization);
		llPreAuthorization.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("PreAuthorization.htm");
			}
		});

		LinearLayout llVoiceAuthorization = (LinearLayout)findViewById(R.id.llVoiceAuthorization);
		llVoiceAuthorization.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("VoiceAuthorization.htm");
			}
		});

		LinearLayout llCompletion = (LinearLayout)findViewById(R.id.llCompletion);
		llCompletion.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("Completion.htm");
			}
		});

		LinearLayout llRefund = (LinearLayout)findViewById(R.id.llRefund);
		llRefund.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("Refund.htm");
			}
		});

		LinearLayout llVoid = (LinearLayout)findViewById(R.id.llVoid);
		llVoid.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("Void.htm");
			}
		});

		LinearLayout llClearFields = (LinearLayout)findViewById(R.id.llClearFields);
		llClearFields.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("ClearFields.htm");
			}
		});

		LinearLayout llAdditionalInfo = (LinearLayout)findViewById(R.id.llAdditionalInfo);
		llAdditionalInfo.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("AdditionalInfo.htm");
			}
		});

		LinearLayout llLog = (LinearLayout)findViewById(R.id.llLog);
		llLog.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				GotoWeb("Log.htm");
			}
		});

		LinearLayout llTaxTip = (LinearLayout)findViewById(R.id.llTaxTip);
		llTaxTip.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				GotoWeb("TaxTip.htm");
			}
		});

		LinearLayout llAVS = (LinearLayout)findViewById(R.id.llAVS);
		llAVS.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("AVS.htm");
			}
		});

		LinearLayout llMerchantPortal = (LinearLayout)findViewById(R.id.llMerchantPortal);
		llMerchantPortal.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("MerchantPortal.htm");
			}
		});

		LinearLayout llApplicationSettings = (LinearLayout)findViewById(R.id.llApplicationSettings);
		llApplicationSettings.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("ApplicationSettings.htm");
			}
		});

		LinearLayout llMerchantSettings = (LinearLayout)findViewById(R.id.llMerchantSettings);
		llMerchantSettings.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("MerchantSettings.htm");
			}
		});

		// This row's page name differs from its id: it opens ClientIDDeviceKey.htm.
		LinearLayout llClientID = (LinearLayout)findViewById(R.id.llClientID);
		llClientID.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("ClientIDDeviceKey.htm");
			}
		});

		LinearLayout llChangePIN = (LinearLayout)findViewById(R.id.llChangePIN);
		llChangePIN.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("ChangePIN.htm");
			}
		});

		LinearLayout llPINSecurity = (LinearLayout)findViewById(R.id.llPINSecurity);
		llPINSecurity.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("PINSecurity.htm");
			}
		});

		LinearLayout llClearLog = (LinearLayout)findViewById(R.id.llClearLog);
		llClearLog.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				GotoWeb("ClearLog.htm");
			}
		});

		LinearLayout llClearDevice = (LinearLayout)findViewById(R.id.llClearDevice);
		llClearDevice.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				GotoWeb("ClearDevice.htm");
			}
		});

		LinearLayout llEmailDeviceID = (LinearLayout)findViewById(R.id.llEmailDeviceID);
		llEmailDeviceID.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
				GotoWeb("EmailDeviceID.htm");
			}
		});

		LinearLayout llDemoMode = (LinearLayout)findViewById(R.id.llDemoMode);
		llDemoMode.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("DemoMode.htm");
			}
		});

		LinearLayout llLastTransaction = (LinearLayout)findViewById(R.id.llLastTransaction);
		llLastTransaction.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("LastTransaction.htm");
			}
		});

		LinearLayout llTransactionSearch = (LinearLayout)findViewById(R.id.llTransactionSearch);
		llTransactionSearch.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("TransactionSearch.htm");
			}
		});

		LinearLayout llDailySummary = (LinearLayout)findViewById(R.id.llDailySummary);
		llDailySummary.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("DailySummary.htm");
			}
		});

		LinearLayout llPreviousSearch = (LinearLayout)findViewById(R.id.llPreviousSearch);
		llPreviousSearch.setOnClickListener(new View.OnClickListener() 
		{
            @Override
			public void onClick(View v) 
			{
            	GotoWeb("PreviousSearch.htm");
			}
		}); 
	}
	
	private void GotoWeb(String page)
	{
		Intent browse = new Intent(this, MyWebView.class);
		// The URL travels as the intent action, not as intent data, so the receiving activity has
		// to read it from getAction.
		browse.setAction("file:///android_asset/help/"+ page);
		// If a MyWebView is already in the task, the activities above it are removed instead of
		// another copy being stacked on top.
		browse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(browse);		
	}


    @Override
    public int getLayoutXML()
    {
        // Layout resource handed to the base activity for this screen.
        return R.layout.helpfiles;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // quitpin is set when the user quits PIN entry or runs out of retries, and this screen
        // then finishes as soon as it is resumed.
        if(SharedData.quitpin == true)
        {
            finish();
        }
        // The timeout test applies only when the marker left by this screen's own onPause is
        // present.
        if(SharedData.currentClass != null)
        {
            if(SharedData.currentClass.equals("hf") == true)
            {
                long ct = System.currentTimeMillis();
                // The grace setting is a string of minutes turned into milliseconds, so "5" gives
                // 300000: resuming 299999 ms after the pause keeps access, while 300000 ms or more
                // asks for the PIN. A non-numeric setting throws NumberFormatException here.
                long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60000);

                // quitpin is checked again because finish() above does not end this method;
                // without the check the prompt would still be shown.
                if( (ct >= nt) && (SharedData.quitpin == false) )
                {
                    SharedData.hasPIN = false;
                    // The stored card is cleared when access lapses, except when the current
                    // client data has mId 2.
                    if(SharedData.msCurrClientData.mId != 2)
                    {
                        SharedData.ClearCard();
                    }
                    // Id 7 is the first-attempt prompt with the "SECURITY" title; Android builds
                    // it once through onCreateDialog and reuses it on later calls with the same
                    // id.
                    showDialog(7);
                }
                else
                {
                    SharedData.hasPIN = true;
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Records when and from which screen the app left, for the timeout test in onResume.
        SharedData.currentSleepTime = System.currentTimeMillis();
        SharedData.currentClass = "hf";
        super.onPause();
    }

    /**
     * Compares the typed text exactly against the stored PIN. A match restores the full retry
     * count from Settings.PIN_RETRY and grants access.
     */
    protected void checkPIN(String ans)
    {
        Database mDB = Database.GetDatabase(this);
        if( SharedData.msPIN.equals(ans) == true )
        {
            SharedData.msPINRetry = Settings.PIN_RETRY;
            SharedData.hasPIN = true;
        }
        else
        {
            // Each miss costs one retry. At zero the stored PIN is reset, quitpin is set and the
            // screen finishes.
            SharedData.msPINRetry--;
            if(SharedData.msPINRetry == 0)
            {
                mDB.ResetPIN();
                Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
                SharedData.quitpin = true;
                finish();
            }
            else
            {
                mDB.UpdateConfigData();
                // Otherwise the dialog id is the remaining count plus 8, for example 3 left gives
                // id 11, so each attempt gets its own dialog with the "try again" title instead of
                // the cached id 7 prompt.
                showDialog(SharedData.msPINRetry + 8);
                Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after every outcome, so on the still-retrying path UpdateConfigData is called
        // twice.
        mDB.UpdateConfigData();
    }


    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Stays null for any id other than 7 to 12, and onCreateDialog then returns no dialog
        // after updating the config.
        AlertDialog alertDialog = null;
        String title = "SECURITY";

        // Ids 8 to 12 are the retry prompts that checkPIN opens as remaining count plus 8.
        if(id == 8 || id == 9 || id == 10 || id == 11 || id == 12 )
        {
            title = "INVALID PIN - TRY AGAIN";
        }

        if ( id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12 )
        {
            LayoutInflater factory = LayoutInflater.from(this);
            // The shared entry layout also has a second PIN field and its label, which are hidden
            // here so only one PIN is asked for.
            final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
            final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
            final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);
            pin2.setVisibility(View.GONE);
            final TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
            pin2txt.setVisibility(View.GONE);

            // Not cancelable, so the back key cannot dismiss the prompt; the user must press OK or
            // QUIT.
            alertDialog =  new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setTitle(title)
                    .setView(textEntryView)
                    .setCancelable(false)
                    .setPositiveButton("OK",
                                       new DialogInterface.OnClickListener()
                                       {
                                           public void onClick(DialogInterface dialog, int whichButton)
                                           {
                                               String ans = String.valueOf(pin.getText());
                                               // The field is emptied before checking because the
                                               // dialog is cached and would otherwise show the old
                                               // entry next time.
                                               pin.setText("");
                                               checkPIN(ans);
                                           }
                                       }
                    )
                    .setNegativeButton("QUIT",
                                       new DialogInterface.OnClickListener()
                                       {
                                           public void onClick(DialogInterface dialog, int whichButton)
                                           {
                                               // Quitting sets quitpin, which makes this and other
                                               // resumed screens that test it finish, and then
                                               // closes this one.
                                               SharedData.quitpin = true;
                                               Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
                                               SharedData.quitpin = true;
                                               finish();
                                           }
                                       }
                    )
                    .create();
        }
        else
        {
            Database mDB = Database.GetDatabase(this);
            mDB.UpdateConfigData();
        }
        return alertDialog;
    }
}
