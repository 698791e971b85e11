/*
 * Shows and edits the merchant's gateway registration and transaction mode, working directly on
 * the shared client record in SharedData. onCreate wires the buttons, UpdateDisplay renders that
 * record, and DoRequest switches between live (1), test drive (2) and demo (3) records loaded from
 * Database, then saves config. Registration or resync runs on RegistrationQueryThread, which posts
 * an XML query over HTTP, parses the reply into the shared record, stores it and reports back
 * through mHandler on the UI thread. onPause stamps when the screen was left, so onResume can
 * demand a PIN once the grace period has run out, and checkPIN counts failed attempts.
 */
package solralio.payware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xml.sax.InputSource;

import solralio.payware.data.RegistrationResponseData;
import solralio.payware.data.SharedData;

import xml.XMLFactory;
import xml.XMLRegistrationDataParser;
import xml.XMLResponseParser;

/**
 * The layout is supplied through getLayoutXML rather than set in onCreate; mActivity, mContext,
 * showWait and hideWait used below are not declared here and are inherited from BaseActivity.
 */
public class MerchantSettings extends BaseActivity
{

    // View Objects 
    private TextView        mTxtDeviceKey, mTxtDeviceID, mTxtLastResync, mTxtLastKeyChange;
    /**
     * Both render pipe-separated lists from the client record, one entry per line, or "NOT
     * REGISTERED" when the device key is empty.
     */
    private TextView        mTxtAvailableTransaction, mTxtAcceptedCards;
    /**
     * Numeric-only input whose text is the client ID sent with every registration or resync.
     */
    private EditText        mEtClientID;

    // main buttons
    private Button          mBtnRegisterPhone, btnClearAccount;

    /**
     * Mode selectors; UpdateDisplay turns exactly one of them to its "on" image based on mId.
     */
    private ImageView       mIvLive, mIvTestDrive, mIvDemo;
    /**
     * Obtained once in onCreate and used to load mode records, save client data and persist config
     * and PIN state.
     */
    private Database        mDatabase;
    private TextView        version;

    /**
     * Preferences file where a successful registration records the register button's label.
     */
    private SharedPreferences settings;

    /**
     * Message codes for mHandler; the message obj carries the toast text.
     */
    private final int       SEARCH_OK    = 1;
    private final int       SEARCH_ERROR = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before any handler or setTestDrive below can touch the database.
        mDatabase = Database.GetDatabase(this);

        // set button back click handler
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // MainScreen is started only when the launching intent carries IS_FROM_ACTIVATION
                // set to true; a missing bundle or extra reads as false and the screen simply
                // finishes.
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();

                if (bundle != null)
                {
                    if (bundle.getBoolean("IS_FROM_ACTIVATION") == true)
                    {
                        Intent mainIntent = new Intent(MerchantSettings.this, MainScreen.class);
                        MerchantSettings.this.startActivity(mainIntent);
                    }
                }
                finish();
            }

        });

        TextView txtEmailDeviceid = (TextView) findViewById(R.id.txtEmailDeviceID);
        txtEmailDeviceid.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Sends the current device serial as the body, with app and VCMF versions in the
                // subject; the message/rfc822 type targets email apps, and the catch turns a
                // device without one into a toast.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, SharedData.msCurrClientData.SERIAL_NUM);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Version " + SharedData.msVersion + "/" + SharedData.VCMFVersion);
                emailIntent.setType("message/rfc822");

                try
                {
                    MerchantSettings.this.startActivity(emailIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(MerchantSettings.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // set button Register Phone click handler
        mBtnRegisterPhone = (Button) findViewById(R.id.btnRegisterPhone);

        // A key shorter than 5 characters, or no key, counts as unregistered; e.g. an empty key
        // gives "Register Device", a 20-character key "Resync Device". The same test is repeated
        // at the end of DoRequest.
        if (SharedData.msCurrClientData.DEVICE_KEY != null)
        {
            if (SharedData.msCurrClientData.DEVICE_KEY.length() < 5)
            {
                mBtnRegisterPhone.setText("Register Device");
            }
            else
            {
                mBtnRegisterPhone.setText("Resync Device");
            }
        }
        else
        {
            mBtnRegisterPhone.setText("Register Device");
        }

        mBtnRegisterPhone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The button label doubles as the registration state: on resync the credentials
                // kept in SharedData from the earlier dialog are reused without asking again.
                if (mBtnRegisterPhone.getText().toString().equals("Resync Device"))
                {
                    String username = SharedData.username;
                    String password = SharedData.password;
                    showWait("Please Wait: Registering...");
                    new RegistrationQueryThread(mEtClientID.getText().toString(), username, password).start();
                }
                else
                {
                    // First registration asks for the gateway user ID and password; Continue
                    // stores them in SharedData for later resyncs before starting the query
                    // thread.
                    LayoutInflater factory = LayoutInflater.from(mActivity);
                    final View textEntryView = factory.inflate(R.layout.dialog_ask_userid_pass, null);

                    final EditText etUsername = (EditText) textEntryView.findViewById(R.id.etUsername);
                    final EditText etPassword = (EditText) textEntryView.findViewById(R.id.etPassword);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MerchantSettings.this);

                    builder.setTitle("PAYware Connect Registration");
                    builder.setMessage("Press Continue to complete the Registration of your phone");

                    builder.setView(textEntryView);
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            SharedData.username = etUsername.getText().toString();
                            SharedData.password = etPassword.getText().toString();

                            showWait("Please Wait: Registering...");

                            new RegistrationQueryThread(mEtClientID.getText().toString(), etUsername.getText().toString(), etPassword.getText().toString()).start();
                        }
                    });

                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            }
        });

        btnClearAccount = (Button) findViewById(R.id.btnClearAccount);
        btnClearAccount.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MerchantSettings.this);

                builder.setTitle("PAYware mobile");

                builder.setMessage("Do you want to delete all client ID information? This will prevent future transaction from occuring until a new registration request is sent to gateway. This cannot be undone");

                builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Wipes the stored client data, then DoRequest(2) moves the app to test
                        // drive mode, which loads the fixed sample record, relabels the button and
                        // saves config.
                        mDatabase.ClearClientData();
                        mBtnRegisterPhone.setText("Register Device");
                        DoRequest(2);
                    }
                });

                builder.setNegativeButton("Cancel", null);

                builder.show();
            }

        });

        // Live Button
        mIvLive = (ImageView) findViewById(R.id.ivLive);
        mIvLive.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Tapping the mode that is already active does nothing; otherwise a confirmation
                // dialog calls DoRequest with 1, 2 or 3.
                if (SharedData.msCurrClientData.mId != 1)
                {
                    ShowConfirmationMessage("Transaction Mode", "Enter Live Mode?", 1);
                }
            }
        });

        // Test Drive Button
        mIvTestDrive = (ImageView) findViewById(R.id.ivTestDrive);
        mIvTestDrive.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (SharedData.msCurrClientData.mId != 2)
                {
                    ShowConfirmationMessage("Transaction Mode", "Enter Test Drive Mode?", 2);
                }
            }
        });

        // Demo Button
        mIvDemo = (ImageView) findViewById(R.id.ivDemo);
        mIvDemo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (SharedData.msCurrClientData.mId != 3)
                {
                    ShowConfirmationMessage("Transaction Mode", "Enter Demo Mode?", 3);
                }
            }
        });

        // version
        version = (TextView) findViewById(R.id.version);
        version.setText("PWM Ver. " + SharedData.msVersion + "   VCMF: " + SharedData.VCMFVersion);

        mTxtDeviceKey = (TextView) findViewById(R.id.txtDeviceKey);
        mTxtDeviceID = (TextView) findViewById(R.id.txtDeviceID);
        mTxtLastResync = (TextView) findViewById(R.id.txtLastResync);
        mTxtLastKeyChange = (TextView) findViewById(R.id.txtLastKeyChange);
        mTxtAcceptedCards = (TextView) findViewById(R.id.txtAcceptedCards);
        mTxtAvailableTransaction = (TextView) findViewById(R.id.txtAvailableTransaction);
        mEtClientID = (EditText) findViewById(R.id.etClientID);
        mEtClientID.setInputType(InputType.TYPE_CLASS_NUMBER);
        // mHandler reads these preferences again before writing to them.
        settings = getSharedPreferences("MY_PREFERENCE", MODE_PRIVATE);

        // In test drive mode the sample record and demo URL are reapplied each time the screen is
        // created; setTestDrive calls UpdateDisplay itself, so it then runs twice.
        if (SharedData.msCurrClientData.mId == 2)
        {
            setTestDrive();
        }

        UpdateDisplay();
    }

    /**
     * Rebuilds the whole screen from SharedData.msCurrClientData; it also recomputes SERIAL_NUM as
     * a side effect, so calling it changes the serial later sent with requests.
     */
    private void UpdateDisplay()
    {
        mIvLive.setImageResource(R.drawable.live_off);
        mIvTestDrive.setImageResource(R.drawable.test_drive_off);
        mIvDemo.setImageResource(R.drawable.demo_off);
        // Any mId other than 1 or 3 lights the test drive image.
        if (SharedData.msCurrClientData.mId == 3)
            mIvDemo.setImageResource(R.drawable.demo_on);
        else if (SharedData.msCurrClientData.mId == 1)
            mIvLive.setImageResource(R.drawable.live_on);
        else
            mIvTestDrive.setImageResource(R.drawable.test_drive_on);

        mEtClientID.setText(String.valueOf(SharedData.msCurrClientData.CLIENT_ID));
        mEtClientID.setEnabled(true);

        Utils.EnableButton(mBtnRegisterPhone);
        Utils.EnableButton(btnClearAccount);

        String devicekey = SharedData.msCurrClientData.DEVICE_KEY;

        if (devicekey != null)
        {
            // Keys longer than 8 characters show as "****" plus their last 9 characters, since the
            // start index is length minus 9; e.g. a 20-character key keeps characters 11 to 19.
            // Shorter keys are shown whole.
            if (devicekey.length() > 8)
            {
                devicekey = devicekey.substring(devicekey.length() - 8 - 1);
                devicekey = "****" + devicekey;
            }
        }

        // The serial starts as ANDROID_ID, with a few specific IDs replaced by fixed alternates;
        // the same table is applied in DoRequest and, in part, in RegistrationQueryThread.run.
        SharedData.msCurrClientData.SERIAL_NUM = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Substitute serial numbers for particular device IDs
        if (SharedData.msCurrClientData.SERIAL_NUM.equals("c12e8392497d40bf"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = "c12e8392497d40be";
        }

        if (SharedData.msCurrClientData.SERIAL_NUM.equals("6b124cfa8622a318"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = "6b124cfa8622a318a";
        }

        if (SharedData.msCurrClientData.SERIAL_NUM.equals("c12e8392492e549c"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = "c12e8392492e549cw";
        }

        // Serial mode "2" overrides the substitutions above with CLIENT_ID + "_" + ANDROID_ID.
        if (SharedData.serialMode.equals("2"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = SharedData.msCurrClientData.CLIENT_ID + "_" + android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        // Test drive always uses the fixed sample serial, overriding everything above.
        if (SharedData.msCurrClientData.mId == 2)
        {
            SharedData.msCurrClientData.SERIAL_NUM = "10000000000000000000";
        }

        String serial_no = SharedData.msCurrClientData.SERIAL_NUM;
        if (serial_no != null)
        {
            // Serials longer than 4 characters lose their first 3 characters behind "****"; e.g. a
            // 16-character ID shows "****" followed by 13 characters.
            if (serial_no.length() > 4)
            {
                serial_no = serial_no.substring(3);
                serial_no = "****" + serial_no;
            }
        }

        mTxtDeviceKey.setText(devicekey);
        mTxtDeviceID.setText(serial_no);
        mTxtLastResync.setText(SharedData.msCurrClientData.LAST_RESYNC);
        mTxtLastKeyChange.setText(SharedData.msCurrClientData.LAST_KEY_OBTAINED);

        // Pipe separators become line breaks, so "A|B" shows on two lines.
        String acceptedCards = SharedData.msCurrClientData.ACCEPTED_CARDS.replace('|', '\n');
        mTxtAcceptedCards.setText(acceptedCards);

        String availableTrans = SharedData.msCurrClientData.AVAILABLE_TRANSACTION.replace('|', '\n');
        mTxtAvailableTransaction.setText(availableTrans);
        // An empty device key replaces both lists with "NOT REGISTERED", whatever they hold.
        if (SharedData.msCurrClientData.DEVICE_KEY.length() <= 0)
        {
            mTxtAvailableTransaction.setText("NOT REGISTERED");
            mTxtAcceptedCards.setText("NOT REGISTERED");

        }
    }

    /**
     * requestId goes straight to DoRequest when OK is pressed; Cancel does nothing, and the dialog
     * cannot be dismissed with Back.
     */
    private void ShowConfirmationMessage(String title, String message, final int requestId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        builder.setMessage(message);

        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                DoRequest(requestId);
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Replaces the shared record with database record 2 and overwrites it with fixed sample values
     * aimed at the demo URL; setFlags runs only after all fields are set.
     */
    private void setTestDrive()
    {
        SharedData.msCurrClientData = mDatabase.GetClientData(2);
        SharedData.msServerURL = getString(R.string.demo_transaction_url);
        SharedData.msCurrClientData.mId = 2;
        SharedData.msCurrClientData.CLIENT_ID = "29500010001";
        SharedData.msCurrClientData.DEVTYPE = "IPHONE";
        SharedData.msCurrClientData.SERIAL_NUM = "10000000000000000000";
        SharedData.msCurrClientData.DEVICE_KEY = "YOUR_TEST_DRIVE_DEVICE_KEY";
        SharedData.msCurrClientData.LAST_KEY_OBTAINED = "January 1st, 2010";
        SharedData.msCurrClientData.LAST_RESYNC = "January 1st, 2010";
        SharedData.msCurrClientData.CC_NUMBER = "4356220001566";
        SharedData.msCurrClientData.EXPIRE = "03/22";
        SharedData.msCurrClientData.AMOUNT = 100; //$1.00
        SharedData.msCurrClientData.ACCEPTED_CARDS = "TEST DRIVE MODE";
        SharedData.msCurrClientData.AVAILABLE_TRANSACTION = "TEST DRIVE MODE";
        SharedData.setFlags();
        UpdateDisplay();
    }

    /**
     * Recomputes SERIAL_NUM as UpdateDisplay does, except that the last substitution here matches
     * any ID ending in the same six characters, then switches the shared record and server URL for
     * the chosen mode, relabels the register button from the new record's key and saves config.
     */
    private void DoRequest(int requestId)
    {
        SharedData.msCurrClientData.SERIAL_NUM = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (SharedData.msCurrClientData.SERIAL_NUM.equals("c12e8392497d40bf"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = "c12e8392497d40be";
        }

        if (SharedData.msCurrClientData.SERIAL_NUM.equals("6b124cfa8622a318"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = "6b124cfa8622a318a";
        }

        if (SharedData.msCurrClientData.SERIAL_NUM.endsWith("2e549c"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = "c12e8392492e549cw";
        }

        if (SharedData.serialMode.equals("2"))
        {
            SharedData.msCurrClientData.SERIAL_NUM = SharedData.msCurrClientData.CLIENT_ID + "_" + android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        // Live and demo load their stored records from Database with ANDROID as device type and
        // differ only in server URL; case 2 defers to setTestDrive. Any other value skips the
        // switch but still relabels and saves.
        switch (requestId)
        {
            case 1:
                SharedData.msCurrClientData.mId = 1;
                SharedData.msCurrClientData = mDatabase.GetClientData(1);
                SharedData.msServerURL = getString(R.string.live_transaction_url);
                SharedData.msCurrClientData.DEVTYPE = "ANDROID";
                SharedData.setFlags();
                UpdateDisplay();
                break;
            case 2:
                SharedData.msCurrClientData.mId = 2;
                SharedData.setFlags();
                setTestDrive();
                break;
            case 3:
                SharedData.msCurrClientData.mId = 3;
                SharedData.msCurrClientData = mDatabase.GetClientData(3);
                SharedData.msServerURL = getString(R.string.demo_transaction_url);
                SharedData.msCurrClientData.DEVTYPE = "ANDROID";
                SharedData.setFlags();
                UpdateDisplay();
                break;
        }
        if (SharedData.msCurrClientData.DEVICE_KEY != null)
        {
            if (SharedData.msCurrClientData.DEVICE_KEY.length() < 5)
                mBtnRegisterPhone.setText("Register Device");
            else
                mBtnRegisterPhone.setText("Resync Device");
        }
        else
            mBtnRegisterPhone.setText("Register Device");

        // Persists the mode change made above.
        mDatabase.UpdateConfigData();
    }

    @Override
    public int getLayoutXML()
    {
        return R.layout.merchant_settings;
    }

    /**
     * Runs the network request off the UI thread; it writes the shared client record directly and
     * reports to the user only through mHandler messages.
     */
    class RegistrationQueryThread extends Thread
    {

        /**
         * Copied in the constructor so the thread uses the values captured at the moment of the
         * tap.
         */
        String mClientId;

        String mUserId;

        String mPassword;

        public RegistrationQueryThread(String clientId, String userId, String password)
        {
            mClientId = clientId;
            mUserId = userId;
            mPassword = password;

        }

        public void run()
        {
            // The client ID from the field and the ANDROID device type are written into the shared
            // record before the query XML is built from it.
            SharedData.msCurrClientData.CLIENT_ID = mClientId;
            SharedData.msCurrClientData.DEVTYPE = "ANDROID";
            SharedData.msCurrClientData.SERIAL_NUM = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (SharedData.msCurrClientData.SERIAL_NUM.endsWith("2e549c"))
            {
                SharedData.msCurrClientData.SERIAL_NUM = "c12e8392492e549cw";
            }
            if (SharedData.serialMode.equals("2"))
            {
                SharedData.msCurrClientData.SERIAL_NUM = SharedData.msCurrClientData.CLIENT_ID + "_" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }

            // The user ID and password travel only inside this query XML.
            String queryXml = XMLFactory.GetRegistrationQueryXML(SharedData.msCurrClientData, mUserId, mPassword);
            
            InputSource responseSource;

            try
            {
                // A null response means the post failed, and the message tells the user to check
                // the device date and time.
                responseSource = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, queryXml);

                if (responseSource == null)
                {
                    hideWait();
                    mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Network Error. Transmission unsuccessful. Please verify device date/time."));
                }
                else
                {
                    XMLRegistrationDataParser xmlPmpDataParser = new XMLRegistrationDataParser();
                    XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);

                    // The wait dialog is hidden before parsing; mHandler hides it again when its
                    // message arrives.
                    hideWait();

                    xmlParser.Parse(responseSource);
                    // When the reply is not a success response no message is posted, so the wait
                    // dialog closes without a toast.
                    if (xmlPmpDataParser.IsSuccessResponse() == true)
                    {
                        RegistrationResponseData registrationResponseData = xmlPmpDataParser.GetRegistrationResponseData();
                        if (registrationResponseData.RESULT.equals("ERROR"))
                        {
                            // A RESULT of ERROR fails; so does a first registration (button still
                            // reading "Register Device") whose reply has an empty device key. A
                            // resync may succeed without a new key.
                            mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Unsuccessfull Registration"));
                        }
                        else if (mBtnRegisterPhone.getText().toString().equals("Register Device") && registrationResponseData.DEVICEKEY.length() == 0)
                        {
                            mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "Unsuccessfull Registration"));
                        }
                        else
                        {
                            registrationResponseData.clearFields();
                            SharedData.msCurrClientData.ACCEPTED_CARDS = registrationResponseData.GetAcceptedCardsCombined();
                            SharedData.msCurrClientData.AVAILABLE_TRANSACTION = registrationResponseData.GetVisaAvailableTransaction();
                            SharedData.setFlagString();
                            SharedData.setFlags();

                            // An existing device key is kept; only an empty one takes the key from
                            // the reply, which is also copied into REG_DEVICE_KEY.
                            if (SharedData.msCurrClientData.DEVICE_KEY.length() <= 0)
                            {
                                SharedData.msCurrClientData.DEVICE_KEY = registrationResponseData.DEVICEKEY;
                                SharedData.REG_DEVICE_KEY = registrationResponseData.DEVICEKEY;
                            }

                            // The record is timestamped and saved before SEARCH_OK is posted, so
                            // the UpdateDisplay it triggers shows the new values.
                            update_LastResync_LastKeyObtain();
                            SharedData.clearScreen = true;
                            mDatabase.UpdateClientData(SharedData.msCurrClientData);
                            mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, "Success Register"));

                            // In test drive the saved result is followed by restoring the fixed
                            // sample values in memory, so the shared record stays the sample one.
                            if (SharedData.msCurrClientData.mId == 2)
                            {
                                SharedData.msCurrClientData.CLIENT_ID = "29500010001";
                                SharedData.msCurrClientData.DEVTYPE = "IPHONE";
                                SharedData.msCurrClientData.SERIAL_NUM = "10000000000000000000";
                                SharedData.msCurrClientData.DEVICE_KEY = "YOUR_TEST_DRIVE_DEVICE_KEY";
                                SharedData.msCurrClientData.LAST_KEY_OBTAINED = "January 1st, 2010";
                                SharedData.msCurrClientData.LAST_RESYNC = "January 1st, 2010";
                                SharedData.msCurrClientData.CC_NUMBER = "4356220001566";
                                SharedData.msCurrClientData.EXPIRE = "03/22";
                                SharedData.msCurrClientData.AMOUNT = 100; //$1.00
                                SharedData.msCurrClientData.ACCEPTED_CARDS = "TEST DRIVE MODE";
                                SharedData.msCurrClientData.AVAILABLE_TRANSACTION = "TEST DRIVE MODE";
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception, including parse failures, ends in a SEARCH_ERROR toast carrying
                // its message.
                ex.printStackTrace();
                mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, ex.getMessage()));
            }
        }
    }

    /**
     * Both fields get the current time in the pattern yyyy-MM-dd k:m:s, where k is the hour from 1
     * to 24 and minutes and seconds are unpadded, so 9:05:03 becomes 9:5:3. The two Date objects
     * can differ by a moment.
     */
    private void update_LastResync_LastKeyObtain()
    {
        String dateTime;
        String pattern = "yyyy-MM-dd k:m:s";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);

        dateTime = formatter.format(new Date());
        SharedData.msCurrClientData.LAST_RESYNC = dateTime;
        dateTime = formatter.format(new Date());
        SharedData.msCurrClientData.LAST_KEY_OBTAINED = dateTime;
    }

    /**
     * Created with the activity on the UI thread, so handleMessage runs there and can update views
     * that the worker thread must not touch.
     */
    private Handler mHandler = new Handler()
                             {

                                 @Override
                                 public void handleMessage(Message msg)
                                 {
                                     hideWait();
                                     switch (msg.what) {
                                         case SEARCH_OK:
                                             Toast.makeText(MerchantSettings.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                                             // On success the display is refreshed and the "Resync
                                             // Device" label is stored in MY_PREFERENCE; commit
                                             // writes synchronously.
                                             UpdateDisplay();
                                             mBtnRegisterPhone.setText("Resync Device");
                                             settings = getSharedPreferences("MY_PREFERENCE", MODE_PRIVATE);
                                             SharedPreferences.Editor editor = settings.edit();
                                             editor.putString("Register_Button_Text", "Resync Device");
                                             editor.commit();
                                             break;
                                         case SEARCH_ERROR:
                                            Toast.makeText(MerchantSettings.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                                             break;
                                     }// end switch
                                 }// end handleMessage
                             };

    @Override
    protected void onResume() {
        super.onResume();

        // A quit set from the PIN dialog also closes this screen on resume.
        if (SharedData.quitpin == true) {
            finish();
        }

        // The grace check runs only when this screen was the one left (onPause sets "mas");
        // graceEnd is the leave time plus PIN_ENTRY_GRACE minutes, e.g. "5" adds 300000 ms.
        if (SharedData.currentClass != null && SharedData.currentClass.equals("mas")) {
            long now = System.currentTimeMillis();
            long graceEnd = SharedData.currentSleepTime + ((Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE)) * 60 * 1000);

            if (now >= graceEnd && SharedData.quitpin == false) {
                SharedData.hasPIN = false;

                // When the grace period has expired, card data is cleared except in test drive,
                // and dialog 7 asks for the PIN.
                if (SharedData.msCurrClientData.mId != 2) {
                    SharedData.ClearCard();
                }

                showDialog(7);

            } else {
                SharedData.hasPIN = true;
            }
        }
    }

    @Override
    protected void onPause() {
        SharedData.REG_DEVICE_KEY.length();
        // Records when and from where the app was left, for the grace check in onResume.
        SharedData.currentSleepTime = System.currentTimeMillis();
        SharedData.currentClass = "mas";
        super.onPause();
    }

    /**
     * Compares ans with the stored PIN; a match restores the retry counter to Settings.PIN_RETRY
     * and marks the PIN as entered.
     */
    protected void checkPIN(String ans) {
        if (SharedData.msPIN.equals(ans)) {
            SharedData.msPINRetry = Settings.PIN_RETRY;
            SharedData.hasPIN = true;
        } else {

            // Each miss decrements the counter; at zero the PIN is reset, quitpin is set so
            // onResume closes screens, and this one finishes.
            SharedData.msPINRetry--;

            if (SharedData.msPINRetry == 0)
            {
                mDatabase.ResetPIN();
                Toast.makeText(mContext, "Too many incorrect attempts have been made. Exiting application.", Toast.LENGTH_LONG).show();
                SharedData.quitpin = true;
                finish();
            }
            else
            {
                mDatabase.UpdateConfigData();
                // The dialog id encodes the remaining tries, e.g. 3 left opens dialog 11;
                // onCreateDialog treats ids 8 to 12 as retry prompts, and since Activity builds
                // each managed dialog once per id, each retry count gets its own instance.
                showDialog(SharedData.msPINRetry + 8);
                Toast.makeText(mContext, "Invalid PIN", Toast.LENGTH_SHORT).show();
            }

        }

        // Config, including the retry counter, is saved on every outcome.
        mDatabase.UpdateConfigData();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog alertDialog = null;
        String title = "SECURITY";
        // Ids 8 to 12 are retry prompts and get a warning title; 7 is the first prompt.
        if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
            title = "INVALID PIN - TRY AGAIN";
        }
        if (id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12)
        {

            // PIN entry dialog with a custom layout
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
            final EditText pin = (EditText) textEntryView.findViewById(R.id.pin);
            final EditText pin2 = (EditText) textEntryView.findViewById(R.id.pin2);

            // Only the first PIN field is used here; the second one and its label are hidden.
            pin2.setVisibility(View.GONE);
            TextView pin2txt = (TextView) textEntryView.findViewById(R.id.pin2txt);
            pin2txt.setVisibility(View.GONE);

            alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(title).setView(textEntryView).setCancelable(false).setPositiveButton("OK",

            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    /* User clicked OK: verify the entered PIN */
                    String ans = String.valueOf(pin.getText());
                    // The field is emptied before checking, since a managed dialog instance is
                    // reused for its id.
                    pin.setText("");
                    checkPIN(ans);

                }
            }).setNegativeButton("QUIT", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    /* User clicked QUIT: leave the screen */

                    Toast.makeText(mContext, "PIN entry has been cancelled", Toast.LENGTH_LONG).show();
                    // QUIT sets the shared quitpin flag, which onResume checks to finish the
                    // screen.
                    SharedData.quitpin = true;
                    finish();
                }
            }).create();

        }
        else
        {
            // Any other id only saves config and returns null, so showDialog shows nothing.
            mDatabase.UpdateConfigData();
        }

        return alertDialog;
    }
}
