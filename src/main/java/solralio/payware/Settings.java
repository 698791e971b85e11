/*
 * Holds app-wide constants: operating mode ids, the PIN retry limit, device type strings, paths on
 * external storage and fixed test-drive values, plus two mutable statics.
 */
package solralio.payware;

import android.os.Environment;

public class Settings {

	public static final int MODE_LIVE = 1;
	public static final int MODE_TESTDRIVE = 2;
	public static final int MODE_DEMO = 3;
	/**
	 * Signature.checkPIN restores SharedData.msPINRetry to this value after a correct PIN.
	 */
	public static final int PIN_RETRY = 4;

    public static final String DEVICE_TYPE = "IPHONE";
    public static final String DEVTYPE = "ANDROID";


    /**
     * Evaluated once when the class loads, from the external storage directory; DIR_TEMP nests
     * under it.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PAYware/";


	public static final String DIR_TEMP = ROOT_PATH + "temp/";

    /**
     * Mutable static that holds no value until some code assigns one.
     */
    public static String SERIAL_NUM;

    public static boolean executeTransaction = false;

    public static final String TESTDRIVE_SERIAL_NUM = "10000000000000000000";
    public static final String TESTDRIVE_DEVICE_KEY = "YOUR_TESTDRIVE_DEVICE_KEY";
    public static final String TESTDRIVE_CLIENT_ID = "YOUR_TESTDRIVE_CLIENT_ID";
    public static final String TESTDRIVE_EXPIRE = "03/22";
    public static final String TESTDRIVE_CC_NUMBER = "4356220001566";
    public static final String TESTDRIVE_LAST_RESYNC = "January 1st, 2010";
    public static final String TESTDRIVE_AVAILABLE_TRANSACTIONS = "TEST DRIVE MODE";
    public static final String TESTDRIVE_LAST_KEY_OBTAINED = "January 1st, 2010";
    public static final String TESTDRIVE_ACCEPTED_CARDS = "TEST DRIVE MODE";
    public static final int TESTDRIVE_AMOUNT = 100;

	
}
