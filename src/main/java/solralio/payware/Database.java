/*
 * Keeps the app's settings, per-mode client records and transaction log in SQLite behind one
 * shared instance. GetDatabase builds that instance once and at once copies the CONFIG row into
 * SharedData's static fields; UpdateConfigData writes those fields back. Client records are read
 * into new ClientData objects and written back by row key. The log is appended to, listed in
 * insertion order and deleted from by row key. The public methods other than onCreate and
 * onUpgrade are synchronized, GetDatabase on the class and the rest on the instance, so calls from
 * different threads run one at a time.
 */
package solralio.payware;

import java.util.Vector;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import solralio.payware.data.ClientData;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionLogData;

/**
 * The app's storage on SQLite: one CONFIG row with the settings held in SharedData, one CLIENT row
 * per mode (1 live, 2 test drive, 3 demo) and the local TRANSACTION_LOG. The first GetDatabase
 * loads the settings into SharedData; later calls hand back the same instance.
 */
public class Database extends SQLiteOpenHelper
{
	/**
	 * The single instance. Only GetDatabase assigns it and nothing clears it, so it lasts as long
	 * as the process.
	 */
	private static Database mInstance;

	/**
	 * onCreate runs these statements in order, each CREATE followed by the INSERTs that seed its
	 * fixed rows. CONFIG therefore has row 1 and CLIENT has rows 1 to 3 from the start, and a new
	 * database starts with CURRENT_CLIENT 2. The writes in this class update those rows rather
	 * than insert them, except UpdateClientData's replace.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE CONFIG (_id INTEGER PRIMARY KEY, CURRENT_CLIENT INTEGER DEFAULT 2,"
		+ " PIN TEXT DEFAULT '', PIN_RETRY INTEGER DEFAULT 4, SERIAL_MODE TEXT DEFAULT '', FLAGS TEXT DEFAULT '',"
		+ " REG_DEVICE_KEY TEXT DEFAULT '', APP_TIP REAL DEFAULT 0, APP_TAX REAL DEFAULT 0,"
		+ " APP_REVERSE_KEYBOARD INTEGER DEFAULT 0, APP_SHOW_INFO_SCREEN INTEGER DEFAULT 0,"
		+ " APP_SHOW_PROMPT_TIP INTEGER DEFAULT 0, APP_SHOW_PROMPT_EMAIL INTEGER DEFAULT 0,"
		+ " APP_USEIDTECH INTEGER DEFAULT 0, APP_PIN_ENTRY_GRACE INTEGER DEFAULT 0,"
		+ " DEV_DEBIT_FEE REAL DEFAULT 0, DEV_CASHBACK_FEE REAL DEFAULT 0, DEV_CHARGE_DEBIT INTEGER DEFAULT 0,"
		+ " DEV_PROMPT_TIP INTEGER DEFAULT 0, DEV_PROMPT_CASHBACK INTEGER DEFAULT 0,"
		+ " DEV_INCLUDE_DEBIT INTEGER DEFAULT 0, DEV_INCLUDE_CASHBACK INTEGER DEFAULT 0,"
		+ " AR_CONFIRM_CONNECTION INTEGER DEFAULT 0, AR_SWIPE_TIMEOUT INTEGER DEFAULT 0, AR_DISABLE_READER INTEGER DEFAULT 0,"
		+ " COL_2 TEXT DEFAULT '', COL_3 TEXT DEFAULT '', COL_4 TEXT DEFAULT '', COL_5 TEXT DEFAULT '',"
		+ " COL_6 TEXT DEFAULT '', COL_7 TEXT DEFAULT '', COL_2D TEXT DEFAULT '', COL_3D TEXT DEFAULT '',"
		+ " COL_4D TEXT DEFAULT '', COL_5D TEXT DEFAULT '', COL_6D TEXT DEFAULT '', COL_7D TEXT DEFAULT '')",
		"INSERT INTO CONFIG (_id) VALUES (1)",
		// The card being keyed (CC_NUMBER, EXPIRE, CVC, ZIP, TRACK2, AMOUNT) belongs to the sale in
		// progress and is not stored.
		"CREATE TABLE CLIENT (_id INTEGER PRIMARY KEY, CLIENT_ID TEXT DEFAULT '', DEVTYPE TEXT DEFAULT '',"
		+ " SERIAL_NUM TEXT DEFAULT '', DEVICE_KEY TEXT DEFAULT '', LAST_KEY_OBTAINED TEXT DEFAULT '',"
		+ " LAST_RESYNC TEXT DEFAULT '', DEVICE_TYPE TEXT DEFAULT 'IPHONE', ACCEPTED_CARDS TEXT DEFAULT '',"
		+ " AVAILABLE_TRANSACTION TEXT DEFAULT '')",
		"INSERT INTO CLIENT (_id) VALUES (1)",
		"INSERT INTO CLIENT (_id) VALUES (2)",
		"INSERT INTO CLIENT (_id) VALUES (3)",
		"CREATE TABLE TRANSACTION_LOG (_id INTEGER PRIMARY KEY AUTOINCREMENT, CTROUTD INTEGER,"
		+ " AUTH_CODE TEXT, RESULT TEXT, RESULT_CODE INTEGER, COMMAND TEXT, TRANS_AMOUNT TEXT,"
		+ " ORIGINAL_AMOUNT TEXT, TIP_AMOUNT TEXT, TAX_AMOUNT TEXT, TRANS_DATE TEXT, TRANS_TIME TEXT,"
		+ " INVOICE TEXT, ACCOUNT_NUMBER TEXT, EMAIL TEXT, GPS_LONGITUDE REAL, GPS_LATITUDE REAL,"
		+ " SIGNATURE INTEGER DEFAULT 0, CVV2_CODE TEXT, AVS_CODE TEXT, PAYMENT_MEDIA TEXT)"
	};

	/**
	 * The file name and schema version come from string resources. The version text must parse as
	 * an int, or Integer.parseInt throws NumberFormatException here.
	 */
	private Database(Context context)
	{
		super(context, context.getString(R.string.database_name), null,
				Integer.parseInt(context.getString(R.string.database_version)));
	}

	/**
	 * The context matters only on the first call; later calls return the existing instance
	 * whatever context they pass. The helper keeps the application context, not the caller's
	 * activity.
	 */
	public static synchronized Database GetDatabase(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new Database(context.getApplicationContext());
			// Loading inside the synchronized first call means SharedData holds the stored
			// settings before any caller gets the instance. Opening the readable database may run
			// onCreate or onUpgrade first.
			mInstance.LoadConfigData();
		}
		return mInstance;
	}

	/**
	 * SQLiteOpenHelper calls this when the database file is first created, inside its own
	 * transaction, so a failing statement leaves no partial schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		for (String sql : SCHEMA)
			db.execSQL(sql);
	}

	/**
	 * Any version increase drops all three tables and rebuilds them from SCHEMA. Settings, client
	 * records and the transaction log are lost, and the seeded defaults return.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS CONFIG");
		db.execSQL("DROP TABLE IF EXISTS CLIENT");
		db.execSQL("DROP TABLE IF EXISTS TRANSACTION_LOG");
		onCreate(db);
	}

	/**
	 * A NULL column comes back as "", so callers can use the text without a null check.
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column name is not in the
	 * cursor.
	 */
	private static String str(Cursor c, String column)
	{
		String value = c.getString(c.getColumnIndexOrThrow(column));
		return (value == null) ? "" : value;
	}

	private static int num(Cursor c, String column)
	{
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	/**
	 * REAL columns are read as float, so tip, tax and fee settings are held at float precision.
	 */
	private static float dec(Cursor c, String column)
	{
		return c.getFloat(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Booleans are stored as integers; any non-zero value reads back as true.
	 */
	private static boolean bool(Cursor c, String column)
	{
		return num(c, column) != 0;
	}

	/**
	 * Copies CONFIG row 1 into SharedData field by field. The result of moveToFirst is not checked
	 * because the row is seeded by onCreate and nothing in this class deletes it.
	 */
	private synchronized void LoadConfigData()
	{
		Cursor c = getReadableDatabase().query("CONFIG", null, "_id=1", null, null, null, null);
		try
		{
			c.moveToFirst();
			SharedData.msPIN = str(c, "PIN");
			SharedData.msPINRetry = num(c, "PIN_RETRY");
			SharedData.serialMode = str(c, "SERIAL_MODE");
			SharedData.flags = str(c, "FLAGS");
			SharedData.REG_DEVICE_KEY = str(c, "REG_DEVICE_KEY");
			SharedData.msAppSettings_TIP = dec(c, "APP_TIP");
			SharedData.msAppSettings_TAX = dec(c, "APP_TAX");
			SharedData.msAppSettings_REVERSE_KEYBOARD = bool(c, "APP_REVERSE_KEYBOARD");
			SharedData.msAppSettings_SHOW_INFO_SCREEN = bool(c, "APP_SHOW_INFO_SCREEN");
			SharedData.msAppSettings_SHOW_PROMPT_TIP = bool(c, "APP_SHOW_PROMPT_TIP");
			SharedData.msAppSettings_SHOW_PROMPT_EMAIL = bool(c, "APP_SHOW_PROMPT_EMAIL");
			SharedData.msAppSettings_USEIDTECH = bool(c, "APP_USEIDTECH");
			SharedData.msAppSettings_PIN_ENTRY_GRACE = num(c, "APP_PIN_ENTRY_GRACE");
			SharedData.msDeviceSettings_DebitFee = dec(c, "DEV_DEBIT_FEE");
			SharedData.msDeviceSettings_CashbackFee = dec(c, "DEV_CASHBACK_FEE");
			SharedData.msDeviceSettings_ChargeDebit = bool(c, "DEV_CHARGE_DEBIT");
			SharedData.msDeviceSettings_PromptTip = bool(c, "DEV_PROMPT_TIP");
			SharedData.msDeviceSettings_PromptCashback = bool(c, "DEV_PROMPT_CASHBACK");
			SharedData.msDeviceSettings_IncludeDebit = bool(c, "DEV_INCLUDE_DEBIT");
			SharedData.msDeviceSettings_IncludeCashback = bool(c, "DEV_INCLUDE_CASHBACK");
			SharedData.msAudioReader_CONFIRM_CONNECTION = bool(c, "AR_CONFIRM_CONNECTION");
			SharedData.msAudioReader_SWIPE_TIMEOUT = num(c, "AR_SWIPE_TIMEOUT");
			SharedData.msAudioReader_DISABLE_READER = bool(c, "AR_DISABLE_READER");
			SharedData.msCOL_2 = str(c, "COL_2");
			SharedData.msCOL_3 = str(c, "COL_3");
			SharedData.msCOL_4 = str(c, "COL_4");
			SharedData.msCOL_5 = str(c, "COL_5");
			SharedData.msCOL_6 = str(c, "COL_6");
			SharedData.msCOL_7 = str(c, "COL_7");
			SharedData.msCOL_2d = str(c, "COL_2D");
			SharedData.msCOL_3d = str(c, "COL_3D");
			SharedData.msCOL_4d = str(c, "COL_4D");
			SharedData.msCOL_5d = str(c, "COL_5D");
			SharedData.msCOL_6d = str(c, "COL_6D");
			SharedData.msCOL_7d = str(c, "COL_7D");
			// The current client is loaded last: CURRENT_CLIENT is read from the row and
			// GetClientData builds a fresh ClientData for it, which is 2 on a new database.
			SharedData.msCurrClientData = GetClientData(num(c, "CURRENT_CLIENT"));
		}
		finally
		{
			c.close();
		}
		// The merchant login is asked for again after a restart and never stored.
		SharedData.username = "";
		SharedData.password = "";
	}

	/**
	 * Saves the settings held in SharedData. Of the current client only its mode (mId) is kept;
	 * the client's own fields are saved by UpdateClientData.
	 */
	public synchronized void UpdateConfigData()
	{
		// Every column is written from SharedData, so each field must hold its loaded or intended
		// value before this runs. SharedData.msCurrClientData must not be null, or reading its mId
		// throws NullPointerException.
		ContentValues v = new ContentValues();
		v.put("CURRENT_CLIENT", SharedData.msCurrClientData.mId);
		v.put("PIN", SharedData.msPIN);
		v.put("PIN_RETRY", SharedData.msPINRetry);
		v.put("SERIAL_MODE", SharedData.serialMode);
		v.put("FLAGS", SharedData.flags);
		v.put("REG_DEVICE_KEY", SharedData.REG_DEVICE_KEY);
		v.put("APP_TIP", SharedData.msAppSettings_TIP);
		v.put("APP_TAX", SharedData.msAppSettings_TAX);
		v.put("APP_REVERSE_KEYBOARD", SharedData.msAppSettings_REVERSE_KEYBOARD);
		v.put("APP_SHOW_INFO_SCREEN", SharedData.msAppSettings_SHOW_INFO_SCREEN);
		v.put("APP_SHOW_PROMPT_TIP", SharedData.msAppSettings_SHOW_PROMPT_TIP);
		v.put("APP_SHOW_PROMPT_EMAIL", SharedData.msAppSettings_SHOW_PROMPT_EMAIL);
		v.put("APP_USEIDTECH", SharedData.msAppSettings_USEIDTECH);
		v.put("APP_PIN_ENTRY_GRACE", SharedData.msAppSettings_PIN_ENTRY_GRACE);
		v.put("DEV_DEBIT_FEE", SharedData.msDeviceSettings_DebitFee);
		v.put("DEV_CASHBACK_FEE", SharedData.msDeviceSettings_CashbackFee);
		v.put("DEV_CHARGE_DEBIT", SharedData.msDeviceSettings_ChargeDebit);
		v.put("DEV_PROMPT_TIP", SharedData.msDeviceSettings_PromptTip);
		v.put("DEV_PROMPT_CASHBACK", SharedData.msDeviceSettings_PromptCashback);
		v.put("DEV_INCLUDE_DEBIT", SharedData.msDeviceSettings_IncludeDebit);
		v.put("DEV_INCLUDE_CASHBACK", SharedData.msDeviceSettings_IncludeCashback);
		v.put("AR_CONFIRM_CONNECTION", SharedData.msAudioReader_CONFIRM_CONNECTION);
		v.put("AR_SWIPE_TIMEOUT", SharedData.msAudioReader_SWIPE_TIMEOUT);
		v.put("AR_DISABLE_READER", SharedData.msAudioReader_DISABLE_READER);
		v.put("COL_2", SharedData.msCOL_2);
		v.put("COL_3", SharedData.msCOL_3);
		v.put("COL_4", SharedData.msCOL_4);
		v.put("COL_5", SharedData.msCOL_5);
		v.put("COL_6", SharedData.msCOL_6);
		v.put("COL_7", SharedData.msCOL_7);
		v.put("COL_2D", SharedData.msCOL_2d);
		v.put("COL_3D", SharedData.msCOL_3d);
		v.put("COL_4D", SharedData.msCOL_4d);
		v.put("COL_5D", SharedData.msCOL_5d);
		v.put("COL_6D", SharedData.msCOL_6d);
		v.put("COL_7D", SharedData.msCOL_7d);
		// An update of the seeded row 1, not an insert. If that row were missing, nothing would be
		// written and no error raised.
		getWritableDatabase().update("CONFIG", v, "_id=1", null);
	}

	/**
	 * Forgets the PIN and gives back all attempts, in SharedData and in storage.
	 */
	public synchronized void ResetPIN()
	{
		SharedData.msPIN = "";
		// Saving through UpdateConfigData also writes every other setting SharedData holds at that
		// moment.
		SharedData.msPINRetry = Settings.PIN_RETRY;
		UpdateConfigData();
	}

	/**
	 * A new record of mode id (1 live, 2 test drive, 3 demo) with mId == id; never null.
	 */
	public synchronized ClientData GetClientData(int id)
	{
		// mId and SERIAL_NUM are set before the query, so an id with no row still gives a record
		// of that mode. SERIAL_NUM is then "" and the other fields keep ClientData's own defaults.
		ClientData data = new ClientData();
		data.mId = id;
		data.SERIAL_NUM = "";
		Cursor c = getReadableDatabase().query("CLIENT", null, "_id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		try
		{
			// At most one row can match because _id is the primary key; the id is bound as a query
			// argument.
			if (c.moveToFirst())
			{
				data.CLIENT_ID = str(c, "CLIENT_ID");
				data.DEVTYPE = str(c, "DEVTYPE");
				data.SERIAL_NUM = str(c, "SERIAL_NUM");
				data.DEVICE_KEY = str(c, "DEVICE_KEY");
				data.LAST_KEY_OBTAINED = str(c, "LAST_KEY_OBTAINED");
				data.LAST_RESYNC = str(c, "LAST_RESYNC");
				data.DEVICE_TYPE = str(c, "DEVICE_TYPE");
				data.ACCEPTED_CARDS = str(c, "ACCEPTED_CARDS");
				data.AVAILABLE_TRANSACTION = str(c, "AVAILABLE_TRANSACTION");
			}
		}
		finally
		{
			c.close();
		}
		return data;
	}

	/**
	 * Only the nine stored CLIENT columns. mId is handled by the caller, and the card fields
	 * setTestClient fills (CC_NUMBER, EXPIRE, AMOUNT) are never stored.
	 */
	private static ContentValues ClientValues(ClientData data)
	{
		ContentValues v = new ContentValues();
		v.put("CLIENT_ID", data.CLIENT_ID);
		v.put("DEVTYPE", data.DEVTYPE);
		v.put("SERIAL_NUM", data.SERIAL_NUM);
		v.put("DEVICE_KEY", data.DEVICE_KEY);
		v.put("LAST_KEY_OBTAINED", data.LAST_KEY_OBTAINED);
		v.put("LAST_RESYNC", data.LAST_RESYNC);
		v.put("DEVICE_TYPE", data.DEVICE_TYPE);
		v.put("ACCEPTED_CARDS", data.ACCEPTED_CARDS);
		v.put("AVAILABLE_TRANSACTION", data.AVAILABLE_TRANSACTION);
		return v;
	}

	/**
	 * Stores data as the record of its mode (data.mId).
	 */
	public synchronized void UpdateClientData(ClientData data)
	{
		ContentValues v = ClientValues(data);
		v.put("_id", data.mId);
		// replace deletes any row with this _id and inserts the new values, so the record is
		// written whole and a missing mode row is created. For example, mId 2 rewrites row 2 and
		// leaves rows 1 and 3 alone.
		getWritableDatabase().replace("CLIENT", null, v);
	}

	/**
	 * Blanks the records of all three modes; the rows stay, so GetClientData still finds them.
	 */
	public synchronized void ClearClientData()
	{
		// SERIAL_NUM is set to "" explicitly; the other eight columns get whatever a new
		// ClientData holds. The null where clause applies this to every row. Any field left null
		// is stored as NULL and read back by GetClientData as "".
		ClientData blank = new ClientData();
		blank.SERIAL_NUM = "";
		getWritableDatabase().update("CLIENT", ClientValues(blank), null, null);
	}

	/**
	 * Makes the test drive client current, with the fixed test drive account and card. Only
	 * memory changes; the stored record 2 keeps what registration saved.
	 */
	public synchronized void setTestClient()
	{
		// A current test drive record is reused and changed in place. Otherwise row 2 is read
		// first, so mId becomes MODE_TESTDRIVE and the stored fields not overwritten below come
		// from storage.
		if (SharedData.msCurrClientData == null || SharedData.msCurrClientData.mId != Settings.MODE_TESTDRIVE)
			SharedData.msCurrClientData = GetClientData(Settings.MODE_TESTDRIVE);
		ClientData data = SharedData.msCurrClientData;
		data.DEVTYPE = Settings.DEVICE_TYPE;
		data.SERIAL_NUM = Settings.TESTDRIVE_SERIAL_NUM;
		data.DEVICE_KEY = Settings.TESTDRIVE_DEVICE_KEY;
		data.CLIENT_ID = Settings.TESTDRIVE_CLIENT_ID;
		data.EXPIRE = Settings.TESTDRIVE_EXPIRE;
		data.CC_NUMBER = Settings.TESTDRIVE_CC_NUMBER;
		data.LAST_RESYNC = Settings.TESTDRIVE_LAST_RESYNC;
		data.LAST_KEY_OBTAINED = Settings.TESTDRIVE_LAST_KEY_OBTAINED;
		data.AVAILABLE_TRANSACTION = Settings.TESTDRIVE_AVAILABLE_TRANSACTIONS;
		data.ACCEPTED_CARDS = Settings.TESTDRIVE_ACCEPTED_CARDS;
		data.AMOUNT = Settings.TESTDRIVE_AMOUNT;
	}

	public synchronized void InsertTransactionLogData(TransactionLogData data)
	{
		ContentValues v = new ContentValues();
		v.put("CTROUTD", data.CTROUTD);
		v.put("AUTH_CODE", data.AUTH_CODE);
		v.put("RESULT", data.RESULT);
		v.put("RESULT_CODE", data.RESULT_CODE);
		v.put("COMMAND", data.COMMAND);
		v.put("TRANS_AMOUNT", data.TRANS_AMOUNT);
		v.put("ORIGINAL_AMOUNT", data.ORIGINAL_AMOUNT);
		v.put("TIP_AMOUNT", data.TIP_AMOUNT);
		v.put("TAX_AMOUNT", data.TAX_AMOUNT);
		v.put("TRANS_DATE", data.TRANS_DATE);
		v.put("TRANS_TIME", data.TRANS_TIME);
		v.put("INVOICE", data.INVOICE);
		v.put("ACCOUNT_NUMBER", data.ACCOUNT_NUMBER);
		v.put("EMAIL", data.EMAIL);
		v.put("GPS_LONGITUDE", data.GPS_LONGITUDE);
		v.put("GPS_LATITUDE", data.GPS_LATITUDE);
		v.put("SIGNATURE", data.SIGNATURE);
		v.put("CVV2_CODE", data.CVV2_CODE);
		v.put("AVS_CODE", data.AVS_CODE);
		v.put("PAYMENT_MEDIA", data.PAYMENT_MEDIA);
		// insert returns the new row key, or -1 when the insert fails. That key is kept in
		// data.mId so it can later be passed to DeleteTransData.
		data.mId = (int) getWritableDatabase().insert("TRANSACTION_LOG", null, v);
	}

	/**
	 * Every logged transaction, oldest first, with its row key as mId; empty text comes back as "".
	 */
	public synchronized Vector<TransactionLogData> FetchTransactionLogData()
	{
		Vector<TransactionLogData> list = new Vector<TransactionLogData>();
		// Ordering by _id gives insertion order, because the AUTOINCREMENT key only grows.
		Cursor c = getReadableDatabase().query("TRANSACTION_LOG", null, null, null, null, null, "_id");
		try
		{
			while (c.moveToNext())
			{
				TransactionLogData data = new TransactionLogData();
				data.mId = num(c, "_id");
				data.CTROUTD = num(c, "CTROUTD");
				data.AUTH_CODE = str(c, "AUTH_CODE");
				data.RESULT = str(c, "RESULT");
				data.RESULT_CODE = num(c, "RESULT_CODE");
				data.COMMAND = str(c, "COMMAND");
				data.TRANS_AMOUNT = str(c, "TRANS_AMOUNT");
				data.ORIGINAL_AMOUNT = str(c, "ORIGINAL_AMOUNT");
				data.TIP_AMOUNT = str(c, "TIP_AMOUNT");
				data.TAX_AMOUNT = str(c, "TAX_AMOUNT");
				data.TRANS_DATE = str(c, "TRANS_DATE");
				data.TRANS_TIME = str(c, "TRANS_TIME");
				data.INVOICE = str(c, "INVOICE");
				data.ACCOUNT_NUMBER = str(c, "ACCOUNT_NUMBER");
				data.EMAIL = str(c, "EMAIL");
				// Coordinates are read as doubles directly; the dec helper would narrow them to
				// float.
				data.GPS_LONGITUDE = c.getDouble(c.getColumnIndexOrThrow("GPS_LONGITUDE"));
				data.GPS_LATITUDE = c.getDouble(c.getColumnIndexOrThrow("GPS_LATITUDE"));
				data.SIGNATURE = num(c, "SIGNATURE");
				data.CVV2_CODE = str(c, "CVV2_CODE");
				data.AVS_CODE = str(c, "AVS_CODE");
				data.PAYMENT_MEDIA = str(c, "PAYMENT_MEDIA");
				list.add(data);
			}
		}
		finally
		{
			c.close();
		}
		return list;
	}

	/**
	 * id is the mId FetchTransactionLogData gave.
	 */
	public synchronized void DeleteTransData(int id)
	{
		// Deletes at most one row. An id not in the log deletes nothing and raises no error.
		getWritableDatabase().delete("TRANSACTION_LOG", "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Empties the log of all modes.
	 */
	public synchronized void ClearAllTransactionLog()
	{
		// The log has no mode column, so every row goes. AUTOINCREMENT keeps later keys above the
		// deleted ones, so an old mId never names a new row.
		getWritableDatabase().delete("TRANSACTION_LOG", null, null);
	}

	/**
	 * Marks the logged transaction ctroutd as signed. The text is compared as a number, as
	 * CTROUTD is stored.
	 */
	public synchronized void UpdateSignature(String ctroutd)
	{
		ContentValues v = new ContentValues();
		v.put("SIGNATURE", 1);
		// Every row with that CTROUTD is marked. A ctroutd that matches no row changes nothing and
		// raises no error.
		getWritableDatabase().update("TRANSACTION_LOG", v, "CTROUTD=?", new String[] { ctroutd });
	}
}
