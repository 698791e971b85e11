package solralio.payware;

import com.solralio.audioreader.uniMag.uniMagReader;
import com.solralio.audioreader.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solralio.api.XPI;
import com.solralio.pwc.Gateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import org.xml.sax.InputSource;

import solralio.payware.data.AmountDetails;
import solralio.payware.data.CreditCardData;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;
import solralio.payware.data.TransactionLogData;
import solralio.payware.data.TransactionResponseData;
import solralio.payware.listener.ViewOnTouchListener;
import solralio.payware.view.InputView;

import xml.XMLFactory;
import xml.XMLResponseParser;
import xml.XMLTransactionDataParser;

/**
 * Implements the listener interfaces for the XPI device, both audio readers, the on-screen keypad
 * and the Submit button's touch helper, so all of them call back into this activity; most of those
 * callbacks test inTransaction first.
 */
public class MainScreen extends BaseActivity implements Gateway.GatewayDel, XPI.DownloadInfoDel, InputView.KeyboardInputListener, uniMagReaderMsg, XPI.CommDataDel, XPI.MSRDataDel, ViewOnTouchListener.ViewOnTouchEvent {
	
	/**
	 * Created with this activity, which implements InputView.KeyboardInputListener, so keypad
	 * presses arrive here as OnInput, OnDel and OnTab.
	 */
	private InputView mInputView;
	
	/**
	 * Amount label in the swipe layout; while showing0 is true, OnInput and OnDel read the amount
	 * from this label instead of from mEtAmount.
	 */
	private TextView mEtAmountLab;
	
	/**
	 * Manual-layout amount field; UpdateTipTaxInfoAndGetTotalAmount parses its text as the base
	 * amount and treats empty text as 0.
	 */
	private EditText mEtAmount;
	
	/**
	 * Brand label for the card number. CheckValuesForSubmit blocks submit when it ends with NOT
	 * ACCEPTED, and NextFocus keeps focus on the card field while it starts with 'CREDIT ', as the
	 * placeholder 'CREDIT CARD NUMBER' does.
	 */
	private TextView mTxtCreditCardNumber;
	/**
	 * Shows the tip and tax breakdown with the total built by UpdateTipTaxInfoAndGetTotalAmount;
	 * it is empty when there is neither tip nor tax.
	 */
	private TextView mTxtTaxTipInfo;
	
	/**
	 * These fields show masked or raw text depending on focus; the values actually sent come from
	 * mCreditCardNumber, mExpiration, mCVC and mZipCode.
	 */
	private EditText mEtCreditCardNumber;
	private EditText mEtExpire;
	private EditText mEtCVC;
	private EditText mEtZipCode;
	
	private Button mBtnSubmit;
	private Button mBtnManual;
	private Button mBtnSale;
	private Button mBtnMenu;
	
	/**
	 * Status line: the cardholder name or 'Track Data Captured' after a swipe, cleared when fields
	 * are cleared or a submit is confirmed.
	 */
	private TextView mTxtErrorInfo;
	private TextView mTxtCardReader;
	
	// mbtnEnabled and tempEnabled are used to keep track of the enabled/disabled 
	// states of the Submit button when we switch to "Cancel Transaction" mode during 
	// a device sale.  In that case, the tempText (button text) and tempEnabled (button state)
	// are used to reverse the process back to our "standard" get card info mode.  This is
	// all done in the transactionMsg(String msg) method.
	private boolean mbtnEnabled;
	private boolean tempEnabled;
	private String tempText;
	
	/**
	 * _amountLayout is the swipe layout, tracked by showing0, and _amountLayout2 is the
	 * manual-entry layout, tracked by showing1; add_0, remove_1 and the similar methods attach
	 * them to and detach them from _mainLayout.
	 */
	private TableLayout _amountLayout;
	private TableLayout _amountLayout2;
	private TableLayout _mainLayout;
	/**
	 * _t1c is toggled by the t1c_visible and t1c_hidden messages around swipes; _t3a and _t3b are
	 * shown and hidden by add_2 and remove_2; _t2a and _t2b are switched by show1 and hide1.
	 */
	private TableRow _t1a;
	private TableRow _t1b;
	private TableRow _t1c;
	private TableRow _t2a;
	private TableRow _t2b;
	private TableRow _t3a;
	private TableRow _t3b;
	private TableRow _t4a;
	private TableRow _t4b;
	
	private Database mDatabase;
	
	/**
	 * Amounts from the last UpdateTipTaxInfoAndGetTotalAmount call made by CheckValuesForSubmit or
	 * a TransactionQueryThread constructor; mHandler logs it together with the response.
	 */
	private AmountDetails mAmountDetails;
	
	/**
	 * Started in onResume and stopped in onPause and exitApp; TransactionQueryThread takes its
	 * last location for the GPS fields.
	 */
	private MyLocationManager mMyLocationManager;
	
	/**
	 * Wraps mEtAmount and mEtAmountLab: OnInput calls Add, OnDel calls Subtract, and
	 * SetupDataBasedOnMode calls Reset and then Add with the stored amount.
	 */
	private AmountInputHelper mAmountInputHelper;
	
	/**
	 * Whichever of the five inputs has focus, set by mOnFocusChangeListener and set to null when
	 * one of them loses focus; OnInput and OnDel route keys by it.
	 */
	private EditText mActiveEditText;
	
	/**
	 * Built on the query thread by TransactionQueryThread.run and read again by mHandler for the
	 * log entry and the info screen.
	 */
	private TransactionData mTransactionData;
	
	/**
	 * Brand data for the typed or stored card number; it is null when CreditCardFactory does not
	 * recognise the number, and a null value keeps CheckValuesForSubmit from enabling Submit for
	 * keyed entry.
	 */
	private CreditCardData mCreditCardData = null;
	
	/**
	 * cancelled is reset by executeTransaction and by transactionMsg, and it is checked after each
	 * device prompt; when true, the sale ends with a cancelled-N result.
	 */
	private boolean doCancel = false;
	private boolean cancelled = false;
	
	// isDeviceSale is set to true when the swipe information is retrieved from the device in a device sale.
	// false is default for manual transactions or MSR transactions.
	private boolean isDeviceSale = false;
	/**
	 * isDebit is set when the chosen payment account is a debit one; transferDebit is reset at the
	 * start of each device sale.
	 */
	private boolean isDebit = false;
	private boolean transferDebit = false;
	/**
	 * Set by the OK button of the duplicate-transaction dialog; the next TransactionQueryThread
	 * sends FORCE_FLAG TRUE and clears it, so it covers one resend only.
	 */
	private boolean forceNextTransaction = false;
	
	/**
	 * Values captured by executeTransaction during a device sale and copied into TransactionData
	 * when isDeviceSale is true; every sale resets them first, with the amounts set to 0.00.
	 */
	private String PIN_BLOCK = "";
	private String KEY_SERIAL_NUMBER = "";
	private String PAYMENT_TYPE = "";
	private String DEBIT_TYPE = "";
	private String CASHBACK_AMNT = "";
	private String TIP_AMOUNT = "";
	private String TRANS_AMOUNT = "";
	private String TAX_AMOUNT = "";
	private String TRACK_DATA = "";
	private String COMMAND = "";
	private String FORCE_FLAG = "";
	private String ACCT_NUM = "";
	
	private AlertDialog.Builder builder;
	private DialogInterface dialogInterface;
	
	/**
	 * Unmasked keyed values; the edit texts may show masked forms, and these strings are what
	 * TransactionQueryThread sends.
	 */
	private String mCreditCardNumber = "";
	/**
	 * mTrack2 holds the uniMag track data with the hex header and suffix built by doUpdateTVS, and
	 * mTrack2V holds the encoded track from the VR1 gateway; either being non-empty counts as a
	 * captured card.
	 */
	private String mTrack2 = "";
	private String mTrack2V = "";
	private String mExpiration = "";
	private String mCVC = "";
	private String mZipCode = "";
	/**
	 * Set by TransactionQueryThread: '1' when SharedData.msCommand is above 3, '0' otherwise.
	 */
	private String mForceTransaction = "0";
	/**
	 * Authorization code returned by the voice-auth screen; it is sent with the next transaction
	 * and then cleared.
	 */
	private String mAuthcode = "";
	private String mEmailID = "";

	private TransactionResponseData mTransactionResponseData;

	/**
	 * what codes for mHandler: SEARCH_OK opens the transaction info screen, SEARCH_ERROR and
	 * DUP_CANCEL show msg.obj as a toast, and DUP_PROCEED asks whether to resend as a force
	 * transaction.
	 */
	private final int SEARCH_OK = 1;
	private final int SEARCH_ERROR = 2;
	private final int DUP_PROCEED = 3;
	private final int DUP_CANCEL = 4;
	
	/**
	 * True while an alert from showDialog(String) is open. Further calls are ignored until its OK
	 * clears the flag, and the VR1 shutdown, swipe-error and timeout handlers return early while
	 * it is set.
	 */
	private boolean _dialogWait = false;
	
	/**
	 * Makes enableTracks switch on dual-track reading only once.
	 */
	private boolean firstRun = true;
	
	private String currentMessage = "";
	private XPI myXPI = null;
	
	/**
	 * Set when the voice-auth screen returns OK, so the next onResume skips reloading the fields
	 * from SharedData; onResume then clears it.
	 */
	private boolean isVoiceAuth = false;
	
	// subactivity request codes
	private final int SUBACTIVITY_MENU = 1;
	private final int SUBACTIVITY_VOICEAUTH = 2;

	private boolean isFromRegisterSecurity = true;
	/**
	 * Set by onResume and cleared just before showAlert shows its dialog; if the activity resumes
	 * while that dialog is open, its OK only clears this flag and sends nothing.
	 */
	private boolean resumeFlag = false;
	
	/**
	 * When true, gateway logging is switched on and the framework version is logged.
	 */
	public static boolean logging = false;
	/**
	 * True after the XPI device reports 'Connected to', false after 'Bluetooth Dis'; the
	 * device-sale menu items require it.
	 */
	private boolean gen2connected = false;
	
	// Voice Reader Stuff!
	private Gateway myGateway = null;
	
	// Reader Connected Check
	public boolean isConnected_VR1 = false;
	
	private final String TAG = "MainScreen";
	
	/**
	 * Dialog id for the next set-PIN dialog. Ids above 12 build a new set-PIN dialog and increment
	 * this counter, so each retry uses an id not built before; checkPIN puts it back to 13 on a
	 * correct PIN.
	 */
	private int counter = 13;
	/**
	 * Set by CheckValuesForSubmit when an amount and usable card data are present; setButtonLabel
	 * and ViewOnTouchClick use it to choose between submitting and switching to swipe. msgSwipe,
	 * WAKE UP and KEEP ALIVE also set it to true.
	 */
	private boolean validCard = false;
	/**
	 * Track whether the swipe layout, the manual layout and the manual layout's rows are shown, so
	 * repeated show or hide calls do nothing.
	 */
	private boolean showing0 = true;
	private boolean showing1 = true;
	private boolean showing2 = true;
	private boolean needsPIN = true;
	private AudioManager audioManager;
	
	/**
	 * _preswipingCard means a reader is ready and Submit offers SWIPE CARD; _swipingCard means a
	 * swipe has been requested and Submit offers CANCEL SWIPE.
	 */
	private boolean _isSwipe = false;
	private boolean _swipingCard = false;
	private boolean _preswipingCard = false;
	private boolean btCheck = true;
	public boolean _waitingForResponse = false;
	public boolean _sendSwipe = false;
	/**
	 * _swipeAgain is set after a VR1 swipe error or timeout, so the OK of the following showDialog
	 * alert starts a new swipe.
	 */
	public boolean _swipeAgain = false;
	private boolean hideSwipeBool = false;
	/**
	 * Static guard so requestCardSwipe asks the VR1 gateway for only one swipe at a time; the
	 * gateway messages that end a swipe reset it.
	 */
	static boolean requestedSwipe = false;	

	// uniMag Stuff
	private uniMagReader myUniMagReader = null;
	/**
	 * Static; set to true by onReceiveMsgConnected, and set to false by onReceiveMsgDisconnected,
	 * ConnectToReader and READER CONNECTED.
	 */
	static boolean isConnected_uniMag = false;
	/**
	 * Reader details copied from myGateway on WAKE UP and SWIPE DATA; the SAR Info menu shows the
	 * serial string, battery and firmware from here.
	 */
	public byte[] PTID_VR1;
	public byte[] KSN_VR1;
	public String PTID_VR1_String;
	public String KSN_VR1_String;
	public int BatteryVoltage_VR1;
	public String Firmware_VR1;
	public String MaskedPAN_VR1;
	public String CardholderFirstName_VR1;
	public String CardholderLastName_VR1;
	/**
	 * gen1Captured and t2Data are set when the Bluetooth device sends a swipe; a non-empty t2Data
	 * counts as a captured card in CheckValuesForSubmit and is sent as TRACK_DATA.
	 */
	public boolean gen1Captured = false;
	public String t2Data = "";

	private boolean showDeviceSale = false;
	/**
	 * True from startDeviceSale until transactionMsg handles the result; while it is set, keys,
	 * buttons and most reader callbacks only show the 'Executing Transaction' toast. onPause also
	 * clears it.
	 */
	private boolean inTransaction = false;
		
	/**
	 * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private final static int START_SWIPE_CARD = 1;
	private final static int CHANGE_PIN = 2;
	private final static int DEVICE_SALE_SETTINGS = 3;
	private final static int CLEAR_ALL = 4;
	private final static int EXECUTE_DEVICE_SALE = 5;
	private final static int SAR_ITEM = 6;
	private final static int EXIT_IDT_APP = 7;
	MenuItem itemStartSC = null;
	MenuItem itemPIN = null;
	MenuItem itemClear = null;
	MenuItem itemExitApp = null;
	MenuItem itemDeviceSaleSettings = null;
	MenuItem itemExecuteDeviceSale = null;
	MenuItem sarMenu = null;

	private final static int REQUEST_ENABLE_BT = 2;
	private boolean isExit = false;
	
	/**
	 * Text for the top dialogs and the timeout alert; callers set it before posting doShowTopDlg,
	 * doShowSwipeTopDlg or doShowTimeoutMsg.
	 */
	private String _strMsg = null;
	/**
	 * Set by callbacks that end a swipe; doShowTimeoutMsg uses it once to re-enable the
	 * start-swipe menu item and then clears it.
	 */
	private boolean _isCardData = false;

	/**
	 * Posted after a uniMag timeout or failure, or a VR1 shutdown, swipe error or timeout during a
	 * swipe; it shows _strMsg in an OK alert on the UI thread.
	 */
	private Runnable doShowTimeoutMsg = new Runnable(){
		public void run() {
			if (itemStartSC != null) {
				if (_isCardData)
					itemStartSC.setEnabled(true);
			}
			_isCardData = false;
			showDialog(_strMsg);
		}
	};
	
	/**
	 * These wrappers let background callbacks show or hide the top dialogs on the UI thread
	 * through handler.
	 */
	private Runnable doShowTopDlg = new Runnable(){
		public void run() {
			showTopDialog(_strMsg);
		}
	};
	
	private Runnable doHideTopDlg = new Runnable(){
		public void run() {
			hideTopDialog();
		}
	};
	
	private Runnable doShowSwipeTopDlg = new Runnable(){
		public void run() {
			showSwipeTopDialog(_strMsg);
		}
	};
	
	private Runnable doHideSwipeTopDlg = new Runnable(){
		public void run() {
			hideSwipeTopDialog();
		}
	};
	
	/**
	 * Raw uniMag card data copied in onReceiveMsgCardData and parsed later by doUpdateTVS.
	 */
	private String _strMSRData = null;
	private byte[] _MSRData = null;
	
	/**
	 * Runs on the UI thread once a card has been read. It ends swipe mode, rebuilds mTrack2 for
	 * uniMag or takes the masked PAN for VR1, fills the card fields, switches to the manual layout
	 * without its lower rows, and rechecks whether Submit can be enabled.
	 */
	private Runnable doUpdateTVS = new Runnable(){
		public void run() {
			_preswipingCard = false;
			_swipingCard = false;
			setButtonLabel();
			if(isConnected_uniMag)
			{
				// Bytes 5, 6 and 7 hold the lengths of tracks 1 to 3, and the track text starts at
				// offset 10. Lengths 20, 15 and 0, for example, put track 1 at bytes 10-29 and
				// track 2 at bytes 30-44, with the suffix from byte 45 on.
				int track1length = _MSRData[5];
				int track2length = _MSRData[6];
				int track3length = _MSRData[7];
				
				StringBuffer prefixBytes = new StringBuffer();
				StringBuffer postBytes = new StringBuffer();
				
				// The first 10 header bytes become two-digit lowercase hex, so a byte 0x0A gives
				// '0a'; the & 0xFF keeps negative bytes in the 00-ff range.
				for(int i = 0; i < 10; i++)
				{
					String hex = Integer.toHexString(_MSRData[i]&0xFF);
					if(hex.length() == 1) hex = "0" + hex;
					prefixBytes.append(hex);
				}
				// Everything after the three tracks is appended as hex in the same way.
				for(int i = 10 + track1length + track2length + track3length; i < _MSRData.length; i++)
				{
					String hex = Integer.toHexString(_MSRData[i]&0xFF);
					if(hex.length() == 1) hex = "0" + hex;
					postBytes.append(hex);
				}
				
				String track1 = "", track2 = "", track3 = "";
				if(track1length > 0)
					track1 = new String(_MSRData, 10, track1length);
				if(track2length > 0)
					track2 = new String(_MSRData, 10 + track1length, track2length);
				if(track3length > 0)
					track3 = new String(_MSRData, 10 + track1length + track2length, track3length);
				
				// mTrack2 becomes hex header + plain track text + hex suffix;
				// TransactionQueryThread sends it as ENCRYPTED_DATA.
				mTrack2 = new String(prefixBytes) + track1 + track2 + track3 + new String(postBytes);		
				
				// Default when track 2 has no ';' start sentinel; the replace below turns it into
				// sixteen zeros.
				String CCNumber = "****************";
				// For track 2 ';1234567890123456=2512...', splitting on '=' gives
				// ';1234567890123456', and splitting that on ';' gives '' and the number, so
				// t2a[1] is the PAN.
				String[] t2 = track2.split("=");
				if(t2.length > 0)
				{
					String[] t2a = t2[0].split(";");
					if(t2a.length > 1)
					{
						CCNumber = t2a[1];
					}
				}

				// masked digits are replaced with zeros
				CCNumber = CCNumber.replace("*", "0");
	
				// Stored unmasked in SharedData and mCreditCardNumber, while the edit text shows
				// the masked form and is disabled so the keypad cannot change a swiped number.
				SharedData.msCurrClientData.CC_NUMBER = CCNumber;
				mCreditCardNumber = CCNumber;
				mEtCreditCardNumber.setText(Utils.MaskCreditCardNumber(mCreditCardNumber));
				mTxtCreditCardNumber.setText(CCNUM(mCreditCardNumber));
				int position = mEtCreditCardNumber.getText().length();
				mEtCreditCardNumber.setSelection(position);
				mEtCreditCardNumber.setEnabled(false);
				
				// Shows the manual layout with its lower rows hidden, then moves focus to the
				// amount or the card field.
				sendMessage("remove_0");
				sendMessage("add_1");
				sendMessage("remove_2");
				sendMessage("focus");
	
				// Track 1 fields are separated by '^', and the second field is the name as
				// LAST/FIRST, shown as 'FIRST LAST'; with no '^' only the generic message is
				// shown.
				String[] t1 = splitString(mTrack2, "^");
				String[] nameParts = null;
				
				if (t1.length > 1) {
					nameParts = splitString(t1[1].trim(), "/");
					
					if (nameParts.length > 1) {
						mTxtErrorInfo.setText(nameParts[1] + " " + nameParts[0]);
					}
					else {
						mTxtErrorInfo.setText(t1[1].trim());
					}
				}
				else {
					mTxtErrorInfo.setText("Track Data Captured");
				}
			}
			else if(isConnected_VR1){
				mCreditCardNumber = MaskedPAN_VR1;
				mEtCreditCardNumber.setText(Utils.MaskCreditCardNumber(mCreditCardNumber));
				SharedData.msCurrClientData.CC_NUMBER = mCreditCardNumber;
	
				mTxtCreditCardNumber.setText(CCNUM(mCreditCardNumber));
				int position = mEtCreditCardNumber.getText().length();
				mEtCreditCardNumber.setSelection(position);
				mEtCreditCardNumber.setEnabled(false);
				mEtCreditCardNumber.setEnabled(false);
				
				sendMessage("remove_0");
				sendMessage("add_1");
				sendMessage("remove_2");
				sendMessage("focus");
					
				mTxtErrorInfo.setText("Track Data Captured");
			}

			// Recomputes the totals and the Submit state now that card data is present.
			CheckValuesForSubmit();
		}
	};
	
	/**
	 * Created along with the activity, so Runnables posted here run on the UI thread; background
	 * callbacks use it for every view change.
	 */
	Handler handler = new Handler();
	
	/**
	 * Reader-connected state; it enables the start-swipe menu item, chooses the layout in
	 * ClearAllTransactionFields and restores SWIPE CARD in onResume.
	 */
	private boolean _isOK = false;
	
	/**
	 * Runs when a reader is ready for a swipe: enables Submit so the same button can cancel, sets
	 * validCard and shows the prompt toast.
	 */
	private Runnable msgSwipe = new Runnable(){
		public void run() {
			Utils.EnableButton(mBtnSubmit);
			validCard = true;
			mbtnEnabled = true;
			
			hideWait();
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "PLEASE SWIPE CARD"));
		}
	};
	
	/**
	 * Closes the wait dialog; the 'AUDIO READER CONNECTED' toast shows only when neither reader
	 * flag is set.
	 */
	private Runnable msgConnected = new Runnable(){
		public void run() {
			hideWait();
			if(!isConnected_uniMag && !isConnected_VR1)
				mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "AUDIO READER CONNECTED"));
		}
	};
	
	/**
	 * show0 through hide2 each test their flag first, so posting one repeatedly has no further
	 * effect.
	 */
	private Runnable show0 = new Runnable(){
		public void run() {
			if(!showing0)
			{
				showing0 = true;
				
				_mainLayout.addView((TableLayout)findViewById(R.id.amountLayout), 0);
			}
		}
	};
	
	private Runnable hide0 = new Runnable(){
		public void run() {
			if(showing0)
			{
				showing0 = false;
				_mainLayout.removeView((TableLayout)findViewById(R.id.amountLayout));
			}
		}
	};
	
	private Runnable show1 = new Runnable(){
		public void run() {
			if(!showing1)
			{
				showing1 = true;
				_t2a.setVisibility(View.VISIBLE);
				_t2b.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private Runnable hide1 = new Runnable(){
		public void run() {
			if(showing1)
			{
				showing1 = false;
				_t2a.setVisibility(View.INVISIBLE);
				_t2b.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private Runnable show2 = new Runnable(){
		public void run() {
			if(!showing2)
			{
				showing2 = true;
				_t3a.setVisibility(View.VISIBLE);
				_t3b.setVisibility(View.VISIBLE);
				
				_preswipingCard = false;
				_swipingCard = false;
			}
		}
	};
	
	private Runnable hide2 = new Runnable(){
		public void run() {
			if(showing2)
			{
				showing2 = false;
				_t3a.setVisibility(View.INVISIBLE);
				_t3b.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	private Runnable msgDisconnected = new Runnable(){
		public void run() {
			hideWait();
		}
	};
	
	/**
	 * Sets the Submit label for the current swipe phase and does nothing when neither swipe flag
	 * is set.
	 */
	private Runnable setSwipe = new Runnable(){
		public void run() {
			if(_preswipingCard)
			{
				mBtnSubmit.setText("SWIPE CARD");
				Utils.EnableButton(mBtnSubmit);
				mbtnEnabled = true;
			}
			else if(_swipingCard)
			{
				mBtnSubmit.setText("CANCEL SWIPE");
				Utils.EnableButton(mBtnSubmit);
				mbtnEnabled = true;
			}
		}
	};
	
	/**
	 * Shown while the uniMag reader powers up; the wait dialog stays until a later callback hides
	 * it.
	 */
	private Runnable msgPowering = new Runnable(){
		public void run() {
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "AUDIO READER POWERING UP"));
			showWait("Audio Reader Powering Up...");
		}
	};

	private Runnable msgProcessing = new Runnable(){
		public void run() {
			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, "PROCESSING DATA"));
			showWait("Processing Data...");
		}
	};

	/**
	 * Closes the wait dialog and enables the start-swipe menu item only while _isOK is true.
	 */
	private Runnable doUpdateTV = new Runnable(){
		public void run() {
			if(!_isOK){
	        	hideWait();				
			}else{
				hideWait();
			}

			if (itemStartSC != null) {
				itemStartSC.setEnabled(_isOK);
			}
		}
	};
	
	/**
	 * Toasts the connection state and enables or disables the start-swipe menu item to match
	 * _isOK.
	 */
	private Runnable doUpdateToast = new Runnable(){
		public void run() {
			try {
				getApplicationContext();
				if(_isOK) {
					currentMessage = "<<CONNECTED>>";
					sendMessage("toast");
					if (itemStartSC != null) {
						itemStartSC.setEnabled(true);
					}
				}
				else {
					currentMessage = "<<DISCONNECTED>>";
					sendMessage("toast");
					if (itemStartSC != null) {
						itemStartSC.setEnabled(false);
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Ends a device sale on the UI thread, taking the result string from executeTransaction or
	 * CancelXPITask. It acts only while inTransaction is true and clears that flag, so whichever
	 * result arrives second is ignored.
	 */
	private void transactionMsg(String msg) {
		
		if(inTransaction) {
			hideSwipeBool = true;
			doCancel = true;
			cancelled = false;
			inTransaction = false;
			
			// Restores the Submit label and enabled state that startDeviceSale saved before it set
			// the CANCEL TRANSACTION label.
			mBtnSubmit.setText(tempText);
			if(!tempEnabled) {
				Utils.DisableButton(mBtnSubmit);
				mbtnEnabled = false;
			}
			else {
				validCard=true;
				Utils.EnableButton(mBtnSubmit);
				mbtnEnabled = true;
			}
			
			// The exact codes cancelled-9 and cancelled-10 must be tested before the
			// startsWith("cancelled") branch, which would also match them.
			if(msg.equals("cancelled-9")) {
				myXPI.displayMessages("UNABLE TO READ","CARD DATA.","PLEASE RETURN","TO MERCHANT.");
				currentMessage = "Transaction Cancelled";
				sendMessage("toast");
			}
			else if(msg.equals("cancelled-10")) {
				myXPI.displayMessages("TRANSACTION","CANCELLED.","PIN ENCRYPTION","ERROR");
				currentMessage = "Transaction Cancelled";
				sendMessage("toast");
			}
			else if(msg.startsWith("cancelled")) {
				myXPI.displayMessages("TRANSACTION","CANCELLED.","PLEASE RETURN","TO MERCHANT.");
				currentMessage = "Transaction Cancelled";
				sendMessage("toast");
			}
			else if(msg.startsWith("success")) {
				// Sends the captured device-sale data through TransactionQueryThread; isDeviceSale
				// makes it use PIN_BLOCK, TRACK_DATA and the other device fields.
				showWait("Please Wait: Transaction in Progress");
				new TransactionQueryThread(SharedData.msAdditionalInfo_EMAIL).start();
			}
			else if(msg.startsWith("demo")) {
				// The device sale ends here unsent, so the next sale is sent from the screen again.
				isDeviceSale = false;
				// These pauses run on the UI thread: 3000 ms before the APPROVED message is shown
				// on the device and 5000 ms after it, before cancelCommand.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myXPI.displayMessageAndWait("APPROVED","THANK YOU");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myXPI.cancelCommand();
			}
			// Each result path through this block resets the device's idle text.
			myXPI.setIdlePrompt("PAYWARE MOBILE");	
		}
	}
	
	/**
	 * Started when Submit is pressed during a device sale. cancelCommand and a 200 ms pause run
	 * off the UI thread; onPostExecute then ends the sale through the generic cancelled branch of
	 * transactionMsg.
	 */
	private class CancelXPITask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... message) {
			
			myXPI.cancelCommand();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		    return "";
		}  
		@Override
	    protected void onPostExecute(String result){
			transactionMsg("cancelled-11");
		}
	}
	
	EricTopDialog dlgTopShow = null;
	EricTopDialog dlgSwipeTopShow = null;
	
	/**
	 * Dialog used for the top and swipe pop-ups. Its key handlers match the activity's: during a
	 * sale they show the toast, and otherwise Back, Search and Home are kept from Dialog's own
	 * handling.
	 */
	private class EricTopDialog extends Dialog {

		public EricTopDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				// Returning false without calling super skips Dialog's default handling of these
				// keys, so Back does not close the dialog here.
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_HOME:
					return false;
				default:
					return super.onKeyDown(keyCode, event);
				}
			}
			return false;
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_HOME:
					return false;
				default:
					return super.onKeyMultiple(keyCode, repeatCount, event);
				}
			}
			return false;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_HOME:
					return false;
				default:
					return super.onKeyUp(keyCode, event);
				}
			}
			return false;
		}
		
	}

	/**
	 * Shows _strMsg in a fresh top dialog. hideTopDialog leaves dlgTopShow null, so a new dialog
	 * is built on each call, and on any failure the reference is dropped.
	 */
	private void showTopDialog(String strTitle)
	{
		hideTopDialog();

		if (dlgTopShow == null) {
			dlgTopShow = new EricTopDialog(this);
		}
		
		try{
			dlgTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dlgTopShow.setTitle("PAYWare");
			dlgTopShow.setContentView(R.layout.dlgtopview);
			TextView myTV = (TextView)dlgTopShow.findViewById(R.id.TView_Info);
			myTV.setText(_strMsg);
			// Back is passed on to the dialog's key methods; every other key is consumed here.
			dlgTopShow.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if(keyCode == KeyEvent.KEYCODE_BACK){
						return false;
					}
					else return true;
				}
			});

			dlgTopShow.show();

		}catch(Exception ex){
			ex.printStackTrace();
			dlgTopShow = null;
		}
	}
	/**
	 * Hides and dismisses the top dialog, logging any exception, and drops the reference in every
	 * case so the next show builds a new one.
	 */
	private void hideTopDialog()
	{
		if (dlgTopShow != null) {
			try {
				dlgTopShow.hide();
				dlgTopShow.dismiss();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			dlgTopShow = null;
		}
	}

	/**
	 * Shows 'Executing Transaction' as a toast; used wherever input arrives while inTransaction is
	 * true.
	 */
	protected void noExecuteMessage() {
		currentMessage = "Executing Transaction";
		sendMessage("toast");
	}
	
	/**
	 * Swipe pop-up with a Cancel button, not shown during a device sale; unlike showTopDialog, an
	 * exception here keeps the dialog reference.
	 */
	private void showSwipeTopDialog(String strTitle)
	{
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			hideSwipeTopDialog();
			
			try
			{
				if (dlgSwipeTopShow == null) {
					dlgSwipeTopShow = new EricTopDialog(this);
				}
				
				dlgSwipeTopShow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dlgSwipeTopShow.setTitle("PAYware");
				dlgSwipeTopShow.setContentView(R.layout.dlgswipetopview);

				TextView myTV = (TextView)dlgSwipeTopShow.findViewById(R.id.TView_Info);
				Button myBtn = (Button)dlgSwipeTopShow.findViewById(R.id.btnCancel);
				myTV.setText(_strMsg);
				
				// Cancel stops the active reader's swipe, shows row _t1c again and closes the
				// dialog; during a sale it only shows the toast.
				myBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(inTransaction)
						{
							noExecuteMessage();
						}
						else
						{
							if (itemStartSC != null) {
								itemStartSC.setEnabled(true);
								}
															
							if (isConnected_uniMag) {
								myUniMagReader.stopSwipeCard();
								sendMessage("t1c_visible");
							} else if (isConnected_VR1) {
								myGateway.cancelSwipe();
								sendMessage("t1c_visible");
							}
									
							dlgSwipeTopShow.dismiss();
						}
					}
				});
				
				dlgSwipeTopShow.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							return false;
						}
						else return true;
					}
				});
				
				dlgSwipeTopShow.show();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Same teardown as hideTopDialog for the swipe pop-up; here the reference is cleared only when
	 * hide and dismiss succeed.
	 */
	private void hideSwipeTopDialog()
	{
		try
		{
			if (dlgSwipeTopShow != null)
			{
				dlgSwipeTopShow.hide();
				dlgSwipeTopShow.dismiss();
				dlgSwipeTopShow = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Compares an entered PIN with SharedData.msPIN. A match resets the retry count and the
	 * set-PIN dialog id and marks the PIN as entered; a client without a DEVICE_KEY is then sent
	 * to the activation screen and this screen finishes.
	 */
	protected void checkPIN(String ans) {
		  if (SharedData.msPIN.equals(ans)) {
			  SharedData.msPINRetry = Settings.PIN_RETRY;
			  counter = 13;
			  SharedData.hasPIN = true;
			  
			  if(SharedData.msCurrClientData.DEVICE_KEY.length() == 0)
			  {
					needsPIN = false;
			
					Intent intent = new Intent(MainScreen.this, ActivationScreen.class);
					startActivity(intent);

					MainScreen.this.exitApp();
			  }
		  } else {

			  // Each wrong PIN lowers the retry count. At zero the stored PIN is reset and set-PIN
			  // dialog 13 opens; otherwise the retry dialog id is count + 8, so 4 retries left
			  // opens dialog 12 and 1 left opens dialog 9.
			  SharedData.msPINRetry--;
			  if ((SharedData.msPINRetry == 0) ) {
				  mDatabase.ResetPIN();
				  currentMessage = "Too many incorrect attempts have been made";
				  sendMessage("toast");
				  SharedData.quitpin = true;
				  showDialog(13);
			  }
			  else {
			  
			  mDatabase.UpdateConfigData();
		
			  showDialog(SharedData.msPINRetry + 8);
			  currentMessage = "Invalid PIN";
			  sendMessage("toast");
			  }
		  }
		  // Called on both paths, after the retry count has changed.
		  mDatabase.UpdateConfigData();
	}

	/**
	 * Builds the managed PIN dialogs by id: 7 asks for the PIN, 8 to 12 ask again under an INVALID
	 * PIN title, 6 changes the PIN, and any id above 12 sets a new PIN. Activity.showDialog(int)
	 * calls this only once per id, which is why the set-PIN path moves to a new id for each retry.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		View textEntryView = null;
		final EditText pin;
		final EditText pin0;
		final EditText pin2;
		
		String title = "SECURITY";
		
		if (id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
			title = "INVALID PIN - TRY AGAIN";
		}
		
		// PIN entry dialogs hide the second field and its label and pass the answer to checkPIN;
		// the field is cleared first because the same dialog object is shown again for the same
		// id.
		if (id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12) {
			   textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
               pin = (EditText)textEntryView.findViewById(R.id.pin);
               pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
               
               pin2.setVisibility(View.GONE);
               TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
               pin2txt.setVisibility(View.GONE);
               
			   dialog = new AlertDialog.Builder(this)
			   .setIcon(R.drawable.alert_dialog_icon)
			   .setTitle(title)
			   .setView(textEntryView)
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			    	 String ans = String.valueOf(pin.getText());
			    	 pin.setText("");
					  
			    	 checkPIN(ans);
			    	 return;
			     }
			   })
			   .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
			     // QUIT sets quitpin, which onResume also tests in order to exit, and closes this
			     // screen.
			     public void onClick(DialogInterface dialog, int whichButton) {
					 currentMessage = "PIN entry has been cancelled";
					 sendMessage("toast");
					 SharedData.quitpin = true;
			    	 exitApp();
			    	 return;
			     }
			   })
			   .create();
		}
		else if (id > 12) {
			//SET PIN
			counter++;	
			// counter has already moved past the id being built, so showDialog(counter) after a
			// short or mismatched PIN opens a new dialog rather than this one.
			textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
               pin = (EditText)textEntryView.findViewById(R.id.pin);
               pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
               
               pin2.setVisibility(View.VISIBLE);
               TextView pin2txt = (TextView)textEntryView.findViewById(R.id.pin2txt);
               pin2txt.setVisibility(View.VISIBLE);
               
			   dialog = new AlertDialog.Builder(this)
			   .setIcon(R.drawable.alert_dialog_icon)
			   .setTitle(title)
			   .setView(textEntryView)
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			    	 
			    	 String ans = String.valueOf(pin.getText());
					 String ans2 = String.valueOf(pin2.getText());
					  
					 pin.setText("");
					 pin2.setText("");
					  
					// A new PIN needs at least 4 characters and must match the confirmation; on
					// success it is stored and checkPIN runs, which then matches it.
					if (ans.length() < 4) {
						currentMessage = "PIN too short";
						sendMessage("toast");
			        	showDialog(counter);
					} else if (!ans.equals(ans2)) {
						currentMessage = "PIN mismatch";
						sendMessage("toast");
			        	showDialog(counter);
					} else {
						SharedData.msPIN = ans;
						checkPIN(ans);
						
						currentMessage = "Success registering your new PIN";
						sendMessage("toast");
					}
			     }
			   })
			   .setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			    	 currentMessage = "PIN change has been cancelled";
					 sendMessage("toast");
			    	 exitApp();
			    	 return;
			     }
			   })
			   .create();
		}
		else if (id == 6) { //PIN CHANGE			
			// Change PIN needs the old PIN, then a new PIN typed twice with at least 4 characters;
			// each outcome is reported with the string showDialog alert, not with another PIN
			// dialog.
			textEntryView = LayoutInflater.from(this).inflate(R.layout.change_pin, null);
             pin = (EditText)textEntryView.findViewById(R.id.pin);
             pin2 = (EditText)textEntryView.findViewById(R.id.pin2);
             pin0 = (EditText)textEntryView.findViewById(R.id.pin0);
             
             dialog = new AlertDialog.Builder(this)
		   .setIcon(R.drawable.alert_dialog_icon)
		   .setTitle(title)
		   .setView(textEntryView)
		   .setCancelable(false)
		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 
		    	 String ans = String.valueOf(pin.getText());
				 String ans2 = String.valueOf(pin2.getText());
				 String ans0 = String.valueOf(pin0.getText());
						  
				 pin.setText("");
				 pin2.setText("");
				 pin0.setText("");
				  
				 if(!ans0.equals(SharedData.msPIN)) {
					 showDialog("Original PIN invalid. Try again.");
				 }
				 else if (!ans.equals(ans2)) {
					showDialog("New PIN mismatch. Try again.");
				 } else if (ans.length() < 4) {
					showDialog("PIN must be at least 4 characters. Try again.");
				 } else {
					SharedData.msPIN = ans;
					checkPIN(ans);
					
					showDialog("Success.  New PIN created.");
				  }
		     }
		   })
		   .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 showDialog("New PIN cancelled.");
		    	 
		     }
		   })
		   .create();
		}
		else {
			// Any other id builds no dialog, so null is returned.
			mDatabase.UpdateConfigData();
		}
		
		return dialog;
	}
	
	@Override
	protected void onPause() {

		// Stops any swipe in progress and returns Submit to SWIPE CARD, records the pause time
		// that onResume compares against the PIN grace period, and stops location updates.
		if(SharedData.msAppSettings_USEIDTECH) {
			if (myUniMagReader != null) {
				if(_swipingCard)
				{
					_swipingCard = false;
					_preswipingCard = true;
			        mBtnSubmit.setText("SWIPE CARD");
			        
			        handler.post(msgConnected);
			        
					myUniMagReader.stopSwipeCard();
					sendMessage("t1c_visible");
				}

				// Paired with registerListen in InitializeReader and onResume.
				myUniMagReader.unregisterListen();
			}
			hideTopDialog();
			hideSwipeTopDialog();
		}
		else if(isConnected_VR1 && _swipingCard)
		{
			_swipingCard = false;
			_preswipingCard = true;
	        mBtnSubmit.setText("SWIPE CARD");
	        
	        handler.post(msgConnected);
	        
	        myGateway.cancelSwipe();
	        sendMessage("t1c_visible");
		}
				
		// Cleared on pause, so keys and buttons act again when the screen returns, whatever state
		// the device sale is in.
		inTransaction = false;
		SharedData.currentSleepTime = System.currentTimeMillis();
		SharedData.currentClass = "MainScreen";
		mDatabase.UpdateConfigData();
		mMyLocationManager.StopService();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		SharedData.quitpin = false;
		SharedData.currentClass = "MainScreen";
		mDatabase.UpdateConfigData();
		super.onStop();
	}
	
	/**
	 * Saves the config, closes the Bluetooth link, stops location updates and closes the audio
	 * gateway before finishing; myGateway is set to null so InitializeReader would build a new
	 * one.
	 */
	private void exitApp() {
		mDatabase.UpdateConfigData();

		if(myXPI != null)
		{
			myXPI.stopBTConnection();
		}
		mMyLocationManager.StopService();
		
		if (myGateway != null) {
			myGateway.setOpenMic(false);
			myGateway.Close();
			myGateway = null;
		}
		finish();
	}
	
	/**
	 * Picks one reader by the USEIDTECH setting: the uniMag reader with a swipe timeout of 30 and
	 * the config XML, or the Gateway audio reader. Each is created only when not already present.
	 */
	private void InitializeReader() {
		
		if(SharedData.msAppSettings_USEIDTECH) {
			if(myUniMagReader == null) {
				myUniMagReader = new uniMagReader(this, this); 
			}
			
			myUniMagReader.setVerboseLoggingEnable(false);
			
			myUniMagReader.registerListen();
			myUniMagReader.setTimeoutOfSwipeCard(30);
			
			// The config XML is first copied from the raw resource into app storage; a null path
			// is passed on when the copy failed or the file is missing.
			String fileNameWithPath = getFileFromRaw();
			if (!isFileExist(fileNameWithPath))
				fileNameWithPath = null;
			
			myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
			myUniMagReader.loadingConfigurationXMLFile(false);
		}
		else {
			if(myGateway == null) {
				myGateway = new Gateway(this, false);
				SharedData.myGateway = myGateway;
				SharedData.VCMFVersion = Gateway.sdkVersion;
				myGateway.SetGatewayDel(this);
				
				myGateway.keepReaderActive(false);
				if (logging) {
					myGateway.enableLogging();		
				}
				
				if (logging) {
					Log.i("AUDIO MSR", "FRAMEWORK VERSION " + Gateway.sdkVersion);
				}
			}
		}
	}
	
	/**
	 * False for a null path as well as for a missing file.
	 */
	private boolean isFileExist(String path) {
		boolean fRet = false;
		if (path != null) {
			File file = new File(path);
			if (file.exists())
				fRet = true;
		}
		return fRet;
	}
	
	/**
	 * Copies res/raw/config to the app's private files as config.xml and returns its full path, or
	 * null on any error; available() is taken as the whole resource size and read in one call.
	 */
	private String getFileFromRaw() {
		String resultFileName = "config.xml";
		try {
		    InputStream in = getResources().openRawResource(R.raw.config);

		    int length = in.available();
		    byte [] buffer = new byte[length];

		    in.read(buffer);
		    in.close();

		    deleteFile(resultFileName);
		    FileOutputStream fout = openFileOutput(resultFileName, MODE_PRIVATE);
		    
		    fout.write(buffer);

		    fout.close();
		    
		    File file = getFilesDir();
		    
		    // The parent path plus the directory name rebuilds getFilesDir's own path, and
		    // config.xml is appended to it.
		    String path = file.getParent() + File.separator + file.getName();
			
		    path = path + File.separator + "config.xml";
		    
		    resultFileName = path;
		    isFileExist(resultFileName);
		}
		catch (Exception e) {
		    e.printStackTrace();
		    resultFileName = null;
		}
		return resultFileName;
	}
	
	/**
	 * During a device sale keys only show the toast. Otherwise Back, Search and Home are reported
	 * as unhandled without calling super, and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) 
	{
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			switch(keyCode) { 
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_HOME:
				   return false; 
				default:
				   return super.onKeyDown(keyCode, event);
	 		}
		}
		return false;
	}
	
	@Override
	public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event)
	{

		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
	
			switch(keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_HOME:
					return false; 
				default:
					return super.onKeyMultiple(keyCode, repeatCount, event);
			}
		}
		return false;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
	
			switch(keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_HOME:
					return false; 
				default:
					return super.onKeyUp(keyCode, event);
			}
		}
		return false;
	}
	
	/**
	 * Menu actions; during a device sale each one is refused with the toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(inTransaction)
		{
			noExecuteMessage();
			return false;
		}
		else
		{
			switch (item.getItemId()) {
				// Enters swipe mode: Submit shows CANCEL SWIPE but stays disabled, and
				// requestCardSwipe asks the reader on a separate thread.
				case START_SWIPE_CARD:	
					if (myUniMagReader != null) {
						Utils.DisableButton(mBtnSubmit);
					}
					
					mbtnEnabled = false;
					_swipingCard = true;
					_preswipingCard = false;
	
					mBtnSubmit.setText("CANCEL SWIPE");
					Utils.DisableButton(mBtnSubmit);
					mbtnEnabled = false;
					
					new requestCardSwipe().start();
	
					break;
				case CHANGE_PIN:
					showDialog(6);
					break;
					
				case DEVICE_SALE_SETTINGS:
					// Needs the Bluetooth payment device; needsPIN is cleared before another
					// screen opens.
					if (!gen2connected) {
						currentMessage = "Payment Device Not Detected";
						sendMessage("toast");
					}
					else {
						needsPIN = false;
						
						Intent intent = new Intent(MainScreen.this, DeviceSale.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						startActivity(intent);
					}
					
					break;
				case CLEAR_ALL:
					sendMessage("ClearAll");
					break;
					
				case EXECUTE_DEVICE_SALE:
					// A device sale needs a non-zero amount and a connected payment device, and it
					// starts only after OK in the confirmation dialog.
					if (SharedData.msCurrClientData.AMOUNT == 0) {
						
						builder = new AlertDialog.Builder(this);
						builder.setTitle("PAYware Mobile");
						builder.setMessage("Please enter a valid amount.");
						builder.setNegativeButton("OK", null);
						builder.show();
						
						currentMessage = "Amount Not Valid";
						sendMessage("toast");
					}
	
					else if (!gen2connected) {
						
						currentMessage = "Payment Device Not Detected";
						sendMessage("toast");
						
					}
					else {
						if(Settings.executeTransaction) {
							Settings.executeTransaction = false;
						}
						
				        builder = new AlertDialog.Builder(this);
				        builder.setTitle("PAYware Mobile");
				        builder.setMessage("Execute Device Payment Sale?");
				        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								startDeviceSale();
							}
				        });
				        builder.setNegativeButton("Cancel",null);
				        builder.show();
					}
					
					break;
					
				case SAR_ITEM: {
					
					if(isConnected_VR1) {
					
						builder = new AlertDialog.Builder(this);
						// The battery reading is clamped to 2000-3000 and mapped linearly to a
						// percent: 2750 gives (750 * 100) / 1000 = 75% and 2.75 V, while 1900 is
						// raised to 2000 and shows 0%.
						int voltage = BatteryVoltage_VR1;
						if (voltage > 3000) voltage = 3000;
						if (voltage < 2000) voltage = 2000;
						int percent = ((voltage - 2000)*100)/1000;
						float volts = voltage;
						volts = volts/1000;
						builder.setTitle("PAYware Mobile");
						String msg = "SolraLio Secure Audio Reader\r\n"; 
						msg += "Serial Number: " + PTID_VR1_String + "\r\n";
						msg += "Battery Voltage: " + percent + "%(" + String.valueOf(volts) + "V)" + "\r\n";
						msg += "Firmware: " + Firmware_VR1;
						builder.setMessage(msg);
						builder.setNegativeButton("OK", null);
						builder.show();
					}
					else {
						builder = new AlertDialog.Builder(this);
						builder.setTitle("PAYware Mobile");
						builder.setMessage("SAR Not Detected.");
						builder.setNegativeButton("OK", null);
						builder.show();
					}
					
					break;
				}
				
				case EXIT_IDT_APP: {

					// Stops any reader swipe before asking. OK returns 123 as the result and
					// exits; the dialog is not shown if a sale has started meanwhile.
					if(SharedData.msAppSettings_USEIDTECH) {
						if (myUniMagReader != null) {
							myUniMagReader.unregisterListen();
							myUniMagReader.stopSwipeCard();
							sendMessage("t1c_visible");
						}
					}
					else if(isConnected_VR1) {
						myGateway.cancelSwipe();
						sendMessage("t1c_visible");
					}
					
					builder = new AlertDialog.Builder(this);
					builder.setTitle("PAYware Mobile");
					builder.setMessage("Exit PAYware Mobile?");
					builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								setResult(123);
								isExit = true;
								exitApp();
							}
					});
					builder.setNegativeButton("Cancel",null);
					if(inTransaction) {
						noExecuteMessage();	
					}
					else {
						builder.show();
					}
					
					break;
				}
			}
		}
		
		// Handled items still reach the default handling, whose value is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		itemPIN = menu.add(0, CHANGE_PIN, 0,"Change PIN");
    	itemPIN.setEnabled(true);
    	
    	itemClear = menu.add(0, CLEAR_ALL, 0, "Clear All");
    	itemClear.setEnabled(true);
    	
    	// The device sale items are added only when the payment device is connected and
    	// showDeviceSale is set.
    	if (gen2connected && showDeviceSale) {
			itemDeviceSaleSettings = menu.add(0, DEVICE_SALE_SETTINGS, 0,"Device Sale Settings");
			itemDeviceSaleSettings.setEnabled(true);
			itemExecuteDeviceSale = menu.add(0, EXECUTE_DEVICE_SALE, 0,"Execute Device Sale");
			itemExecuteDeviceSale.setEnabled(true);
		}
    	
    	sarMenu = menu.add(0, SAR_ITEM, 0,"SAR Info");
		sarMenu.setEnabled(true);

		itemExitApp = menu.add(0, EXIT_IDT_APP, 0, "Exit");
    	itemExitApp.setEnabled(true);
	    
	    return super.onCreateOptionsMenu(menu);
	}
		
	/**
	 * App-level alert, separate from Activity.showDialog(int). _dialogWait lets only one show at a
	 * time, and its OK restarts a swipe when _swipeAgain was set by a VR1 error or timeout and a
	 * swipe phase is still active.
	 */
	private void showDialog(String strTitle)
	{
		try
		{
			if (!_dialogWait) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("PAYware");
			builder.setMessage(strTitle);
			builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						_dialogWait = false;
						
						// start another swipe after a failed read
						if (_swipeAgain) {
							// Restarts only if the user has not left swipe mode since the error.
							if (_swipingCard || _preswipingCard) {
								_swipeAgain = false;
								
								_swipingCard = true;
								_preswipingCard = false;
						
								mBtnSubmit.setText("CANCEL SWIPE");
								Utils.DisableButton(mBtnSubmit);
								mbtnEnabled = false;
								
								new requestCardSwipe().start();
							}
						}
					}
				});
			    if(inTransaction)
			    {
			    	noExecuteMessage();
			    }
			    else
				{
			        builder.create().show();
			        _dialogWait = true;
		        }
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Names the card brand from the length and leading digits, adding NOT ACCEPTED when the
	 * account flag for that brand is off. The tests run in order, so a 16-digit number starting 30
	 * or 38 is Diners Club before any later rule; 16 digits starting 4 give Visa, 16 starting 53
	 * give MasterCard, and anything unmatched gives 'CREDIT CARD NUMBER'.
	 */
	private String CCNUM(String cardNumber) {
		// Length is tested before each charAt or substring, so short or empty input falls through
		// to the default label.
		if ((cardNumber.length() == 13 || cardNumber.length() == 16) && cardNumber.charAt(0) == '4') {
			if (SharedData.visa) {
				return "Visa";
			}
			else {
				return "Visa - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 14  && (cardNumber.substring(0, 2).equals("36") || cardNumber.substring(0, 2).equals("30") || cardNumber.substring(0, 2).equals("38"))) {
			if (SharedData.dccb) {
				return "Diners Club";
			}
			else {
				return "Diners Club - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 16  && (cardNumber.substring(0, 2).equals("39") || cardNumber.substring(0, 2).equals("30") || cardNumber.substring(0, 2).equals("38"))) {
			if (SharedData.dccb) {
				return "Diners Club";
			}
			else {
				return "Diners Club - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 15  && (cardNumber.substring(0, 2).equals("34") || cardNumber.substring(0, 2).equals("37"))) {
			if (SharedData.amex) {
				return "American Express";
			}
			else {
				return "American Express - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 15  && (cardNumber.substring(0, 4).equals("2014") || cardNumber.substring(0, 4).equals("2149"))) {
			if (SharedData.enrt) {
				return "enRoute";
			}
			else {
				return "enRoute - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 5  && (cardNumber.substring(0, 4).equals("2131") || cardNumber.substring(0, 4).equals("1800"))) {
			if (SharedData.jcb) {
				return "JCB";
			}
			else {
				return "JCB - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 16 && (cardNumber.substring(0, 2).equals("65") || cardNumber.substring(0, 2).equals("62") ||
				cardNumber.substring(0, 2).equals("64") )) {
			if (SharedData.disc) {
				return "Discover Card";
			}
			else {
				return "Discover Card - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 16 && cardNumber.substring(0, 4).equals("6011")) {
			if (SharedData.disc) {
				return "Discover Card";
			}
			else {
				return "Discover Card - NOT ACCEPTED";
			}
		}
		else if ((cardNumber.length() == 16) && (3528 <= Integer.parseInt(cardNumber.substring(0, 4))) && (Integer.parseInt(cardNumber.substring(0, 4)) <= 3589)) {
			if (SharedData.jcb) {
				return "JCB";
			}
			else {
				return "JCB - NOT ACCEPTED";
			}
		}
		else if ( (cardNumber.length() == 16) && (51 <= Integer.parseInt(cardNumber.substring(0, 2))) && (Integer.parseInt(cardNumber.substring(0, 2)) <= 55) ) {
			if (SharedData.mc) {
				return "MasterCard";
			}
			else {
				return "MasterCard - NOT ACCEPTED";
			}
		}
		else if (cardNumber.length() == 15  && (cardNumber.substring(0, 4).equals("2131") || cardNumber.substring(0, 4).equals("1800"))) {
			if (SharedData.jcb) {
				return "JCB";
			}
			else {
				return "JCB - NOT ACCEPTED";
			}
		}
		else {
			return "CREDIT CARD NUMBER";
		}
	}
	
	/**
	 * Splits on a literal separator and keeps empty pieces: 'A^B^' gives 'A', 'B' and '', and text
	 * without the separator gives a one-element array.
	 */
	private String[] splitString(String original, String separator) {
	    Vector nodes = new Vector();
	    System.out.println("split start...................");

	    // Parse nodes into vector
	    int index = original.indexOf(separator);
	    while(index >= 0) {
	        nodes.addElement(original.substring(0, index));
	        original = original.substring(index + separator.length());
	        index = original.indexOf(separator);
	    }
	    // Get the last node
	    nodes.addElement(original);

	    // Create split string array
	    String[] result = new String[nodes.size()];
	    if (nodes.size() > 0) {
	        for (int loop = 0; loop < nodes.size(); loop++)
	        {
	            result[loop] = (String)nodes.elementAt(loop);
	        }            
	        return result;
	    }
	    else
	    	return result;
	}
	
	/**
	 * Queues a UI action named by msg on handler, so it can be called from any thread. Known
	 * prefixes change layouts, move focus, clear fields or show currentMessage as a toast; any
	 * other non-empty text is shown as an alert, and empty text does nothing.
	 */
	private void sendMessage(String msg) {
		final String result = msg;
		handler.post(new Runnable() {
			public void run() {
				
				// Each layout command runs its target, the opposite and the target again, so it
				// ends in the named state from either start; for a layout already attached, the
				// middle steps detach it and add it back at the end of _mainLayout.
				if (result.startsWith("add_0")) {
					add_0();
					remove_0();
					add_0();
				}
				else if (result.startsWith("add_1")) {
					add_1();
					remove_1();
					add_1();
				}
				else if (result.startsWith("add_2")) {
					add_2();
					remove_2();
					add_2();
				}
				else if (result.startsWith("remove_0")) {
					remove_0();
					add_0();
					remove_0();
				}
				else if (result.startsWith("remove_1")) {
					remove_1();
					add_1();
					remove_1();
				}
				else if (result.startsWith("remove_2")) {
					remove_2();
					add_2();
					remove_2();
				}
				else if (result.startsWith("t1c_visible")) {
					// Same pattern for row _t1c, ending VISIBLE or INVISIBLE.
					_t1c.setVisibility(View.VISIBLE);
					_t1c.setVisibility(View.INVISIBLE);
					_t1c.setVisibility(View.VISIBLE);
				}
				else if (result.startsWith("t1c_hidden")) {
					_t1c.setVisibility(View.INVISIBLE);
					_t1c.setVisibility(View.VISIBLE);
					_t1c.setVisibility(View.INVISIBLE);
				}
				else if (result.startsWith("ClearAll2")) {
					// ClearAll2 must be tested before ClearAll, whose prefix also matches it; it
					// calls the overload that passes false to SharedData.ClearCard.
					ClearAllTransactionFields(false);
				}
				else if (result.startsWith("ClearAll")) {
					ClearAllTransactionFields();
				}
				else if (result.startsWith("focus")) {
					// Focus goes to the amount while it reads zero and to the card number
					// otherwise; an empty amount leaves focus where it is.
					if (mEtAmount.getText().toString().length() > 0) {
						if (Float.parseFloat(mEtAmount.getText().toString()) == 0) {
							mEtAmount.requestFocus();
						}
						else {
							mEtCreditCardNumber.requestFocus();
						}
					}
				}
				else if (result.startsWith("toast")) {
					
					// place the toast below the visible input layout
					int h = _amountLayout2.getHeight();
					
					// The toast's offset is lo1's height plus the height of whichever amount
					// layout is shown, plus 10 pixels.
					if(showing0)
					{
						h = _amountLayout.getHeight();
					}
					
					RelativeLayout ro = (RelativeLayout) findViewById(R.id.lo1);

					Toast toast = Toast.makeText(getApplicationContext(), currentMessage, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL,
							0, ro.getHeight() + h + 10);					
					toast.show();
				}
				else if (result.length() > 0) {
					// Any other text, such as the DECLINED or network messages from
					// TransactionQueryThread, becomes an OK alert once the wait dialog is closed.
					hideWait();
					
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
					alertDialog.setTitle("PAYware Mobile");
					alertDialog.setMessage(result);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					      
				      }
				    });
				    alertDialog.show();
				}
			}
		});
		
	}
	
	
	/**
	 * showing0 and showing1 track whether each layout is attached, so repeat calls do nothing.
	 * Rows are made INVISIBLE rather than GONE, so they keep their space.
	 */
	private void add_0() {
		if(!showing0)
		{
			showing0 = true;
			
			_mainLayout.addView(_amountLayout);
			// Showing the swipe layout also makes row _t1c visible.
			_t1c.setVisibility(View.VISIBLE);
		}
	}
	
	private void remove_0() {
		if(showing0)
		{
			showing0 = false;			
			_mainLayout.removeView(_amountLayout);
		}
	}
	
	private void add_1() {
		if(!showing1)
		{
			showing1 = true;
		
			// Showing the manual layout focuses the amount and shows its lower rows.
			_mainLayout.addView(_amountLayout2);
			mEtAmount.requestFocus();
			add_2();
		}
	}
	
	private void remove_1() {
		if(showing1)
		{
			showing1 = false;
			_mainLayout.removeView(_amountLayout2);
		}
	}
	
	private void add_2() {
		// These rows change only while the manual layout is shown.
		if(showing1)
		{
			mTxtErrorInfo.getText().toString();

			_t3a.setVisibility(View.VISIBLE);
			_t3b.setVisibility(View.VISIBLE);
		}
	}
	
	private void remove_2() {
		if(showing1)
		{
			_t3a.setVisibility(View.INVISIBLE);
			_t3b.setVisibility(View.INVISIBLE);
		}
	}
	
	private void startDeviceSale() {
		// Marks the sale active before the task starts, then saves the Submit label and state for
		// transactionMsg to restore; onPostExecute runs on this same UI thread, so it cannot read
		// tempText before this method returns.
		inTransaction = true;
		// The amounts are computed here on the UI thread and passed into the task.
		new executeTransaction().execute(UpdateTipTaxInfoAndGetTotalAmount());
		
		tempText = mBtnSubmit.getText().toString();
		tempEnabled = mbtnEnabled;
		
		mBtnSubmit.setText("CANCEL TRANSACTION");
		Utils.EnableButton(mBtnSubmit);
		mbtnEnabled = true;		
	}
	
	/**
	 * Walks the payment device through the account choice, fee, tip, cashback, tax and total
	 * prompts in the background, then reads the card. It returns 'demo' after a card read or a
	 * 'cancelled-N' code naming the step that ended the sale, and onPostExecute passes that string
	 * to transactionMsg.
	 */
	private class executeTransaction extends AsyncTask<AmountDetails, Void, String> {
		
		@Override
		protected String doInBackground(AmountDetails... param) {
			
			long threadSleep = 300;
			int response = -1;
			AmountDetails ad = param[0];
			
			// Clears everything a previous sale captured, so a sale that ends early carries no
			// earlier PIN block or track data.
			transferDebit = false;
			hideSwipeBool = false;
			doCancel = false;
			cancelled = false;
			isDeviceSale = false;
			isDebit = false;
			PIN_BLOCK = "";
			KEY_SERIAL_NUMBER = "";
			PAYMENT_TYPE = "";
			DEBIT_TYPE = "";
			CASHBACK_AMNT = "0.00";
			TIP_AMOUNT = "0.00";
			TAX_AMOUNT = "0.00";
			TRANS_AMOUNT = "0.00";
			TRACK_DATA = "";
			COMMAND = "";
			ACCT_NUM = "";
			
			// Tip computed on the screen; when it is above zero the device asks to confirm it,
			// otherwise S21 may prompt for one.
			float currentTipAmount = Float.parseFloat(ad.mTipAmount);
			
			inTransaction = true;
			//begin transaction
			myXPI.cancelCommand();
			
			try {
				Thread.sleep(threadSleep);
				myXPI.enableKeyBeep();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(threadSleep);
				myXPI.enableKeypad();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(threadSleep);
				myXPI.setIdlePrompt("PROCESSING");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(threadSleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			transferDebit = false;
			
			if(SharedData.msDeviceSettings_ChargeDebit) {
				// menuChoiceSelection responses 10, 11 and 12 are the first, second and third
				// choices: 10 stays credit, 11 is checking debit and 12 savings debit, and
				// anything else cancels.
				response = myXPI.menuChoiceSelection("CREDIT OR", "DEBIT?", "CREDIT", "DEBIT CHK", "DEBIT SAV", "");
				if(cancelled) {
					return "cancelled-0";
				}
				else if(response == 10 || response == 11 || response == 12) {
					if(response == 11) {
						isDebit = true;
						DEBIT_TYPE = "CHECKING";
					}
					if(response == 12) {
						isDebit = true;
						DEBIT_TYPE = "SAVING";
					}
				} 
				else {
					return "cancelled-1";
				}
			}
			
			if(isDebit) {
				// if the Debit Fee Setting is disabled (unchecked), 
				// do not show the screen
				if(SharedData.msDeviceSettings_IncludeDebit)
				{
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Declining the debit fee cancels the sale; accepting adds it, so 20.00 with a
					// 1.50 fee becomes 21.50.
					response = myXPI.menuChoiceSelection("DEBIT", "FEE $" + Utils.FormatFloatToString(SharedData.msDeviceSettings_DebitFee), "ACCEPT", "DECLINE", "", "");
					if(cancelled || (response != 10)) {
						return "cancelled-2";
					} else {
						ad.mdebitFee = Utils.FormatFloatToString(SharedData.msDeviceSettings_DebitFee);
						
						Float total = Float.parseFloat(ad.mTotalAmount) + Float.parseFloat(ad.mdebitFee);
						ad.mTotalAmount = Utils.FormatFloatToString(total);
					}

				}

				if(currentTipAmount > 0) {
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Declining the screen tip zeroes both stored tip settings and takes it off
					// the total, so 23.00 with a 3.00 tip becomes 20.00.
					response = myXPI.menuChoiceSelection("TIP:", "$" + ad.mTipAmount, "YES", "NO", "", "");
					if(cancelled) {
						return "cancelled-3";
					}
					else if(response == 10) {
						TIP_AMOUNT = ad.mTipAmount;
					}
					else {
						SharedData.msAdditionalInfo_TIP_PERCENT = 0;
						SharedData.msAdditionalInfo_TIP_AMOUNT = 0;
						TIP_AMOUNT = "0.00";
						Float total = Float.parseFloat(ad.mTotalAmount) - Float.parseFloat(ad.mTipAmount);
						ad.mTipAmount = "0.00";
						ad.mTotalAmount = Utils.FormatFloatToString(total);
					}
					
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// The tip is already settled here, so S21 is asked not to prompt for one,
					// while cashback follows the device setting; the response is checked below.
					response = myXPI.S21(Double.parseDouble(ad.mTotalAmount), 0, false, SharedData.msDeviceSettings_PromptCashback, 0.0);
				}
				else {
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// With no screen tip, S21 may prompt for a tip and cashback, and a non-zero
					// response cancels; a tip entered on the device is added, so 20.00 with a 2.00
					// tip gives 22.00.
					response = myXPI.S21(Double.parseDouble(ad.mTotalAmount), 0, SharedData.msDeviceSettings_PromptTip, SharedData.msDeviceSettings_PromptCashback, 0.0);
					if(cancelled || (response != 0)) {
						return "cancelled-3";
					}
					
					TIP_AMOUNT = myXPI.vfiDataEntry.tipAmount;
					SharedData.msAdditionalInfo_TIP_AMOUNT = Float.parseFloat(TIP_AMOUNT);
					ad.mTipAmount = TIP_AMOUNT;
					Float total = Float.parseFloat(ad.mTotalAmount) + Float.parseFloat(ad.mTipAmount);
					ad.mTotalAmount = Utils.FormatFloatToString(total);
				}
			}
			else {
				// Credit path: the same tip handling, but S21 is never asked to prompt for
				// cashback.
				if(currentTipAmount > 0){
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
					response = myXPI.menuChoiceSelection("TIP:","$" + ad.mTipAmount,"YES","NO","","");
					if(cancelled) {
						return "cancelled-4";
					}
					else if(response == 10){	
						TIP_AMOUNT = ad.mTipAmount;
					}
					else {
						SharedData.msAdditionalInfo_TIP_PERCENT = 0;
						SharedData.msAdditionalInfo_TIP_AMOUNT = 0;
						TIP_AMOUNT = "0.00";
						
						Float total = Float.parseFloat(ad.mTotalAmount) - Float.parseFloat(ad.mTipAmount);
						ad.mTipAmount = "0.00";
						ad.mTotalAmount = Utils.FormatFloatToString(total);
					}
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		
					response = myXPI.S21(Double.parseDouble(ad.mTotalAmount), 0, false, false, 0.0);
				}
				else {
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					response = myXPI.S21(Double.parseDouble(ad.mTotalAmount), 0, SharedData.msDeviceSettings_PromptTip, false, 0.0);
					if(cancelled || (response != 0)) {
						return "cancelled-5";
					}
					
					// The device tip is read only when S21 was asked to prompt for one.
					if(SharedData.msDeviceSettings_PromptTip) {
					
						TIP_AMOUNT = myXPI.vfiDataEntry.tipAmount;
						SharedData.msAdditionalInfo_TIP_AMOUNT = Float.parseFloat(TIP_AMOUNT);
						ad.mTipAmount = TIP_AMOUNT;
						 
						Float total = Float.parseFloat(ad.mTotalAmount) + Float.parseFloat(ad.mTipAmount);
						ad.mTotalAmount = Utils.FormatFloatToString(total);
					}
				}
			}
			
			// Common check of the S21 result for every path above.
			if(cancelled || (response != 0)) {
				return "cancelled-5";
			}
			else {
				
				// Cashback comes from the device entry. With the cashback-fee setting on and a
				// positive amount, accepting adds fee and cashback to the total, for example 20.00
				// + 1.00 + 40.00 = 61.00; declining keeps the total and zeroes both.
				CASHBACK_AMNT = myXPI.vfiDataEntry.cashbackAmount;
				
				if(SharedData.msDeviceSettings_IncludeCashback)
				{
					if(Double.parseDouble(myXPI.vfiDataEntry.cashbackAmount) > 0) {
					
						try {
							Thread.sleep(threadSleep);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	
						response = myXPI.menuChoiceSelection("CASHBACK", "FEE $" + Utils.FormatFloatToString(SharedData.msDeviceSettings_CashbackFee), "ACCEPT", "DECLINE", "", "");
						if(response == 10) {
							ad.mCashbackFee = Utils.FormatFloatToString(SharedData.msDeviceSettings_CashbackFee);
							ad.mCashbackAmount = CASHBACK_AMNT;
							Float total = Float.parseFloat(ad.mTotalAmount) + Float.parseFloat(ad.mCashbackFee) + Float.parseFloat( ad.mCashbackAmount );
							ad.mTotalAmount = Utils.FormatFloatToString(total);
						} else {
							CASHBACK_AMNT = "0.00";
							ad.mCashbackFee = "0.00";
						}
						
					}
				}
	
				if(cancelled) {
					return "cancelled-0";
				}
				
				// A positive tax is shown for confirmation, and response 3 ends the sale.
				if(Double.parseDouble(ad.mTaxAmount) > 0) {
					
					response = myXPI.menuChoiceSelection("TAX:", "$" + ad.mTaxAmount, "PROCEED", "", "", "");
					if(cancelled || response == 3){
						return "cancelled-6";
					}
					else{
						TAX_AMOUNT = ad.mTaxAmount;
					}
				}
								
				try {
					Thread.sleep(threadSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The total must be confirmed with the first choice, and TRANS_AMOUNT then records
				// it.
				response = myXPI.menuChoiceSelection("TOTAL AMT:", "$" + ad.mTotalAmount, "PROCEED", "CANCEL", "", "");
				if(cancelled || response != 10) {
					return "cancelled-7";
				}
		
				TRANS_AMOUNT = ad.mTotalAmount;
				
				// Card read; responses 0 and 21 are accepted, and the keypad and key beep are
				// enabled again afterwards.
				response = myXPI.C30(30, 0, Double.parseDouble(ad.mTotalAmount), 0.0);
				
				try {
					Thread.sleep(threadSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				myXPI.enableKeypad();
				
				try {
					Thread.sleep(threadSleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				myXPI.enableKeyBeep();
	
				if(cancelled){
					return "cancelled-0";
				}
				else if(response == 0 || response == 21)
				{
					// A read with no track 2 ends the sale with cancelled-9, which asks for the
					// device to be returned.
					if(myXPI.vfiCardData.track2 == null) {
						return "cancelled-9";
					}
					else {
						// Track bytes become ASCII with every '.' removed.
						TRACK_DATA = XPI.ToASCIIString(myXPI.vfiCardData.track2, 0, myXPI.vfiCardData.track2.length).replace(".", "");
						ACCT_NUM = myXPI.vfiCardData.accountNumber;
					}

					if(isDebit) {			
						try {
							Thread.sleep(threadSleep);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Debit sales ask for the PIN on the device for the account number; the
						// key serial number and PIN block are read back, with null taken as empty.
						myXPI.Z62(myXPI.vfiCardData.accountNumber, 4, 12, true, "ENTER PIN", "", "PROCESSING");
						if(cancelled)
						{
							return "cancelled-0";
						}
						
						KEY_SERIAL_NUMBER = myXPI.vfiEncryptionData.serialNumber;
						PIN_BLOCK = myXPI.vfiEncryptionData.pinBlockStr;
						
						if(KEY_SERIAL_NUMBER == null) {
							KEY_SERIAL_NUMBER = "";
						}
						
						if(PIN_BLOCK == null) {
							PIN_BLOCK = "";
						}
						
						if(PIN_BLOCK.length() == 16)
						{
							KEY_SERIAL_NUMBER.length();
						}
					}
					
					COMMAND = "SALE";
					
					try {
						Thread.sleep(threadSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					myXPI.displayMessage("PROCESSING", true);
					
					// isDeviceSale tells transactionMsg and TransactionQueryThread that the device
					// fields hold this sale.
					isDeviceSale = true;
					return "demo";
				}
				else {
					// Any other card-read response ends the sale with cancelled-8.
					hideSwipeBool = true;
					return "cancelled-8";
				}	
			}
			
		}
		

	    @Override
	    protected void onPostExecute(String result){
	    	
			transactionMsg(result);
	    }

	}

	/**
	 * Acts only while isConnected_VR1 is false: marks the VR1 reader connected and, outside a
	 * sale, switches to the swipe layout with Submit showing SWIPE CARD.
	 */
	private void ConnectToReader()
	{
		hideWait();
		
		if(!isConnected_VR1)
		{
			isConnected_VR1 = true;
			isConnected_uniMag = false;
			
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				_swipingCard = false;
				_preswipingCard = true;
				
				sendMessage("remove_1");
				sendMessage("remove_2");
				sendMessage("add_0");
				
				handler.post(setSwipe);
				_isOK = true;
				_isSwipe = true;
			
				handler.post(doHideTopDlg);	    			
				handler.post(doHideSwipeTopDlg);
				handler.post(doUpdateTV);
			}
		}
	}
	
	/**
	 * uniMag card-data callback; the data is copied into _MSRData, and the parse runs later in
	 * doUpdateTVS on the UI thread, after the pop-ups are hidden.
	 */
	@Override
	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {	

		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{	
			handler.post(doUpdateTV);
	
			// Both values of bit 0x04 keep the raw bytes as text in _strMSRData.
			byte flag = (byte) (flagOfCardData & 0x04);
			
	        if (flag == 0) {
	            _strMSRData = new String(cardData);		            
	        }
	        
	        if (flag == 4) {
	            _strMSRData = new String(cardData);	
	        }
	        
	        _MSRData = null;
	        _MSRData = new byte[cardData.length];
	        System.arraycopy(cardData, 0, _MSRData, 0, cardData.length);
	        
	        _isCardData = true;
			
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);	    			
			handler.post(doUpdateTVS);
		}
	}

	/**
	 * uniMag connected: switches to the swipe layout with SWIPE CARD, as ConnectToReader does for
	 * VR1.
	 */
	@Override
	public void onReceiveMsgConnected() {
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			isConnected_uniMag = true;
			isConnected_VR1 = false;
			
			_swipingCard = false;
			_preswipingCard = true;
			
			sendMessage("remove_1");
			sendMessage("remove_2");
			sendMessage("add_0");
			
			handler.post(setSwipe);
			_isOK = true;
			_isSwipe = true;
			
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			handler.post(doUpdateTV);
		}
	}

	/**
	 * uniMag disconnected: returns to keyed entry, clears all fields and hides the pop-ups,
	 * leaving isConnected_VR1 as it was.
	 */
	@Override
	public void onReceiveMsgDisconnected() {
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			isConnected_uniMag = false;
			
			_swipingCard = false;
	    	_preswipingCard = false;
			
			sendMessage("remove_0");
			sendMessage("add_1");
			sendMessage("add_2");
			sendMessage("focus");
		
			_isOK = false;
			_isSwipe = false;
			sendMessage("ClearAll");
			
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			handler.post(doUpdateTV);
		}
	}
	
	/**
	 * Swipe timed out: leaves swipe mode and shows the reader's message through doShowTimeoutMsg.
	 */
	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) {
		_swipingCard = false;
		_strMsg = strTimeoutMsg;
		_isCardData = true;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doShowTimeoutMsg);
		handler.post(doUpdateTV);
	}

	/**
	 * The reader is powering up, so the wait message is shown.
	 */
	@Override
	public void onReceiveMsgToConnect() {
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		_strMsg = "Powering Up Reader - Please Wait";
		handler.post(msgPowering);
	}
	
	/**
	 * The reader is waiting for a swipe; Submit is enabled so the same button can cancel.
	 */
	@Override
	public void onReceiveMsgToSwipeCard() {
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		_strMsg = "Reader Ready - Please Swipe Card";
		handler.post(msgSwipe);
		_swipingCard = true;
	}
	
	/**
	 * Shows a processing wait and marks the swipe active.
	 */
	public void onReceiveMsgProcessing() {
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		_strMsg = "Reader Ready - Please Swipe Card";
		handler.post(msgProcessing);
		_swipingCard = true;
	}

	/**
	 * Reader failures end the swipe and show the message through doShowTimeoutMsg; FailureInfo
	 * prefixes it with 'Failure[index]:'.
	 */
	@Override
	public void onReceiveMsgSDCardDFailed(String strSDCardFailed) {
		_swipingCard = false;
		_strMsg = strSDCardFailed;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doShowTimeoutMsg);
		handler.post(doUpdateTV);
	}

	@Override
	public void onReceiveMsgFailureInfo(int index, String strMessage) {
		_swipingCard = false;
		_strMsg = "Failure[" + index + "]:" + strMessage;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doShowTimeoutMsg);
		handler.post(doUpdateTV);
	}
			
	/**
	 * Creates the XPI link once per instance, registers this activity for its callbacks, sets up
	 * the reader and wires the views. Every input field uses TYPE_NULL and the shared key, editor
	 * and focus listeners, and the screen ends on the manual layout with Submit disabled until
	 * CheckValuesForSubmit finds enough data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if(btCheck) {
			btCheck = false;
			if (myXPI == null) {
				myXPI = new XPI();
			}
				
			myXPI.SetcommDataDel(this);
			myXPI.SetMsrDataDel(this);
			myXPI.SetDownloadInfoDel(this);
		}
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		InitializeReader();
		
		mDatabase = Database.GetDatabase(this);
		// TEST_MODE makes this the test client, id 2, which onResume then loads through
		// setTestClient.
		if (getIntent().getBooleanExtra("TEST_MODE", false)) {
			SharedData.msCurrClientData.mId = 2;
			SharedData.setFlags();
		}
		mMyLocationManager = new MyLocationManager(this);
	
		mInputView = new InputView(this, this);
		
		mTxtCreditCardNumber = (TextView)findViewById(R.id.txtCCNumber);
		mEtAmountLab = (TextView)findViewById(R.id.etAmountLab);
		mEtAmount = (EditText)findViewById(R.id.etAmount);
		// InputType.TYPE_NULL keeps the soft keyboard away; digits arrive through InputView and
		// mOnKeyListener.
		mEtAmount.setInputType(InputType.TYPE_NULL);
		mEtAmount.setOnEditorActionListener(mOnEditorActionListener);
		mEtAmount.setOnFocusChangeListener(mOnFocusChangeListener);
		mEtAmount.setOnKeyListener(mOnKeyListener);
		mAmountInputHelper = new AmountInputHelper(mEtAmount, mEtAmountLab);
		
		mEtCreditCardNumber = (EditText)findViewById(R.id.etCreditCardNumber);
		mEtCreditCardNumber.setInputType(InputType.TYPE_NULL);
		mEtCreditCardNumber.setOnEditorActionListener(mOnEditorActionListener);
		mEtCreditCardNumber.setOnKeyListener(mOnKeyListener);
		mEtCreditCardNumber.setOnFocusChangeListener(mOnFocusChangeListener);
		mEtCreditCardNumber.setEnabled(true);
		
		mEtExpire = (EditText)findViewById(R.id.etExpire);
		mEtExpire.setInputType(InputType.TYPE_NULL);
		mEtExpire.setOnEditorActionListener(mOnEditorActionListener);
		mEtExpire.setOnKeyListener(mOnKeyListener);
		mEtExpire.setOnFocusChangeListener(mOnFocusChangeListener);
		
		mEtCVC = (EditText)findViewById(R.id.etCVC);
		mEtCVC.setInputType(InputType.TYPE_NULL);
		mEtCVC.setOnEditorActionListener(mOnEditorActionListener);
		mEtCVC.setOnKeyListener(mOnKeyListener);
		mEtCVC.setOnFocusChangeListener(mOnFocusChangeListener);
		
		mEtZipCode = (EditText)findViewById(R.id.etZipCode);
		mEtZipCode.setInputType(InputType.TYPE_NULL);
		mEtZipCode.setOnEditorActionListener(mOnEditorActionListener);
		mEtZipCode.setOnKeyListener(mOnKeyListener);
		mEtZipCode.setOnFocusChangeListener(mOnFocusChangeListener);
				
		_mainLayout = (TableLayout)findViewById(R.id.mainLayout);
		
		_amountLayout = (TableLayout)findViewById(R.id.amountLayout);
		_amountLayout2 = (TableLayout)findViewById(R.id.amountLayout2);
		
		_t1a = (TableRow)findViewById(R.id.t1a);
		_t1b = (TableRow)findViewById(R.id.t1b);
		_t1c = (TableRow)findViewById(R.id.t1c);
		_t2a = (TableRow)findViewById(R.id.t2a);
		_t2b = (TableRow)findViewById(R.id.t2b);
		_t3a = (TableRow)findViewById(R.id.t3a);
		_t3b = (TableRow)findViewById(R.id.t3b);
		_t4a = (TableRow)findViewById(R.id.t4a);
		_t4b = (TableRow)findViewById(R.id.t4b);
		
		
		mBtnSubmit = (Button)findViewById(R.id.btnSubmit);
		// The touch listener is given this activity, which implements ViewOnTouchClick; Submit has
		// no OnClickListener.
		mBtnSubmit.setOnTouchListener(new ViewOnTouchListener(this, mBtnSubmit, R.drawable.red_btn, R.drawable.red_btn_selected, null, 0, 0));
		
		Utils.DisableButton(mBtnSubmit);
		mbtnEnabled = false;
		
		mBtnSale = (Button)findViewById(R.id.btnSale);
		mBtnSale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (inTransaction) {
					noExecuteMessage();
				}
				else {
					ShowCommandDialog();
				}
				
			}
		});
		
		// Manual switches to keyed entry and clears both swipe flags.
		mBtnManual = (Button)findViewById(R.id.manualButton);
		mBtnManual.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_swipingCard = false;
		    	_preswipingCard = false;
				
				sendMessage("remove_0");
				sendMessage("add_1");
				sendMessage("add_2");
				
				mBtnSubmit.setText("SWITCH TO SWIPE ENTRY");
				sendMessage("focus");
				CheckValuesForSubmit();
			}
		});
		
		// Menu first cancels a swipe in progress and then opens the menu screen; a result of 123
		// from it exits through onActivityResult.
		mBtnMenu = (Button)findViewById(R.id.btnMenu);
		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				if (inTransaction) {
					noExecuteMessage();
				}
				else {
					if(_swipingCard)
					{
						_swipingCard = false;
						_preswipingCard = true;
				        mBtnSubmit.setText("SWIPE CARD");
				        
				        handler.post(msgConnected);
				        
				        if (isConnected_uniMag) {
							myUniMagReader.stopSwipeCard();
						} 
						else if (isConnected_VR1) {
							myGateway.cancelSwipe();
						}
					}
					
					needsPIN = false;
					Intent intent = new Intent(MainScreen.this, Menu.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, SUBACTIVITY_MENU);
				}
			}
		});
		
		mTxtTaxTipInfo = (TextView)findViewById(R.id.txtTaxTipInfo);
        mTxtErrorInfo = (TextView)findViewById(R.id.txtErrorInfo);

        mTxtCardReader = (TextView)findViewById(R.id.txtCardReader);
        mTxtCardReader.setText("");
        mTxtCardReader.setBackgroundColor(Color.TRANSPARENT);
        
        // The version name goes into SharedData, empty if the package lookup fails.
        try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			SharedData.msVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			SharedData.msVersion = "";
		}
        
		// remove_1 then add_1 re-adds the manual layout at the end of _mainLayout after the swipe
		// layout has been removed.
		sendMessage("remove_0");
		sendMessage("remove_1");
		sendMessage("add_1");
		CheckValuesForSubmit();
	}

	@Override
	protected void onResume() {
		
		// Re-registers the uniMag listener, exits when PIN entry was quit, decides whether the PIN
		// must be asked for again, then reloads the fields and the submit state.
		resumeFlag = true;
		
		if(SharedData.msAppSettings_USEIDTECH) {
			if (myUniMagReader != null) {
				myUniMagReader.registerListen();
			}
			if (itemStartSC != null) {
				itemStartSC.setEnabled(_isOK);
			}
		}
		
		super.onResume();
		
		if (SharedData.quitpin) {
			isExit = true;
			exitApp();
		}
		
		if (SharedData.currentClass != null) {
			if (SharedData.currentClass.equals("MainScreen")) {
				long ct = System.currentTimeMillis();

				// PIN grace is in minutes: with a grace of 5 and a pause at time T, resuming at T
				// + 300000 ms or later asks for the PIN again, while returning sooner keeps it.
				long nt = SharedData.currentSleepTime + (Long.valueOf(SharedData.msAppSettings_PIN_ENTRY_GRACE) * 60000);

				if (ct >= nt && SharedData.quitpin == false) {
					SharedData.hasPIN = false;
				}
				else {
					SharedData.hasPIN = true;
				}
	
			}
		}
		
		checkSale();
		
		Utils.DisableButton(mBtnSubmit);
		mbtnEnabled = false;
		
		mMyLocationManager.StartService();
		if (SharedData.msCurrClientData.mId == 2) {
			Database.GetDatabase(this).setTestClient();
			isFromRegisterSecurity = false;
		}
		
		
		// After voice auth the fields are left as they are, since the query thread started in
		// onActivityResult reads the current values.
		if (!isVoiceAuth) {
			mInputView.RefreshLayout();
			SetupDataBasedOnMode();
	        UpdateTipTaxInfoAndGetTotalAmount(); 
		}
		else {
			isVoiceAuth = false;
		}
	
		if (!SharedData.hasPIN) {
				  
			// A stored PIN of 4 or more characters means asking for it with dialog 7; otherwise a
			// new PIN is set with dialog 13.
			if (SharedData.msPIN.length() > 3) {
				sendMessage("ClearAll");
				showDialog(7);
			}
			else {
				showDialog(13);
			}
		}
		
		needsPIN = true;
		CheckValuesForSubmit();
		
		// transmit was set by showAlert before it opened the info screen, so on return the send
		// continues here.
		if (SharedData.msCurrClientData.transmit) {
			SharedData.msCurrClientData.transmit = false;
			SharedData.msCurrClientData.infoShown = false;
			transmit();
		}
		
		// Back on a connected reader with no captured track and the swipe phase pending, Submit
		// goes back to SWIPE CARD.
		if (_isOK && mTrack2.length() == 0 && mTrack2V.length() == 0 && _preswipingCard) {
			_preswipingCard = true;
			Utils.EnableButton(mBtnSubmit);
			validCard = true;
			mbtnEnabled = true;
			mBtnSubmit.setText("SWIPE CARD");
		}

		if (SharedData.clearScreen) {
			SharedData.clearScreen = false;
			ClearAllTransactionFields();
		}
		
	}
	
	@Override
	public int getLayoutXML() {
		return R.layout.main;
	}

	@Override
	public void OnDel() {
		
		// Delete key: removes the last character of the active field, or the last amount digit in
		// the swipe layout, and updates SharedData; a NumberFormatException from an amount too
		// large for int is only logged.
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			try {
				if(showing0) {
					mAmountInputHelper.Subtract();
					
					UpdateTipTaxInfoAndGetTotalAmount();
					
					String amountText = String.valueOf(mEtAmountLab.getText());
	            	amountText = amountText.replace(".", "");
					
	            	// AMOUNT is stored in cents by dropping the point: '12.34' becomes 1234.
	            	SharedData.msCurrClientData.AMOUNT = Integer.valueOf(amountText);
				}
				else if (mActiveEditText != null) {
					if (mActiveEditText.getText().toString().length() > 0) {
						if (mActiveEditText == mEtExpire) {
							EditExpireText(0, false);
							SharedData.msCurrClientData.EXPIRE = String.valueOf(mEtExpire.getText());
						}
						else if (mActiveEditText == mEtAmount) {
							mAmountInputHelper.Subtract();
							
							UpdateTipTaxInfoAndGetTotalAmount();
							
							String amountText = String.valueOf(mEtAmount.getText());
			            	amountText = amountText.replace(".", "");
			            	
			            	SharedData.msCurrClientData.AMOUNT = Integer.valueOf(amountText);
						}
						else if (mActiveEditText == mEtCreditCardNumber) {
							EditCreditCardNumber(0, false);
							
							SharedData.msCurrClientData.CC_NUMBER = String.valueOf(mEtCreditCardNumber.getText());
						}
						else if (mActiveEditText == mEtCVC) {
							// CVC and ZIP keep their own strings, so the edit text is rebuilt from
							// them.
							if (mCVC.length() > 0) {
								mCVC = mCVC.substring(0, mCVC.length() - 1);
					            mActiveEditText.setText(mCVC);
								
								SharedData.msCurrClientData.CVC = String.valueOf(mEtCVC.getText());
							}
						}	
						else if (mActiveEditText == mEtZipCode) {
							if (mZipCode.length() > 0) {
								mZipCode = mZipCode.substring(0, mZipCode.length() - 1);
					            mEtZipCode.setText(mZipCode);
								
								SharedData.msCurrClientData.ZIP = String.valueOf(mEtZipCode.getText());
								
								Editable etext = mEtZipCode.getText();
						        int position = etext.length();
						        mEtZipCode.setSelection(position);
							}
						}	
						
						CheckValuesForSubmit();
					}
				}
			} catch(NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
	}
	
	@Override
	public void OnInput(int value) {
		
		// Digit key from the keypad or hardware keys. In the swipe layout the first digit also
		// starts a pending swipe and the digit goes to the amount; otherwise the digit goes to the
		// active field, which passes focus on once it is full.
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			
			if(showing0) {
				if(_preswipingCard) {
					_swipingCard = true;
					_preswipingCard = false;
			
					mBtnSubmit.setText("CANCEL SWIPE");
					Utils.DisableButton(mBtnSubmit);
					mbtnEnabled = false;
	
					new requestCardSwipe().start();
				}
				mAmountInputHelper.Add(value);
				UpdateTipTaxInfoAndGetTotalAmount();
				
				// Same cents conversion as in OnDel: '5.00' becomes 500.
				String amountText = String.valueOf(mEtAmountLab.getText());
	        	amountText = amountText.replace(".", "");
	        	
	        	SharedData.msCurrClientData.AMOUNT = Integer.valueOf(amountText);
	
			}
			else if (mActiveEditText != null) {
				try {
					
					String beforeString = mActiveEditText.getText().toString();
					
					if (mActiveEditText == mEtAmount) {
						mAmountInputHelper.Add(value);
						
						UpdateTipTaxInfoAndGetTotalAmount();
						
						String amountText = String.valueOf(mEtAmount.getText());
			        	amountText = amountText.replace(".", "");
			        	
			        	SharedData.msCurrClientData.AMOUNT = Integer.valueOf(amountText);
					}
					else if (mActiveEditText == mEtCreditCardNumber) {
						
						_isSwipe = true;
						_isSwipe = false;
						setButtonLabel();
						
						// Typing a card number cancels any swipe in progress.
						if(_swipingCard)
						{
							_swipingCard = false;
							_preswipingCard = false;
							handler.post(msgConnected);
							
							if (isConnected_uniMag) {
								myUniMagReader.stopSwipeCard();
								sendMessage("t1c_visible");
							} else if (isConnected_VR1) {
								myGateway.cancelSwipe();
								sendMessage("t1c_visible");
							}
						}
						_swipingCard = false;
	    				_preswipingCard = false;
						EditCreditCardNumber(value, true);

						SharedData.msCurrClientData.CC_NUMBER = String.valueOf(mEtCreditCardNumber.getText());						
						// Sixteen digits move focus on to the expiry field.
						if (mCreditCardNumber.length() == 16) {
							NextFocus();		
						}
					}
					else if (mActiveEditText == mEtExpire) {				
						EditExpireText(value, true);						

						SharedData.msCurrClientData.EXPIRE = String.valueOf(mEtExpire.getText());
						// A full MM/YY of five characters moves focus on to the CVC.
						if (mExpiration.length() == 5) {
								NextFocus();	
						}
					}
					else if (mActiveEditText == mEtCVC) {
						// CVC takes at most four digits and moves on to ZIP when full; ZIP takes
						// at most five digits and does not move focus.
						int maxLength = 4;
						if(beforeString.length() < maxLength)
						{
							mCVC += String.valueOf(value);
				            mEtCVC.setText(mCVC);
				            Editable etext = mEtCVC.getText();
					        int position = etext.length();
					        mEtCVC.setSelection(position);
					        
				            SharedData.msCurrClientData.CVC = String.valueOf(mEtCVC.getText());
						}
						if (mCVC.length() == maxLength) {
							NextFocus();
						}
					}	
					else if (mActiveEditText == mEtZipCode) {
						if(beforeString.length() < 5)
						{
							mZipCode += String.valueOf(value);
				            mActiveEditText.setText(mZipCode);
							
							SharedData.msCurrClientData.ZIP = String.valueOf(mEtZipCode.getText());	
						}
					}
					
					CheckValuesForSubmit();
					
				}
				catch(NumberFormatException nfe) {
					// An amount too large for int, such as 21474836.48 read as 2147483648, ends
					// here with a toast.
					nfe.printStackTrace();
					currentMessage = "Too Large Amount";
					sendMessage("toast");
					 mEtAmount.setOnKeyListener(mOnKeyListener);
				}
			}
		}
	}
	
	/**
	 * Builds MM/YY from single digits: a first digit 2-9 becomes '0N/' at once, a first 1 accepts
	 * 0-2 next, and a first 0 accepts 1-9, each adding '/'. Other second digits are ignored, so 1
	 * then 3 leaves '1'; the year digits are not checked.
	 */
	private void EditExpireText(int value, boolean isAdd) {
		String beforeString = mExpiration;
		if(isAdd) {
			if(beforeString.length() < 5)
			{
				if (beforeString.length() == 0) { //first	
					
					if (value == 1 || value == 0) {
						mExpiration += String.valueOf(value);
					}
					else {
						mExpiration += "0" + String.valueOf(value) + "/";
					}
				}
				else if (beforeString.length() == 1) { //second
					if (beforeString.equals("1")) {
						if (value == 0 || value == 1 || value == 2) {
							mExpiration += String.valueOf(value) + "/";
						}
					}
					else {
						if (value != 0) {
							mExpiration += String.valueOf(value) + "/";
						}
					}
				}
				else if (beforeString.length() == 2) { //third					
					// Length 2 arises only after deleting back from 'MM/Y', so '12/2' becomes
					// '12', and the next digit then adds the '/' as well.
					mExpiration += "/" + String.valueOf(value);
				}
				else if (beforeString.length() == 3) { //fourth					
					mExpiration += String.valueOf(value);
				}
				else if (beforeString.length() == 4) { //fifth					
					mExpiration += String.valueOf(value);
				}
			}
		}
		else {
			
			// Deleting from 'MM/' removes both the slash and the second month digit, so '12/'
			// becomes '1'; a trailing slash left behind is removed, and a lone '0' is cleared, so
			// '03/' ends empty.
			String tmp = mExpiration;
			if (tmp.length() > 0) {
				if (tmp.length() == 3) { //remove "/" and last numeric
					mExpiration = tmp.substring(0, tmp.length() - 2);
				}
				else {
					mExpiration = tmp.substring(0, tmp.length() - 1);
				}
			}
			
			tmp = mExpiration;
			if (tmp.length() == 3) { //remove trailing "/"
				mExpiration = tmp.substring(0, tmp.length() - 1);							
			}
			tmp = mExpiration;
			if (tmp.length() == 1 && tmp.equals("0")) {
					
				mExpiration = "";
			}
		}
		
		mEtExpire.setText(mExpiration);
        Editable etext = mEtExpire.getText();
        int position = etext.length();
        mEtExpire.setSelection(position);
        
	}
	
	/**
	 * Appends a digit up to 16 or drops the last one, then shows the raw number and sets the brand
	 * label; OnDel calls the delete path only when the field shows text.
	 */
	private void EditCreditCardNumber(int value, boolean isAdd) {
		
		if(isAdd) {
			if(mCreditCardNumber.length() < 16)
			{
				mCreditCardNumber += String.valueOf(value);
			}
		}
		else {
			mCreditCardNumber = mCreditCardNumber.substring(0, mCreditCardNumber.length() - 1);
		}
         
         mEtCreditCardNumber.setText(mCreditCardNumber);
         Editable etext = mEtCreditCardNumber.getText();
         int position = etext.length();
         mEtCreditCardNumber.setSelection(position);
         
         mCreditCardData = CreditCardFactory.GetCreditCardData(mCreditCardNumber);
         
         // The brand name is shown only when CreditCardFactory recognises the number and
         // Utils.IsValidCreditCardNumber passes; NOT ACCEPTED is added when the account flag for
         // that brand is off.
         if(mCreditCardData != null && Utils.IsValidCreditCardNumber(mCreditCardNumber))
         {
        	String txt = mCreditCardData.mName;
        
        	switch (mCreditCardData.mType) {
        			case CreditCardFactory.CC_VISA:
	        			if (!SharedData.visa) {
							txt += " - NOT ACCEPTED";
						}
	        			break;
        			case CreditCardFactory.CC_AMERICAN_EXPRESS:
        				if (!SharedData.amex) {
							txt += " - NOT ACCEPTED";
						}
        				break;
        			case CreditCardFactory.CC_DISCOVER:
        				if (!SharedData.disc) {
							txt += " - NOT ACCEPTED";
						}
        				break;
        			case CreditCardFactory.CC_JCB:
        				if (!SharedData.jcb) {
							txt += " - NOT ACCEPTED";
						}
        				break;
        			case CreditCardFactory.CC_MASTER_CARD:
        				if (!SharedData.mc) {
							txt += " - NOT ACCEPTED";
						}
        				break;
        			case CreditCardFactory.CC_DINER:
        				if (!SharedData.dccb) {
							txt += " - NOT ACCEPTED";
						}
        				break;
        			case CreditCardFactory.CC_ENROUTE:
        				if (!SharedData.enrt) {
							txt += " - NOT ACCEPTED";
						}
        				break;
        		}
				
			 mTxtCreditCardNumber.setText(txt);
	        
			 mTxtCreditCardNumber.setText(txt);
        }
        else
        {
        	mTxtCreditCardNumber.setText("CREDIT CARD NUMBER");
        }
		
	}
	
	@Override
	public void OnTab() {
		NextFocus();
	}
	
	/**
	 * Focus order is amount, card, expiry, CVC, ZIP, then back to amount, and the card field moves
	 * on only once its label is a brand name. Leaving ZIP opens the additional-info screen once
	 * per client when that setting is on.
	 */
	private void NextFocus() {
		if (mActiveEditText == mEtAmount) {
			mEtCreditCardNumber.requestFocus();
		}
		else if (mActiveEditText == mEtCreditCardNumber && !mTxtCreditCardNumber.getText().toString().startsWith("CREDIT ")) {
			mEtExpire.requestFocus();
		}
		else if (mActiveEditText == mEtExpire) {
			mEtCVC.requestFocus();
		}
		else if (mActiveEditText == mEtCVC) {
			mEtZipCode.requestFocus();
		}
		else if (mActiveEditText == mEtZipCode) {
			
			mEtAmount.requestFocus();
			
			if (SharedData.msAppSettings_SHOW_INFO_SCREEN && !SharedData.msCurrClientData.infoShown) {
				SharedData.msCurrClientData.infoShown = true;
				
				Intent intent = new Intent(this, AdditionalInfo.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void ViewOnTouchClick(View v) {
		// Submit button press. During a sale it cancels the sale; otherwise it steps through the
		// swipe states: start a swipe, cancel one, switch a connected reader to the swipe layout
		// when no valid card is entered, or confirm the submission.
		if(inTransaction)
		{
			if(v == mBtnSubmit) {
				new CancelXPITask().execute("");
			}
			else {
				noExecuteMessage();
			}
		}
		else if(v == mBtnSubmit)
		{
			if(_preswipingCard)
			{
				_swipingCard = true;
				_preswipingCard = false;
				
				mBtnSubmit.setText("CANCEL SWIPE");
				Utils.DisableButton(mBtnSubmit);
				mbtnEnabled = false;
				
				new requestCardSwipe().start();
				sendMessage("t1c_visible");
			}
			else if(_swipingCard)
			{
				_swipingCard = false;
				_preswipingCard = true;
				mBtnSubmit.setText("SWIPE CARD");
				
				handler.post(msgConnected);
				
				if (isConnected_uniMag) {
					myUniMagReader.stopSwipeCard();
					sendMessage("t1c_visible");
				} else if (isConnected_VR1) {
					myGateway.cancelSwipe();
					sendMessage("t1c_visible");
				}
			}
			else if(!_swipingCard && (isConnected_uniMag || isConnected_VR1) && !validCard)
			{
				sendMessage("remove_1");
				sendMessage("remove_2");
				sendMessage("add_0");
				_preswipingCard = true;
				sendMessage("t1c_visible");
				mBtnSubmit.setText("SWIPE CARD");
			}
			else
			{
				showAlert();
			}
		}
	}
	
	private void SetupDataBasedOnMode() {
		// Reloads the fields from SharedData.msCurrClientData, showing card and expiry masked,
		// enables the card field again after a swipe disabled it, and puts focus on the amount.
		mEtCreditCardNumber.setEnabled(true);
		
		//Set button value
		setButtonLabel();
			
		mAmountInputHelper.Reset();
		mAmountInputHelper.Add(SharedData.msCurrClientData.AMOUNT);
			
		mCreditCardData = CreditCardFactory.GetCreditCardData(SharedData.msCurrClientData.CC_NUMBER);
			
		if(mCreditCardData != null){
			String txt = mCreditCardData.mName;
			switch (mCreditCardData.mType) {
			 	case CreditCardFactory.CC_VISA:
			 		if (!SharedData.visa) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	case CreditCardFactory.CC_AMERICAN_EXPRESS:
			 		if (!SharedData.amex) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	case CreditCardFactory.CC_DISCOVER:
			 		if (!SharedData.disc) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	case CreditCardFactory.CC_JCB:
			 		if (!SharedData.jcb) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	case CreditCardFactory.CC_MASTER_CARD:
			 		if (!SharedData.mc) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	case CreditCardFactory.CC_DINER:
			 		if (!SharedData.dccb) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	case CreditCardFactory.CC_ENROUTE:
			 		if (!SharedData.enrt) {
						txt += " - NOT ACCEPTED";
					}
			 		break;
			 	}
			
			mTxtCreditCardNumber.setText(txt);
		 }
		else {
			mTxtCreditCardNumber.setText("CREDIT CARD NUMBER");
		}
		
		mCreditCardNumber = SharedData.msCurrClientData.CC_NUMBER;
		mEtCreditCardNumber.setText(Utils.MaskCreditCardNumber(mCreditCardNumber));
		Editable etext = mEtCreditCardNumber.getText();
		int position = etext.length();
		mEtCreditCardNumber.setSelection(position);
			
		mExpiration = SharedData.msCurrClientData.EXPIRE;
		mEtExpire.setText(Utils.MaskExpiration(mExpiration));
		position = mEtExpire.getText().length();
		mEtExpire.setSelection(position);
			
		mCVC = SharedData.msCurrClientData.CVC;
		mEtCVC.setText(mCVC);
		position = mEtCVC.getText().length();
		mEtCVC.setSelection(position);
			
		mZipCode = SharedData.msCurrClientData.ZIP;
		mEtZipCode.setText(mZipCode);
		position = mEtZipCode.getText().length();
		mEtZipCode.setSelection(position);
			
		mEtAmount.requestFocus();	
	}
	
	/**
	 * Computes tip, tax and total from the amount field and SharedData, writes the summary line,
	 * and returns the figures as strings in AmountDetails. For tip and for tax the app-level
	 * percent comes first, then the fixed additional-info amount, then the additional-info
	 * percent.
	 */
	private AmountDetails UpdateTipTaxInfoAndGetTotalAmount() {
		
		AmountDetails amountDetails = new AmountDetails();
        float currAmount = 0;
        if (mEtAmount.getText().toString().length() > 0) {
          currAmount = Float.parseFloat(mEtAmount.getText().toString());
        }
        
        String info = "";
        float tipTotal = 0;
        boolean hasTip = true;
        if (SharedData.msAppSettings_TIP > 0) {
           tipTotal = currAmount * (SharedData.msAppSettings_TIP/100);
        }
        else if (SharedData.msAdditionalInfo_TIP_AMOUNT > 0){
           tipTotal = SharedData.msAdditionalInfo_TIP_AMOUNT;
        }
        else if (SharedData.msAdditionalInfo_TIP_PERCENT > 0) {
           tipTotal = currAmount * (SharedData.msAdditionalInfo_TIP_PERCENT/100);
        }
        else {
           hasTip = false;
        }
        
        String tipTotalString = Utils.FormatFloatToString(tipTotal);
        if (hasTip){
           info += "+ $" + tipTotalString + "Tip";
           if (SharedData.msAppSettings_TIP > 0) {
              info += "(" + SharedData.msAppSettings_TIP + "%)";
           }
           else if (SharedData.msAdditionalInfo_TIP_PERCENT > 0) {
              info += "(" + SharedData.msAdditionalInfo_TIP_PERCENT + "%) ";
           }
        }

        float taxTotal = 0;
        boolean hasTax = true;
        if (SharedData.msAppSettings_TAX > 0) {
           taxTotal = currAmount * (SharedData.msAppSettings_TAX/100);
        }
        else if (SharedData.msAdditionalInfo_TAX_AMOUNT > 0){
           taxTotal = SharedData.msAdditionalInfo_TAX_AMOUNT;
        }
        else if (SharedData.msAdditionalInfo_TAX_PERCENT > 0){
           taxTotal = currAmount * (SharedData.msAdditionalInfo_TAX_PERCENT/100);
        }
        else {
           hasTax = false;
        }
        
        String taxTotalString = Utils.FormatFloatToString(taxTotal);
        if (hasTax){
           info += " + $" + taxTotalString + "Tax";
           if (SharedData.msAppSettings_TAX > 0) {
              info += "(" + SharedData.msAppSettings_TAX + "%)";
           }
           else if (SharedData.msAdditionalInfo_TAX_PERCENT > 0) {
              info += "(" + SharedData.msAdditionalInfo_TAX_PERCENT + "%)";
           }
        }
		
		// Without tip or tax, the total is the field text as typed.
		String totalAmountString = mEtAmount.getText().toString();
		if (info.length() > 0) {
			if (tipTotalString.length() == 0) {
				tipTotalString = "0";
			}
			if (taxTotalString.length() == 0) {
				taxTotalString = "0";
			}
			// With an amount of 20.00, a fixed tip of 3.00 and a fixed tax of 1.60, this gives
			// 24.60.
			float totalAmount = Float.parseFloat(tipTotalString) + currAmount + Float.parseFloat(taxTotalString);
			totalAmountString = Utils.FormatFloatToString(totalAmount);
			info += " = $" + totalAmountString;
		}
		
		mTxtTaxTipInfo.setText(info);
	
		amountDetails.mTotalAmount = totalAmountString;
		amountDetails.mOriginalAmount = mEtAmount.getText().toString();
		amountDetails.mTipAmount = tipTotalString;
		amountDetails.mTaxAmount = taxTotalString;
		
		// Cashback, cashback fee and debit fee from SharedData are added last, so 24.60 with a
		// 1.00 debit fee returns 25.60 while the summary line still shows 24.60.
		float newCalc = Float.parseFloat(amountDetails.mTotalAmount) + SharedData.msAdditionalInfo_CASHBACK_AMOUNT + SharedData.msAdditionalInfo_CASHBACK_FEE + SharedData.msAdditionalInfo_DEBIT_FEE;
		amountDetails.mTotalAmount = Utils.FormatFloatToString(newCalc);
		
		return amountDetails;
	}
	
	/**
	 * Asks a reader to start a swipe off the UI thread. The uniMag path is chosen by the USEIDTECH
	 * setting and the VR1 path by isConnected_VR1; only the VR1 path sets requestedSwipe, so a
	 * second VR1 request waits until a gateway message clears it.
	 */
	class requestCardSwipe extends Thread {
		 public requestCardSwipe() {
		 }
		 
		@Override
	    public void run() {

			if (!requestedSwipe) {
			    if(SharedData.msAppSettings_USEIDTECH) {
					myUniMagReader.startSwipeCard();
					sendMessage("t1c_hidden");
					
				} 
				else if (isConnected_VR1) {
					myGateway.requestSwipe();
					myGateway.keepReaderActive(false);
					sendMessage("t1c_hidden");
					
					requestedSwipe = true;
				}
			}
	     }
	}
		
	/**
	 * Builds the transaction from the keyed, swiped or device-sale state, posts it as XML and
	 * reports through sendMessage or mHandler; the constructor runs on the caller's thread, so the
	 * amounts are read from the views before run starts.
	 */
	class TransactionQueryThread extends Thread { 
		String mEmailAddress;

		public TransactionQueryThread(String email) {
			mEmailAddress = email;
			SharedData.msAdditionalInfo_EMAIL = email;
			
			mAmountDetails = UpdateTipTaxInfoAndGetTotalAmount();
		}
		
		@Override
		public void run() { 
    		mTransactionData = new TransactionData();
    		// msCommand % 4 picks the command name, and values 4-7 send the same commands as
    		// force, so 5 gives name index 1 with mForceTransaction '1'; REFUND is sent as CREDIT.
    		mTransactionData.COMMAND = (String)CommandFactory.GetCommandName(SharedData.msCommand % 4);
    		if (mTransactionData.COMMAND.equals("REFUND")){
    			mTransactionData.COMMAND = "CREDIT";
    		}
    		
    		mTransactionData.AUTH_CODE = "";
			if (SharedData.msCommand > 3){
				mForceTransaction = "1";
			}
			else {
				mForceTransaction = "0";
			}
		    
    		// Card data source, first match wins: the device sale fields, then the uniMag mTrack2
    		// as ENCRYPTED_DATA, then the Bluetooth swipe t2Data, then the VR1 gateway's encoded
    		// track, then keyed entry.
    		if(isDeviceSale) {
    			mTransactionData.isDeviceSale = isDeviceSale;
    			mTransactionData.hasPinNumber = isDebit;
    			mTransactionData.KEY_SERIAL_NUMBER = KEY_SERIAL_NUMBER;
    			mTransactionData.TIP_AMOUNT = TIP_AMOUNT;
    			mTransactionData.TAX_AMOUNT = TAX_AMOUNT;
    			mTransactionData.PIN_BLOCK = PIN_BLOCK;
    			mTransactionData.COMMAND = COMMAND;
    			mTransactionData.PAYMENT_TYPE = PAYMENT_TYPE;
    			mTransactionData.CASHBACK_AMNT = CASHBACK_AMNT;
    			mTransactionData.DEBIT_TYPE = DEBIT_TYPE;
    			mTransactionData.TRANS_AMOUNT = TRANS_AMOUNT;
    			mTransactionData.TRACK_DATA = TRACK_DATA;
    			mTransactionData.FORCE_FLAG = "FALSE";
    			if(forceNextTransaction) {
        			forceNextTransaction = false;
        			mTransactionData.FORCE_FLAG = "TRUE";
        		}
    			mTransactionData.ACCT_NUM = ACCT_NUM;
    		}
    		else { 
    			if (mTrack2.length() > 0) {
    				mTransactionData.ENCRYPTED_DATA = mTrack2;
    			}
    			else if (t2Data.length() > 0) {
    				mTransactionData.TRACK_DATA = t2Data;
    				mTransactionData.ACCT_NUM = mCreditCardNumber;
    			}
    			else if (mTrack2V.length() > 0) {
    				mTransactionData.PTID_VR1_String = myGateway.PTID_VR1_String;
    				mTransactionData.KSN_VR1_String = myGateway.KSN_VR1_String;
    				mTransactionData.EncodedTrack2_VR1_String = myGateway.EncodedTrack2_String;
    				mTransactionData.CardholderFirstName_VR1 = myGateway.CardholderFirstName_VR1;
    				mTransactionData.CardholderLastName_VR1 = myGateway.CardholderLastName_VR1;
    				mTransactionData.BatteryVoltage_VR1 = String.valueOf(myGateway.BatteryVoltage_VR1);
    				mTransactionData.Firmware_VR1 = myGateway.Firmware_VR1;
    				mTransactionData.MaskedPAN_VR1 = myGateway.MaskedPAN_VR1;
    				mTransactionData.ACCT_NUM = myGateway.MaskedPAN_VR1;
    			}
    			else {
    				mTransactionData.ACCT_NUM = mCreditCardNumber;
    				// Keyed expiry 'MM/YY' is split at fixed positions, so '07/26' gives month
    				// '07' and year '26'.
    				mTransactionData.EXP_MONTH = mExpiration.substring(0, 2);
    				mTransactionData.EXP_YEAR = mExpiration.substring(3, 5);
    				mTransactionData.CVV2 = mCVC;
    				mTransactionData.CUSTOMER_ZIP = mZipCode;
    			}
    			mTransactionData.TRANS_AMOUNT = mAmountDetails.mTotalAmount;
    			mTransactionData.TIP_AMOUNT = mAmountDetails.mTipAmount;
    			mTransactionData.TAX_AMOUNT = mAmountDetails.mTaxAmount;
    			
    			mTransactionData.FORCE_FLAG = "FALSE";
    			if(forceNextTransaction) {
        			forceNextTransaction = false;
        			mTransactionData.FORCE_FLAG = "TRUE";
        		}
    		}

    		// The email receipt flag is Y only for a non-empty address.
    		mTransactionData.EMAIL = mEmailAddress.length() > 0 ? "Y" : "N";
    		
    		mTransactionData.EMAIL_ADDRESS = mEmailAddress;
    		
    		mTransactionData.SERVER_ID = SharedData.msAdditionalInfo_EMPLOYEE_ID;
    		mTransactionData.INVOICE = SharedData.msAdditionalInfo_INVOICE;
    		// The voice-auth code is used once and then cleared.
    		mTransactionData.AUTH_CODE = mAuthcode;
    		mAuthcode = "";
    		
    		Location loc = mMyLocationManager.GetLastLocation();
    		if(loc != null) {
    			mTransactionData.GPS_LAT = String.valueOf(loc.getLatitude());
    			mTransactionData.GPS_LONG = String.valueOf(loc.getLongitude());
    		}
    		
			// Client id 1 posts to the live URL; test and demo clients post to the demo URL.
			if(SharedData.msCurrClientData.mId == 1) { //Live
				SharedData.msServerURL = getString(R.string.live_transaction_url);
			}
			else { //Test or Demo Mode
				SharedData.msServerURL = getString(R.string.demo_transaction_url);
			}

			SharedData.signature = false;
    		
    		String requestXml = XMLFactory.GetTransactionXML(mTransactionData);

			// A device sale from the test client, id 2, is refused before anything is sent.
			if(SharedData.msCurrClientData.mId == 2 && isDeviceSale) { //Test
				hideWait();
				
				sendMessage("CANNOT EXECUTE DEVICE SALE IN TEST DRIVE MODE");
			}
			else {
	    		try {
	    			InputSource is = HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, requestXml);
	    			
	    			if(is == null) {
	    				hideWait();
	    				
	    				sendMessage("Network Error. Transmission unsuccessful. Please verify device date/time.");
	    			}else {
	    				XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
	    				XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser); 
	    				xmlParser.Parse(is);
	    				
	    				hideWait();
	
	    				if(xmlPmpDataParser.IsSuccessResponse()) {
	    					mTransactionResponseData = xmlPmpDataParser.GetTransactionResponseData();
	    					
	    					// Result codes 2, 4, 5, 7 and 10 clear the card and extra info and go
	    					// to SEARCH_OK; code 6 flagged as a duplicate offers a force resend;
	    					// any other code is shown as DECLINED with the response text.
	    					int rc = Integer.valueOf(mTransactionResponseData.RESULT_CODE);
	    					if(rc == 2 || rc == 4 || rc ==5 || rc == 7 || rc == 10){
	    						
	    						SharedData.ClearAdditionalInfoData();
	    				        SharedData.ClearCard();
	    				        SharedData.ClearAdditionalColumns();
	    				        mTrack2 = "";
	    				        mTrack2V = "";
	    				        gen1Captured = false;
    				        	t2Data = "";
	    						sendMessage("ClearAll");
	    						if(isConnected_VR1) {
	    							myGateway.eraseCardData();
	    						}
	    				        mHandler.sendMessage(mHandler.obtainMessage(SEARCH_OK, ""));
	    					}
	    					else{
	    						if(rc==6 && mTransactionResponseData.isDuplicate) {
	    							mHandler.sendMessage(mHandler.obtainMessage(DUP_PROCEED,""));
	    						}
	    						else {
	    							// For these other results, the card data and fields are
	    							// cleared only when the VR1 reader is connected.
	    							if(isConnected_VR1) {
	    								myGateway.eraseCardData();
	    								SharedData.ClearAdditionalInfoData();
	    								SharedData.ClearCard();
	    								SharedData.ClearAdditionalColumns();
	    								mTrack2 = "";
	    								mTrack2V = "";
	    								gen1Captured = false;
	    								t2Data = "";
	    								sendMessage("ClearAll");
	    							}
	    							
	    							if (mTransactionResponseData.RESPONSE_TEXT.equals("INVALID CARD READER COUNTER")){
	    								mTransactionResponseData.RESPONSE_TEXT = "Transaction not processed. Please try again."; 
	    							}
	    							
	    							sendMessage("DECLINED: " + mTransactionResponseData.RESPONSE_TEXT);
	    							
	    						}
	    					}
	    				}
	    				else
	    					sendMessage("Network Error. Transmission unsuccessful. Please verify device date/time.");
	    				
	    			}
	
	    		}
	    		catch(Exception e) {
	    			e.printStackTrace();
	    			
	    			// Any exception, including one from parsing, shows its message as a toast.
	    			mHandler.sendMessage(mHandler.obtainMessage(SEARCH_ERROR, e.getMessage()));
	    	    }	
	
			}
		}
	}
	
	/**
	 * Created on the UI thread along with the activity, so results from TransactionQueryThread are
	 * handled there.
	 */
	private Handler mHandler= new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		hideWait();
    
    		switch (msg.what) {
	    		case SEARCH_OK:
	    			// Logs the transaction, hands the same data to TransactionInfo and opens that
	    			// screen.
	    			TransactionLogData transactionLogData = new TransactionLogData();
	    			transactionLogData.CopyData(mTransactionResponseData, mTransactionData, mAmountDetails);

	    			Database.GetDatabase(mContext).InsertTransactionLogData(transactionLogData);
	    			
					TransactionInfo.SetData(mTransactionResponseData, mTransactionData, mAmountDetails);
			
					needsPIN = false;
					
					Intent intent = new Intent(MainScreen.this, TransactionInfo.class);
				  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				  	startActivity(intent);

	    			break;
	    		case SEARCH_ERROR:
	    			
	    			currentMessage = (String)msg.obj;
	    			MainScreen.this.sendMessage("toast");
	    			break;
	    		case DUP_CANCEL:
	    			
	    			currentMessage = (String)msg.obj;
	    			MainScreen.this.sendMessage("toast");
	    			break;
	    		case DUP_PROCEED:
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
					alertDialog.setTitle("DECLINED");
					alertDialog.setMessage("Duplicate Transaction. Resubmit as a FORCE Transaction?");
					alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    	  MainScreen.this.sendMessage("ClearAll");
					      }
					    });

					// OK resends the same data as a force transaction, and that one send consumes
					// forceNextTransaction.
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
					    	  mTxtErrorInfo.setText("");
		  					  forceNextTransaction = true;
		  					  showWait("Please Wait: Transaction in Progress");
		  					  new TransactionQueryThread(SharedData.msAdditionalInfo_EMAIL).start();
					      }
					    });
					alertDialog.show();
					
					break;
    		}
    	}
    };
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  
		  // Menu returns 123 to ask for exit; a successful voice auth stores its code and sends
		  // the transaction.
		  super.onActivityResult(requestCode, resultCode, data);
		  if (requestCode == SUBACTIVITY_MENU) {
			  if(resultCode == 123){
				  exitApp();
			  }
		  }
		  
		  if (requestCode == SUBACTIVITY_VOICEAUTH) {
			  if(resultCode == RESULT_OK) {
				  
				  isVoiceAuth = true;
				  mAuthcode = data.getStringExtra("AUTHCODE");
				  showWait("Please Wait: Transaction in Progress");
				  new TransactionQueryThread(SharedData.msAdditionalInfo_EMAIL).start();
			  }
		  }
	  }
	  
	/**
	 * On key-down, hardware digits 0-9 become OnInput values 0-9 and Delete becomes OnDel, while
	 * other keys fall through; during a sale every key is consumed with the toast.
	 */
	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
       public boolean onKey(View v, int keyCode, KeyEvent event) {
    	 boolean ret = false;
    	   
    	 if(inTransaction)
    	 {
    		 noExecuteMessage(); 
    		 ret = true;
    	 }
    	 else
    	 {
	         if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        	 
	        	 if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
	        		 OnInput(keyCode - KeyEvent.KEYCODE_0);
	        		 ret = true;
	        	 }
	        	 else {
	        		 if (keyCode == KeyEvent.KEYCODE_DEL) {
	        			 OnDel();
	        			 ret = true;
	        		 }
	        	 }
	         }
         }

         return ret;
        }    
	};
	
	private Runnable getXML = new Runnable(){
		public void run() {
			myUniMagReader.loadingConfigurationXMLFile(false);
		}
	};
	
    /**
     * Transaction type chooser: it stops any swipe first, then lets the user pick a command, which
     * checkSale validates, or clear all fields after a second confirmation.
     */
    private void ShowCommandDialog() {
    	
    	if(_swipingCard) {
			_swipingCard = false;
			_preswipingCard = true;
	        mBtnSubmit.setText("SWIPE CARD");
	        
	        handler.post(msgConnected);
	        		        
	        if (isConnected_uniMag) {
				myUniMagReader.stopSwipeCard();
			}
			else if (isConnected_VR1) {
				myGateway.cancelSwipe();
			}
			sendMessage("t1c_visible");
		}
    	
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Transactions");
        builder.setItems(CommandFactory.GetCommandList(), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				SharedData.msCommand = which;
		    	checkSale();
			}
		  }
		});
        builder.setPositiveButton("Clear All Transaction Fields", new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog,int which) {
	    		  	builder = new AlertDialog.Builder(MainScreen.this);
			        builder.setTitle("PAYware Mobile");
			        builder.setMessage("Are you sure you would like to clear all current transaction information?");
			        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				      	public void onClick(DialogInterface dialog,int which) {
				              		sendMessage("ClearAll");
				      	}
				    });
			        builder.setNegativeButton("Cancel",null);
			                   
			        if(inTransaction)
			        {
			        	noExecuteMessage();
			        }
			        else
			        {
			        	builder.show();
			        }
    		}
		});
        builder.setNegativeButton("Cancel",null);
        builder.show();

    }
 
    /**
     * Stops a swipe in progress, erases VR1 card data and clears the card fields and captured
     * tracks. It then shows the swipe layout when a reader is connected (_isOK) or the manual
     * layout otherwise, and reloads the fields from SharedData.
     */
    private void ClearAllTransactionFields() {
    	if(_swipingCard)
    	{
    		if(isConnected_uniMag)
			{
				myUniMagReader.stopSwipeCard();
			}
    		else if(isConnected_VR1)
			{
				myGateway.cancelSwipe();
			}
    		
    		sendMessage("t1c_visible");
    		
    		handler.post(msgConnected);
			_swipingCard = false;
			_preswipingCard = true;		
			Utils.EnableButton(mBtnSubmit);
			mBtnSubmit.setText("SWIPE CARD");
    	}
    	
		sendMessage("t1c_visible");
		
		if(isConnected_VR1) {
    		myGateway.eraseCardData();
    	}
    	
    	SharedData.ClearCard();
    	
    	mEtCreditCardNumber.setText("");
    	mEtAmount.setText("0.00");
    	mEtAmountLab.setText("0.00");
    	mEtExpire.setText("0.00");
    	mEtCVC.setText("0.00");
    	mEtZipCode.setText("0.00");
    	validCard = false;
    	
    	mTxtErrorInfo.setText("");
    	
    	mTrack2 = "";
    	mTrack2V = "";
    	gen1Captured = false;
		t2Data = "";
    	
    	SharedData.ClearCard();
    	
    	Utils.DisableButton(mBtnSubmit);
    	if (_isOK) {
    		sendMessage("remove_1");
			sendMessage("remove_2");
			sendMessage("add_0");
			_swipingCard = false;
	    	_preswipingCard = true;
    	}
    	else {
    		sendMessage("remove_0");
			sendMessage("add_1");
			sendMessage("add_2");
			sendMessage("focus");
			_swipingCard = false;
	    	_preswipingCard = false;
    	}
    	
    	SetupDataBasedOnMode();
    }	

    /**
     * Like ClearAllTransactionFields(), but it does not blank the edit texts itself or show row
     * _t1c outside a swipe, and it passes noAmt on to SharedData.ClearCard; the ClearAll2 message
     * sent after a VR1 disconnect uses it.
     */
    private void ClearAllTransactionFields(boolean noAmt) {
    	if(_swipingCard)
    	{
    		if(isConnected_uniMag)
			{
				myUniMagReader.stopSwipeCard();
			}
    		else if(isConnected_VR1)
			{
				myGateway.cancelSwipe();
			}
    		
    		sendMessage("t1c_visible");
    		
    		handler.post(msgConnected);
			_swipingCard = false;
			_preswipingCard = true;		
			Utils.EnableButton(mBtnSubmit);
			mBtnSubmit.setText("SWIPE CARD");
    	}
    	
    	if(isConnected_VR1) {
    		myGateway.eraseCardData();
    	}
    	
    	validCard = false;
    	
    	mTxtErrorInfo.setText("");
    	
    	mTrack2 = "";
    	mTrack2V = "";
    	gen1Captured = false;
		t2Data = "";
    	
    	SharedData.ClearCard(noAmt);
    	
    	Utils.DisableButton(mBtnSubmit);
    	if (_isOK) {
    		sendMessage("remove_1");
			sendMessage("remove_2");
			sendMessage("add_0");
			_swipingCard = false;
	    	_preswipingCard = true;			
		}
    	else {
    		sendMessage("remove_0");
			sendMessage("add_1");
			sendMessage("add_2");
			sendMessage("focus");
			_swipingCard = false;
	    	_preswipingCard = false;	
    	}
    	
    	SetupDataBasedOnMode();
    }	
     
    /**
     * Sets validCard and the Submit state. Submit is enabled when the amount is above zero and
     * either a swipe was captured or a valid, accepted card number and a full MM/YY were keyed;
     * otherwise a connected, idle reader offers SWITCH TO SWIPE ENTRY, and in every other case
     * Submit is disabled.
     */
    private void CheckValuesForSubmit() {
    	
    	validCard = false;
    	
        String alertString = mTxtCreditCardNumber.getText().toString();
        boolean badcard = false;
       
        if (alertString.endsWith("NOT ACCEPTED")) {
        	badcard = true;
        }
    	
        mAmountDetails = UpdateTipTaxInfoAndGetTotalAmount();

		if (mAmountDetails.mOriginalAmount.length() == 0 ) {
			mAmountDetails.mOriginalAmount = "0";
		}
		
		if (Float.parseFloat(mAmountDetails.mOriginalAmount) > 0) {
	      
			if ((mTrack2.length() > 0 || mTrack2V.length() > 0) || t2Data.length() > 0) {
				Utils.EnableButton(mBtnSubmit);
				validCard=true;
				setButtonLabel();
				return;
			}
	
			if (mCreditCardData != null && Utils.IsValidCreditCardNumber(mCreditCardNumber)) {
	      		
	      		if(badcard) {
	      			//do nothing
	      		}
      			else if(mExpiration.length() == 5) {	
					Utils.EnableButton(mBtnSubmit);
					mTxtErrorInfo.setText("");
					validCard=true;
					setButtonLabel();
					return; 
				}
	      		else {
	      			//do nothing
	      		}
			}
			else {
				//do nothing
			}
		}
		else {
			//do nothing
		} 
		
		if(!_swipingCard && (isConnected_uniMag || isConnected_VR1))
		{
			Utils.EnableButton(mBtnSubmit);
			mBtnSubmit.setText("SWITCH TO SWIPE ENTRY");
		}
		else
		{
			Utils.DisableButton(mBtnSubmit);			
		}
	}
	
	/**
	 * Consumes every editor action, so IME actions do nothing on these fields.
	 */
	private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction (TextView v, int actionId, KeyEvent event) {
			return true;
		}
	};        	
		
	/**
	 * On each focus change the focused field shows its raw value with the cursor at the end while
	 * the others show masked text, and mActiveEditText follows the focused input.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			
			boolean isViewInput = false;
			
			if (v == mEtCreditCardNumber) {
				mEtCreditCardNumber.setText(mCreditCardNumber);
		        Editable etext = mEtCreditCardNumber.getText();
		        int position = etext.length();
		        mEtCreditCardNumber.setSelection(position);
				
			}
			else {
				
				mEtCreditCardNumber.setText(Utils.MaskCreditCardNumber(mCreditCardNumber));
			} 
					
			if (v == mEtExpire) {
				mEtExpire.setText(mExpiration);
		        Editable etext = mEtExpire.getText();
		        int position = etext.length();
		        mEtExpire.setSelection(position);
			}
			else {
				
				mEtExpire.setText(Utils.MaskExpiration(mExpiration));
			} 
			
			if (v == mEtCVC) {
				mEtCVC.setText(mCVC);
		        Editable etext = mEtCVC.getText();
		        int position = etext.length();
		        mEtCVC.setSelection(position);
			}
			else {
				
				mEtCVC.setText(Utils.MaskText(mCVC));
			} 
			
			if (v == mEtZipCode) {
				mEtZipCode.setText(mZipCode);
		        Editable etext = mEtZipCode.getText();
		        int position = etext.length();
		        mEtZipCode.setSelection(position);
			}
			else {
				
				mEtZipCode.setText(Utils.MaskText(mZipCode));
			} 
			
			isViewInput = (v == mEtAmount) || (v == mEtCreditCardNumber) || (v == mEtExpire) || (v == mEtCVC) || (v == mEtZipCode);
			
			if (isViewInput) 
			{
				if(hasFocus) {
					mActiveEditText = (EditText)v;
				}
				else {
					mActiveEditText = null;
				}
			} 
		}
	};
	
	/**
	 * Confirms the submit with the mode and the Sale button's label, then opens the
	 * additional-info screen first, asks for a receipt email, starts voice auth, or sends the
	 * transaction.
	 */
	public void showAlert() {
		
		String mode;
		String transaction_type = mBtnSale.getText().toString();
		
			if(SharedData.msCurrClientData.mId == 2) {
				mode = "Test Mode";
			}
			else if(SharedData.msCurrClientData.mId == 3) {
				mode = "Demo Mode";
			}
			else {
				mode = "Live Mode";
			}
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("PAYware Mobile");
			alertDialog.setMessage(mode + " Submit " + transaction_type + " Transaction?");
			alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			      }
			});

			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  if (resumeFlag) {
			    		  resumeFlag = false;
			    	  }
			    	  else {
								
				    	  mTxtErrorInfo.setText("");
				    	  
						  // Setting transmit makes onResume call transmit when the info screen
						  // returns.
						  if (SharedData.msAppSettings_SHOW_INFO_SCREEN && !SharedData.msCurrClientData.infoShown) {
									
									SharedData.msCurrClientData.transmit = true;
									SharedData.msCurrClientData.infoShown = true;
									
									Intent intent = new Intent(MainScreen.this, AdditionalInfo.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
					      }
						  else if (SharedData.msAdditionalInfo_EMAIL.length() <= 0 && SharedData.msAppSettings_SHOW_PROMPT_EMAIL) {
							  
							  LayoutInflater factory = LayoutInflater.from(mActivity);
	                    		final View layout = factory.inflate(R.layout.dialog_ask_singleline, null);
	                    		final EditText etEmail = (EditText)layout.findViewById(R.id.etEditText);
	                    		
	                    		builder = new AlertDialog.Builder(MainScreen.this);
	                    		builder.setTitle("Email Address");
	                    		builder.setMessage("Customer's Email Address for Receipt (optional)");
	                    		builder.setView(layout);
	                    		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
	                    			public void onClick(DialogInterface dialog,int which) {
	                    				
	                    				String command = (String)CommandFactory.GetCommandName(SharedData.msCommand % 4);
	                    				
	                    				if (command.equals("VOICE_AUTH")) {
	                    					SharedData.msAdditionalInfo_EMAIL = etEmail.getText().toString();
	                    					needsPIN = false;
	                    				  	Intent intent = new Intent(MainScreen.this, VoiceAuthorisation.class);
	                    				  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                        startActivityForResult(intent, SUBACTIVITY_VOICEAUTH);
	                    				}
	                    				else {
	                    					showWait("Please Wait: Transaction in Progress");
			  								new TransactionQueryThread(etEmail.getText().toString()).start();
	                    				}
	                    			}
	                    		}); 
	                    		builder.setNegativeButton("Cancel",null);
	                    		
	                    		
	                    		if(inTransaction)
	                    	    {
	                    	    	noExecuteMessage();
	                    	    }
	                    	    else
	                    		{
	                    	        builder.show();
	                            }
	                    		
						  } else {
	    					 String command = (String)CommandFactory.GetCommandName(SharedData.msCommand % 4);
	    					 if (command.equals("VOICE_AUTH")) {
	    						 needsPIN = false;
	    						 Intent intent = new Intent(MainScreen.this, VoiceAuthorisation.class);
	    						 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    						 startActivityForResult(intent, SUBACTIVITY_VOICEAUTH);
	                    	}
	    					 else {
								  showWait("Please Wait: Transaction in Progress");
								  new TransactionQueryThread(SharedData.msAdditionalInfo_EMAIL).start();
							  }
						  }
			    	  }
			    	  
			    }
			});

			resumeFlag = false;
			
			alertDialog.show();
		}
	
	/**
	 * Continues a submit after the additional-info screen: it asks for a receipt email when none
	 * is set and prompting is on, then starts voice auth or sends the transaction.
	 */
	public void transmit() {
	
		if(inTransaction)
		{
			noExecuteMessage();
		}
		else
		{
			if (SharedData.msAdditionalInfo_EMAIL.length() <= 0 && SharedData.msAppSettings_SHOW_PROMPT_EMAIL) {
				  
				  LayoutInflater factory = LayoutInflater.from(mActivity);
         		final View layout = factory.inflate(R.layout.dialog_ask_singleline, null);
         		final EditText etEmail = (EditText)layout.findViewById(R.id.etEditText);
         		etEmail.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
         		
         		builder = new AlertDialog.Builder(this);
         		builder.setTitle("Email Address");
         		builder.setMessage("Customer's Email Address for Receipt (optional)");
         		builder.setView(layout);
         		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
         			public void onClick(DialogInterface dialog,int which) {
         				
         				String command = (String)CommandFactory.GetCommandName(SharedData.msCommand % 4);
         				SharedData.msAdditionalInfo_EMAIL = etEmail.getText().toString();
         				if (command.equals("VOICE_AUTH")) {
         					needsPIN = false;
 						  	Intent intent = new Intent(MainScreen.this, VoiceAuthorisation.class);
 						  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 			startActivityForResult(intent, SUBACTIVITY_VOICEAUTH);
         				}
         				else {
         					showWait("Please Wait: Transaction in Progress");
								new TransactionQueryThread(SharedData.msAdditionalInfo_EMAIL).start();
         				}
         			}
         		});
         		builder.setNegativeButton("Cancel",null);
         		
         		if(inTransaction)
         	    {
         	    	noExecuteMessage();
         	    }
         	    else
         		{
         	        builder.show();
                 }
         		
			  }
			  else {
				 String command = (String)CommandFactory.GetCommandName(SharedData.msCommand % 4);
				 if (command.equals("VOICE_AUTH")) {
					 needsPIN = false;
					 Intent intent = new Intent(this, VoiceAuthorisation.class);
					 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 startActivityForResult(intent, SUBACTIVITY_VOICEAUTH);
				 }
				 else {
					showWait("Please Wait: Transaction in Progress");
					new TransactionQueryThread(SharedData.msAdditionalInfo_EMAIL).start();
				 }
			  }
		}
   }
	
	/**
	 * Checks the selected command against the account's permissions and labels the Sale button.
	 * Commands 1/5, 2/6 and 3/7 are the same types with and without force, and a type the account
	 * lacks resets the command to 0 with an alert.
	 */
	private void checkSale() {
		
    	if (SharedData.msCommand == 1 || SharedData.msCommand == 5) {
			  
    		if (!SharedData.pre_auth) {
    			SharedData.msCommand = 0;
				
    			builder = new AlertDialog.Builder(this);
			    builder.setTitle("PAYware Mobile");
			    builder.setMessage("Transactions of type PRE_AUTH are not allowed for this account.");
			    builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog,int which) {
			    	}
			    });
			    
			    if(inTransaction)
			    {
			    	noExecuteMessage();
			    	return;
			    }
			    else
				{
			    	builder.show();
			    }
			}
		}
    	else if (SharedData.msCommand == 2 || SharedData.msCommand == 6) {
			  
    		if (!SharedData.voice_auth) {
    			SharedData.msCommand = 0;
				
    			builder = new AlertDialog.Builder(this);
			    builder.setTitle("PAYware Mobile");
			    builder.setMessage("Transactions of type VOICE_AUTH are not allowed for this account.");
			    builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog,int which) {
			    	}
			    });
			    
			    if(inTransaction)
			    {
			    	noExecuteMessage();
			    	return;
			    }
			    else
				{
			    	builder.show();
			    }
			}
		}
    	else if (SharedData.msCommand == 3 || SharedData.msCommand == 7) {
			  
    		if (!SharedData.credit) {
    			SharedData.msCommand = 0;
				
    			builder = new AlertDialog.Builder(this);
			    builder.setTitle("PAYware Mobile");
			    builder.setMessage("Transactions of type REFUND are not allowed for this account.");
			    builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog,int which) {
			    	}
			    });
			    
			    if(inTransaction)
			    {
			    	noExecuteMessage();
			    	return;
			    }
			    else
				{
			    	builder.show();
			    }
			}
		}
    	
		// Names longer than 8 characters are cut to 6 plus '...', so 'VOICE_AUTH' shows as
		// 'VOICE_...'.
		String command = CommandFactory.GetCommandName(SharedData.msCommand).toString();
    	if (command.length() > 8) {
    		command = command.substring(0, 6) + "...";
    	} 
		
		mBtnSale.setText(command);
	}
    
    /**
     * Sets the Submit label from the client mode, then overrides it by swipe phase: SWIPE CARD,
     * CANCEL SWIPE, or SWITCH TO SWIPE ENTRY for a connected reader with no valid card.
     */
    public void setButtonLabel() {
    	
    	if (SharedData.msCurrClientData.mId == 2) {
    		mBtnSubmit.setText("SUBMIT (Test Drive)");	
			Utils.DisableButton(mBtnSubmit);
			mbtnEnabled = true;
    	}
    	else if (SharedData.msCurrClientData.mId == 3) {
    		mBtnSubmit.setText("SUBMIT (DEMO MODE)");
    	}
    	else {
    		mBtnSubmit.setText("SUBMIT");
    	}	
		if(_preswipingCard)
		{
			mBtnSubmit.setText("SWIPE CARD");
			Utils.EnableButton(mBtnSubmit);
			mbtnEnabled = true;
		}
		else if(_swipingCard)
		{
			mBtnSubmit.setText("CANCEL SWIPE");
			Utils.EnableButton(mBtnSubmit);
			mbtnEnabled = true;
		}
		else if(!_swipingCard && (isConnected_uniMag || isConnected_VR1) && !validCard) {
			mBtnSubmit.setText("SWITCH TO SWIPE ENTRY");
			Utils.EnableButton(mBtnSubmit);
			mbtnEnabled = true;
		}
		else if (validCard) {
			if (SharedData.msCurrClientData.mId == 2) {
	    		mBtnSubmit.setText("SUBMIT (Test Drive)");	
				Utils.EnableButton(mBtnSubmit);
				mbtnEnabled = true;
	    	}
	    	else if (SharedData.msCurrClientData.mId == 3) {
	    		mBtnSubmit.setText("SUBMIT (DEMO MODE)");
	    	}
	    	else {
	    		mBtnSubmit.setText("SUBMIT");
	    	}	
		}
    }

	/**
	 * Swipe from the Bluetooth payment device: keeps Track2 as t2Data and the PAN as the card
	 * number, then shows them as an audio swipe would; ignored during a device sale.
	 */
	@Override
	public void msrDataDel(XPI.MSREventArgs data) {
		
		if(!inTransaction)
		{
			gen1Captured = true;
			
			_preswipingCard = false;
			_swipingCard = false;
			setButtonLabel();
			
			t2Data = data.Track2;
			
			String CCNumber = data.PAN;
			
			SharedData.msCurrClientData.CC_NUMBER = CCNumber;
			
			mCreditCardNumber = CCNumber;
			
			mEtCreditCardNumber.setText(Utils.MaskCreditCardNumber(mCreditCardNumber));
			
			mTxtCreditCardNumber.setText(CCNUM(mCreditCardNumber));
			
			Editable etext = mEtCreditCardNumber.getText();
			int position = etext.length();
			mEtCreditCardNumber.setSelection(position);
			mEtCreditCardNumber.setEnabled(false);
			
			sendMessage("remove_0");
			sendMessage("add_1");
			sendMessage("remove_2");
			sendMessage("focus");
				
			mTxtErrorInfo.setText("Track Data Captured");
			
			CheckValuesForSubmit();
		}
	}

	/**
	 * Raw packets from the payment device. A packet starting '81.' carries track 2 after that
	 * prefix, and the PAN is the text before '=', so '81.1234567890123456=2512' gives
	 * 1234567890123456.
	 */
	@Override
	public void commDataDel(XPI.DataPacket data) {

		if(!inTransaction)
		{
			String packetText = new String(data.Data);
			
			if (packetText.startsWith("81.")) {
				gen1Captured = true;
				
				_preswipingCard = false;
				_swipingCard = false;
				setButtonLabel();
				
				String track2 = packetText.substring(3);
				String[] track2Fields = track2.split("=");
				
				t2Data = track2;
				
				String CCNumber = track2Fields[0];
				
				SharedData.msCurrClientData.CC_NUMBER = CCNumber;
				
				mCreditCardNumber = CCNumber;
				
				mEtCreditCardNumber.setText(Utils.MaskCreditCardNumber(mCreditCardNumber));
				
				mTxtCreditCardNumber.setText(CCNUM(mCreditCardNumber));
				
				Editable etext = mEtCreditCardNumber.getText();
				int position = etext.length();
				mEtCreditCardNumber.setSelection(position);
				mEtCreditCardNumber.setEnabled(false);
				
				sendMessage("remove_0");
				sendMessage("add_1");
				sendMessage("remove_2");
				sendMessage("focus");
					
				mTxtErrorInfo.setText("Track Data Captured");
				
				CheckValuesForSubmit();
			}
		}
	}

	/**
	 * Reader callbacks that this screen takes no action on.
	 */
	public void onReceiveMsgCommandResult(int commandID,byte[] cmdReturn) {
	}

	public void onReceiveMsgChallengeResult(int returnCode,byte[] data) {
	}

	public void onReceiveMsgAutoConfigProgress(int progressValue) {
	}

	public void onReceiveMsgUpdateFirmwareProgress(int progressValue) {
	}

	public void onReceiveMsgUpdateFirmwareResult(int result) {
	}

	/**
	 * Answers the uniMag reader's permission requests: types 0 and 3 are granted, while 1, 2 and
	 * any other type are refused.
	 */
	@Override
	public boolean getUserGrant(int type, String message) {
		
		boolean getUserGranted = false;

		switch (type) {
		case 0:
			getUserGranted = true;
			break;

		case 1:
			getUserGranted = false;
			break;

		case 2:
			getUserGranted = false;
			break;

		case 3:
			getUserGranted = true;
			break;
		}

		return getUserGranted;
	}
	
	/**
	 * Switches on dual-track reading and shows the connected toast only on the first call.
	 */
	public void enableTracks() {
		if (firstRun) {
			myXPI.enableMSRDualTrack();
			firstRun = false;
			currentMessage = "MPM Connected";
			sendMessage("toast");
		}
	}
	
	/**
	 * Tracks the payment device's Bluetooth link from its status text and enables card reading
	 * when it connects.
	 */
	@Override
	public void downloadInfoDel(String message) {
		if (message.startsWith("Bluetooth Dis")) {
			gen2connected = false;
		}
		if (message.startsWith("Connected to")) {
			gen2connected = true;
			myXPI.enableMSR();
			myXPI.enableMSRDualTrack();
		}
	}
	
	/**
	 * VR1 gateway events arrive as fixed strings, and each if tests a different one, so at most
	 * one branch runs per message.
	 */
	@Override
	public void gatewayDel(String message) {
		
		// WAKE UP copies the reader's identity and battery data, enables Submit, then connects.
		if(message.equals("WAKE UP")) {
			hideWait();
			
			PTID_VR1 = myGateway.PTID_VR1;
		    KSN_VR1 = myGateway.KSN_VR1;
		    PTID_VR1_String = myGateway.PTID_VR1_String;
		    KSN_VR1_String = myGateway.KSN_VR1_String;
		    BatteryVoltage_VR1 = myGateway.BatteryVoltage_VR1;
		    Firmware_VR1 = myGateway.Firmware_VR1;
			Utils.EnableButton(mBtnSubmit);
			validCard = true;
			mbtnEnabled = true;
			
	 		hideWait();
	 		
            ConnectToReader();
		}

		// SWIPE DATA counts only while a swipe is active; the masked PAN and encoded track are
		// kept for the query thread, and doUpdateTVS shows them.
		if (message.equals("SWIPE DATA")) {
		
			requestedSwipe = false;
			if(!_swipingCard)
			{
				return;
			}
			
			hideWait();
			
		    MaskedPAN_VR1 = myGateway.MaskedPAN_VR1;
			CardholderFirstName_VR1 = myGateway.CardholderFirstName_VR1;
			CardholderLastName_VR1 = myGateway.CardholderLastName_VR1;
						
			_waitingForResponse = false;
		    
		    KSN_VR1_String = myGateway.KSN_VR1_String;
		    mTrack2V = myGateway.EncodedTrack2_String;
			
	     	handler.post(msgConnected);
	     	if(_sendSwipe)
			{
				_sendSwipe = false;
			}
	     	
	     	_isCardData = true;
	     	
	     	handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			handler.post(doUpdateTVS);
			
			ConnectToReader();
		}
		
		if(message.equals("CHECKING FOR READER")) {
			hideWait();
		}
		
		if(message.equals("HEADPHONE IN")) {
		}
		
		// Unplugging clears the pending swipe request and the wait dialog.
		if (message.equals("HEADPHONE OUT")) {
			
			requestedSwipe = false;
			hideWait();
			_waitingForResponse = false;
		}
		
		// Reader gone: cancels any swipe, leaves swipe mode and returns to keyed entry, with the
		// card cleared through ClearAll2.
		if (message.equals("READER DISCONNECTED")) {
			
			requestedSwipe = false;
			
			hideWait();
			
			if(_swipingCard) {
				myGateway.cancelSwipe();
			}

			_waitingForResponse = false;
			isConnected_VR1 = false;
			
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				_swipingCard = false;
		    	_preswipingCard = false;
				
				sendMessage("remove_0");
				sendMessage("add_1");
				sendMessage("add_2");
				sendMessage("focus");
		
				_isOK = false;
				_isSwipe = false;
				sendMessage("ClearAll2");
				
				handler.post(doHideTopDlg);    			
				handler.post(doHideSwipeTopDlg);
				handler.post(doUpdateTV);
			}
		}

		// READER CONNECTED is ignored during a swipe; otherwise it switches to the swipe layout as
		// ConnectToReader does.
		if (message.equals("READER CONNECTED")) {
			
			if(_swipingCard)
			{
				return;
			}
			
			hideWait();
			
			isConnected_VR1 = true;
			isConnected_uniMag = false;
			
			if(inTransaction)
			{
				noExecuteMessage();
			}
			else
			{
				_swipingCard = false;
	    		_preswipingCard = true;
			
				sendMessage("remove_1");
				sendMessage("remove_2");
				sendMessage("add_0");
				
				handler.post(setSwipe);
				_isOK = true;
				_isSwipe = true;
			
				handler.post(doHideTopDlg);	    			
				handler.post(doHideSwipeTopDlg);
				handler.post(doUpdateTV);
			}
		}

		// KEEP ALIVE enables Submit and connects as WAKE UP does, without copying the reader
		// details.
		if(message.equals("KEEP ALIVE")) {
			hideWait();

			Utils.EnableButton(mBtnSubmit);
			validCard = true;
			mbtnEnabled = true;
			
			ConnectToReader();
		}
		
		// A shutdown while a VR1 swipe is active reports a timeout and returns Submit to SWIPE
		// CARD, unless an alert is already open.
		if(message.equals("SHUT DOWN")) {
			
			requestedSwipe = false;
			hideWait();
			
			if(isConnected_VR1)
			{
				if(_swipingCard)
				{
					if(_dialogWait)
					{
						return;
					}
					
					_waitingForResponse = false;
					
					_swipingCard = false;
					_strMsg = "Swipe Timeout";
					_isCardData = true;
					
					handler.post(doHideTopDlg);
					handler.post(doHideSwipeTopDlg);	
					
					handler.post(doShowTimeoutMsg);
					handler.post(doUpdateTV);
	
					_swipingCard = false;
					_preswipingCard = true;
					mBtnSubmit.setText("SWIPE CARD");
		
					handler.post(msgConnected);
				}
			}
		}
		
		// SWIPE ERROR shows 'Swipe Again' and sets _swipeAgain, so the alert's OK requests another
		// swipe.
		if (message.equals("SWIPE ERROR")) {
			
			requestedSwipe = false;
			if(!_swipingCard)
			{
				return;
			}
			
			hideWait();
			
			if(_dialogWait)
			{
				return;
			}
		
			_waitingForResponse = false;
			
			_swipingCard = false;
			_strMsg = "Swipe Again";
			_isCardData = true;
			
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);	
			
			handler.post(doShowTimeoutMsg);
			handler.post(doUpdateTV);
			
			_swipingCard = false;
			_preswipingCard = true;
			mBtnSubmit.setText("SWIPE CARD");
			
			_swipeAgain = true;
			
			handler.post(msgConnected);
		}
		
		// The end of a recording releases the swipe request guard.
		if(message.equals("RECORDING FINISHED")) {
			requestedSwipe = false;
		}
		
		if(message.equals("RECORDING STARTED")) {
			hideWait();
			
		}
		
		// SWIPE READY enables Submit and marks the swipe active.
		if (message.equals("SWIPE READY")) {
			
			hideWait();
			
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			_strMsg = "Reader Ready - Please Swipe Card";
			handler.post(msgSwipe);
			_swipingCard = true;		
			
			ConnectToReader();
		}
		
		// A timeout during a VR1 swipe is handled like SHUT DOWN, but it also sets _swipeAgain.
		if (message.equals("TIMEOUT ERROR")) {
			
			requestedSwipe = false;
			if(!_swipingCard)
			{
				return;
			}
							
			hideWait();
			
			if(isConnected_VR1)
			{
				if(_swipingCard)
				{
					if(_dialogWait)
					{
						return;
					}
					
					_waitingForResponse = false;
					
					_swipingCard = false;
					_strMsg = "Swipe Timeout";
					_isCardData = true;
					
					handler.post(doHideTopDlg);
					handler.post(doHideSwipeTopDlg);	
					
					handler.post(doShowTimeoutMsg);
					handler.post(doUpdateTV);
	
					_swipingCard = false;
					_preswipingCard = true;
					mBtnSubmit.setText("SWIPE CARD");
		        
					_swipeAgain = true;
		
					handler.post(msgConnected);
				}
			}
		}

		if(message.equals("AUTO-DETECT OFF")) {
		}
		
		// SWIPE ABORTED returns to the pending-swipe state.
		if(message.equals("SWIPE ABORTED")) {
			
			requestedSwipe = false;
			hideWait();
			
			_swipingCard = false;
			_preswipingCard = true;
		}
	}
}
