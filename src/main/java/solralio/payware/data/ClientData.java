/*
 * Holds the device registration data and the card data captured for a transaction, as public
 * fields set directly. The strings start empty except SERIAL_NUM, taken from Settings.SERIAL_NUM
 * when the object is built, and DEVICE_TYPE, which starts as "IPHONE". AMOUNT starts at 0 and both
 * flags start false.
 */
package solralio.payware.data;

import solralio.payware.Settings;

public class ClientData {
	public int mId;
	public String CLIENT_ID;
	public String DEVTYPE;
	public String SERIAL_NUM;
	public String DEVICE_KEY;
	public String LAST_KEY_OBTAINED;
	public String LAST_RESYNC;
	public String DEVICE_TYPE;
	public String CC_NUMBER;
	public String EXPIRE;
	public String CVC;
	public String ZIP;
	public String TRACK2;
	public int AMOUNT;
	public String ACCEPTED_CARDS;
	public String AVAILABLE_TRANSACTION;
	
	public boolean infoShown;
	public boolean transmit;

	public ClientData() {
		super();
		this.CLIENT_ID = "";
		this.DEVTYPE = "";
		this.SERIAL_NUM = Settings.SERIAL_NUM;
		this.DEVICE_KEY = "";
		this.LAST_KEY_OBTAINED = "";
		this.LAST_RESYNC = "";
		this.DEVICE_TYPE = "IPHONE";
		this.CC_NUMBER = "";
		this.EXPIRE = "";
		this.CVC = "";
		this.ZIP = "";
		this.TRACK2 = "";
		this.AMOUNT = 0;
		this.ACCEPTED_CARDS = "";
		this.AVAILABLE_TRANSACTION = "";
		this.infoShown = false;
		this.transmit = false;
	}

}
