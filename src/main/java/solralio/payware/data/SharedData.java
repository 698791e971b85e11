/*
 * Keeps the app's shared state in static fields: a gateway handle, login and device strings, the
 * current client record, app and device settings, extra transaction info, column strings and 22
 * boolean flags. The flags travel as one pipe-separated string in flags. setFlagString writes the
 * 22 booleans into it as "1" or "0", and setFlags reads them back, so both must keep the same
 * order. The three Clear methods reset groups of fields to empty or zero. ClearCard and setFlags
 * dereference msCurrClientData, so it must be assigned before either is called.
 */
package solralio.payware.data;

import com.solralio.pwc.Gateway;

public class SharedData 
{
	/**
	 * Stays null until other code assigns it; nothing in this class sets it.
	 */
	public static Gateway myGateway = null;

	public static String REG_DEVICE_KEY;
	public static String username;
	public static String password;
	public static String serialMode;

	public static String currentClass;
	public static long currentSleepTime;
	
	public static ClientData msCurrClientData;
	/**
	 * Starts at 4; nothing in this class changes it.
	 */
	public static int msPINRetry = 4;
	public static String msPIN;
	
	public static int msCommand;
	public static String authcode;
	public static String invoice;
	
	/**
	 * Read by setFlags and rebuilt by setFlagString; the empty starting value has fewer than 22
	 * fields, which setFlags treats as every flag off.
	 */
	public static String flags = ""; 
	
	public static String  VCMFVersion = "";
	public static String msServerURL;
	public static String msVersion;
	
	public static float  msAppSettings_TIP;
	public static float  msAppSettings_TAX;
	public static boolean msAppSettings_REVERSE_KEYBOARD;
	public static boolean msAppSettings_SHOW_INFO_SCREEN;
	public static boolean msAppSettings_SHOW_PROMPT_TIP;
	public static boolean msAppSettings_SHOW_PROMPT_EMAIL;
	public static boolean msAppSettings_USEIDTECH;
	public static int msAppSettings_PIN_ENTRY_GRACE;
	
	public static float  msDeviceSettings_DebitFee;	
	public static float  msDeviceSettings_CashbackFee;
	public static boolean msDeviceSettings_ChargeDebit;
	public static boolean msDeviceSettings_PromptTip;
	public static boolean msDeviceSettings_PromptCashback;
	public static boolean msDeviceSettings_IncludeDebit;
	public static boolean msDeviceSettings_IncludeCashback;

	/**
	 * These start empty and are reset by ClearAdditionalInfoData, which leaves the cashback and
	 * debit fee floats below unchanged.
	 */
	public static String  msAdditionalInfo_INVOICE = "";
	public static String msAdditionalInfo_EMAIL = "";
	public static String  msAdditionalInfo_EMPLOYEE_ID = "";
	public static float msAdditionalInfo_TIP_PERCENT;
	public static float msAdditionalInfo_TIP_AMOUNT;
	public static float msAdditionalInfo_TAX_PERCENT;
	public static float msAdditionalInfo_TAX_AMOUNT;
	public static float msAdditionalInfo_CASHBACK_FEE;
	public static float msAdditionalInfo_CASHBACK_AMOUNT;
	public static float msAdditionalInfo_DEBIT_FEE;

	public static boolean msAudioReader_CONFIRM_CONNECTION;
	public static int msAudioReader_SWIPE_TIMEOUT;
	public static boolean msAudioReader_DISABLE_READER;
	
	/**
	 * The plain COL values and the d-suffixed values are separate fields; ClearAdditionalColumns
	 * empties only the d-suffixed ones.
	 */
	public static String msCOL_2;
	public static String msCOL_3;
	public static String msCOL_4;
	public static String msCOL_5;
	public static String msCOL_6;
	public static String msCOL_7;
	public static String msCOL_2d;
	public static String msCOL_3d;
	public static String msCOL_4d;
	public static String msCOL_5d;
	public static String msCOL_6d;
	public static String msCOL_7d;
	
	public static boolean vibrate = false;	
	public static boolean quitpin = false;
	public static boolean hasPIN;
	
	/**
	 * Although declared apart from the others, reset_tip is the entry at index 17 of the flags
	 * string, between pre_auth and sale.
	 */
	public static boolean reset_tip;

	public static boolean clearScreen;

	/**
	 * Each flag maps to one fixed index of the flags string in declaration order, starting with
	 * visa at index 0, with reset_tip inserted at index 17 so that voidme ends at index 21.
	 */
	public static boolean visa;
	public static boolean mc;
	public static boolean amex;
	public static boolean disc;
	public static boolean cbln;
	public static boolean jal;
	public static boolean jcb;
	public static boolean enrt;
	public static boolean dccb;
	public static boolean swch;
	public static boolean add_tip;
	public static boolean balance;
	public static boolean commercial;
	public static boolean completion;
	public static boolean credit;
	public static boolean post_auto;
	public static boolean pre_auth;
	public static boolean sale;
	public static boolean signature;
	public static boolean voice_auth;
	public static boolean voidme;

	public static String  xmlConfigFile;

	/**
	 * Same as ClearCard(true): zeroes the amount, empties the card number, CVC, ZIP, track and
	 * expiry strings, and resets infoShown and transmit.
	 */
	public static void ClearCard()
	{
		msCurrClientData.AMOUNT = 0;
		msCurrClientData.CC_NUMBER = "";
		msCurrClientData.CVC = "";
		msCurrClientData.ZIP = "";
		msCurrClientData.TRACK2 = "";
		msCurrClientData.EXPIRE = "";
		msCurrClientData.infoShown = false;
		msCurrClientData.transmit = false;
	}

	/**
	 * Passing false keeps AMOUNT, while every other card field on msCurrClientData is still
	 * emptied.
	 */
	public static void ClearCard(boolean clearAmount)
	{
		if (clearAmount)
			msCurrClientData.AMOUNT = 0;
		msCurrClientData.CC_NUMBER = "";
		msCurrClientData.CVC = "";
		msCurrClientData.ZIP = "";
		msCurrClientData.TRACK2 = "";
		msCurrClientData.EXPIRE = "";
		msCurrClientData.infoShown = false;
		msCurrClientData.transmit = false;
	}

	/**
	 * Resets only the three strings and the four tip and tax values;
	 * msAdditionalInfo_CASHBACK_FEE, CASHBACK_AMOUNT and DEBIT_FEE keep their values.
	 */
	public static void ClearAdditionalInfoData()
	{
		msAdditionalInfo_INVOICE = "";
		msAdditionalInfo_EMAIL = "";
		msAdditionalInfo_EMPLOYEE_ID = "";
		msAdditionalInfo_TIP_PERCENT = 0;
		msAdditionalInfo_TIP_AMOUNT = 0;
		msAdditionalInfo_TAX_PERCENT = 0;
		msAdditionalInfo_TAX_AMOUNT = 0;
	}

	public static void ClearAdditionalColumns()
	{
		msCOL_2d = "";
		msCOL_3d = "";
		msCOL_4d = "";
		msCOL_5d = "";
		msCOL_6d = "";
		msCOL_7d = "";
	}

	/**
	 * Appends "1" or "0" per flag in the order setFlags reads them. For example, with only visa
	 * and sale true, it yields 1, then seventeen 0 entries, then 1, then three 0 entries, all
	 * joined by |.
	 */
	public static void setFlagString()
	{
		// Reset first because every branch below appends to the current value.
		flags = "";

		if (visa)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (mc)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (amex)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (disc)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (cbln)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (jal)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (jcb)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (enrt)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (dccb)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (swch)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (add_tip)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (balance)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (commercial)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (completion)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (credit)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (post_auto)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (pre_auth)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (reset_tip)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (sale)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (signature)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		if (voice_auth)
			flags = flags+"1|";
		else
			flags = flags+"0|";

		// The last flag gets no trailing separator, giving 22 values joined by 21 pipes.
		if (voidme)
			flags = flags+"1";
		else
			flags = flags+"0";

	}

	public static void setFlags()
	{
		// An mId of 2 skips parsing and fixes the flags to visa and sale only, whatever flags
		// holds.
		if (msCurrClientData.mId == 2)
		{
			visa = true;
			mc = false;
			amex = false;
			disc = false;

			cbln = false;
			jal = false;
			jcb = false;
			enrt = false;
			dccb = false;

			swch = false;
			add_tip = false;
			balance = false;
			commercial = false;
			completion = false;
			credit = false;
			post_auto = false;

			pre_auth = false;
			reset_tip = false;
			sale = true;
			signature = false;
			voice_auth = false;
			voidme = false;
		}
		else
		{
			// Guards the split below, which would throw NullPointerException on a null string.
			if (SharedData.flags == null)
				SharedData.flags = "";

			// Everything is cleared first, so a short string leaves all flags off rather than
			// keeping values from an earlier call.
			visa = false;
			mc = false;
			amex = false;
			disc = false;

			cbln = false;
			jal = false;
			jcb = false;
			enrt = false;
			dccb = false;

			swch = false;
			add_tip = false;
			balance = false;
			commercial = false;
			completion = false;
			credit = false;
			post_auto = false;

			pre_auth = false;
			reset_tip = false;
			sale = false;
			signature = false;
			voice_auth = false;
			voidme = false;
			
			// The character class is needed because a bare | in a regex means alternation. Limit 0
			// drops trailing empty strings, so a string ending in | counts only its real fields.
			String[] linesflags = SharedData.flags.split("[|]",0);

			// all 22 flags must be present, otherwise everything stays off
			if (linesflags.length > 21)
			{
				// Only an exact "1" sets a flag; any other text, such as "true" or " 1", leaves it
				// false, and entries past index 21 are ignored.
				visa =  linesflags[0].equals("1");
				mc =  linesflags[1].equals("1");
				amex =  linesflags[2].equals("1");
				disc =  linesflags[3].equals("1");
				cbln =  linesflags[4].equals("1");
				jal =  linesflags[5].equals("1");
				jcb =  linesflags[6].equals("1");
				enrt =  linesflags[7].equals("1");
				dccb =  linesflags[8].equals("1");
				swch =  linesflags[9].equals("1");
				add_tip =  linesflags[10].equals("1");
				balance =  linesflags[11].equals("1");
				commercial =  linesflags[12].equals("1");
				completion =  linesflags[13].equals("1");
				credit =  linesflags[14].equals("1");
				post_auto =  linesflags[15].equals("1");
				pre_auth =  linesflags[16].equals("1");
				reset_tip =  linesflags[17].equals("1");
				sale =  linesflags[18].equals("1");
				signature =  linesflags[19].equals("1");
				voice_auth =  linesflags[20].equals("1");
				voidme =  linesflags[21].equals("1");
			}
			
		}
	}

	public static boolean logDDMS = false;
}
