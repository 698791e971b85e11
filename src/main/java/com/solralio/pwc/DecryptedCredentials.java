/*
 * Decrypts a credentials string and splits it on '~' into client id, serial number, host address,
 * custom IP, device key, cards and transactions, keeping masked and unmasked copies of the serial
 * number and the key. Card and transaction names switch on entries in a map of gateway transaction
 * types that starts all false. Getters return the parsed values and log their own names through
 * write; Clear nulls every field.
 */
package com.solralio.pwc;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DecryptedCredentials  {
	public String clientID;
	public String deviceKey;
	public String serialNumber;	
	public String deviceType;
	private String serialNumberClear;
	private Map<GatewayImpl.TRAN_TYPE, Boolean> allowedTransactions;
	private String deviceKeyClear;
	private String customIP;
	private String hostAddress;
	private String transactions;
	private String cards;

	
	/**
	 * Afterwards every getter returns null, including getAllowedTransactions.
	 */
	public void Clear(){
		
		clientID = null;
		deviceKey = null;
		
		serialNumber = null;
		deviceType = null;
		serialNumberClear = null;
		allowedTransactions = null;
		deviceKeyClear = null;
		customIP = null;
		hostAddress = null;
		transactions = null;
		cards = null;		
	}
	
	
	// constructor 
    public DecryptedCredentials() {
    	    	
    }
    
    // constructor
    public DecryptedCredentials(String credentials, String devType) throws Exception {
		
		// decrypted credentials are in format <ClientID>~<DeviceSerialNumber>~<HostAddress>~<CustomIP>~<DeviceKey>~<Cards>~<Transactions>

		deviceType = devType;
	
		// Anything thrown by decrypt leaves the constructor. A split with limit 0 drops trailing
		// empty fields, so "A~B~~" yields two fields, and the fields after them stay null.
		String str = SimpleCrypto.decrypt("android",credentials);
		String[] fields = str.split("[~]",0);
		
		
		// initialize to false all accepted transaction to allow to modify only a few
		allowedTransactions = new HashMap<GatewayImpl.TRAN_TYPE, Boolean>();
		// Seeding every listed type with false gives the map an explicit entry for each one; only
		// names found in the cards or transactions fields flip to true.
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.VISA, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.MC, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.AMEX, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.DISC, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.CBLN, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.JAL, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.JCB, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.ENRT, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.DCCB, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.SWCH, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.ADD_TIP, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.BALANCE, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.COMMERCIAL, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.COMPLETION, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.CREDIT, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.POST_AUTH, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.PRE_AUTH, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.RESET_TIP, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.SALE, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.SIGNATURE, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.VOICE_AUTH, false);
		allowedTransactions.put(GatewayImpl.TRAN_TYPE.VOID, false);
		
		if ( fields.length >= 1 ) {
			try {
				clientID = fields[0];
				// A leading M is stripped, e.g. "M1234" becomes "1234"; any other id is kept as
				// given.
				if(clientID.startsWith("M")) {
					StringBuilder buf = new StringBuilder(clientID);
					buf.deleteCharAt(0); // delete 1st character
					clientID = buf.toString();
				}
			} catch (Exception e) {
				write("VCMF: ","Error parsing clientId from credentials");
			}
		}
		
		if ( fields.length >= 2 ) {
			try {
				// Keeps the last eight characters, e.g. "SN0012345678" gives "...12345678". A
				// value shorter than eight makes substring throw, so serialNumber stays null while
				// the unmasked copy below is still set.
				serialNumber= "..." + fields[1].substring(fields[1].length() -8);
			} catch (Exception e) {
				write("VCMF: ","Error parsing deviceSerialNumber from credentials");
			}
			try {
				serialNumberClear= fields[1];
			} catch (Exception e) {
				write("VCMF: ","Error parsing deviceSerialNumberClear from credentials");
			}
		}
		if ( fields.length >= 3 ) {
			try {
				hostAddress= fields[2];
			} catch (Exception e) {
				write("VCMF: ","Error parsing hostAddress from credentials");
			}
		}
		if ( fields.length >= 4 ) {
			try {
				customIP= fields[3];
			} catch (Exception e) {
				write("VCMF: ","Error parsing customIP from credentials");
			}
		}
		
		if ( fields.length >= 5 ) {
			// masked deviceKey
			try {
				// Masked the same way as the serial number; a key under eight characters leaves
				// deviceKey null but still fills deviceKeyClear.
				deviceKey= "..." + fields[4].substring(fields[4].length() -8);
			} catch (Exception e) {
				write("VCMF: ","Error parsing deviceKey from credentials");
			}
			// unmasked deviceKey
			try {
				deviceKeyClear= fields[4];
			} catch (Exception e) {
				write("VCMF: ","Error parsing deviceKeyClear from credentials");
			}
		}
		
		if ( fields.length >= 6 ) {
			try {
				cards = fields[5];
			} catch (Exception e) {
				write("VCMF: ","Error parsing cards from credentials");
			}
		
			// Entries must match a TRAN_TYPE name exactly, e.g. "VISA|mc|" enables VISA only: "mc"
			// fails valueOf and is ignored, yet it is still logged as allowed, and split drops the
			// trailing empty entry.
			String[] cardsArray = cards.split("[|]",0);
			for(int n = 0; n < cardsArray.length; n++)
			{
				if (cardsArray[n].length() > 0) {
					try {
						allowedTransactions.put(GatewayImpl.TRAN_TYPE.valueOf(cardsArray[n]), true);
					}
					catch (IllegalArgumentException e) { // unknown card type is ignored
					}
					write("VCMF: ",cardsArray[n]+" Allowed");
				}					
			}
		
			// additionally allowed transaction types; unknown ones are ignored
			if( fields.length >= 7) {
				try {
					transactions = fields[6];
				} catch (Exception e) {
					write("VCMF: ","Error parsing transactions from credentials");
				}
				// Transactions are read only when a cards field exists, since this block sits
				// inside the six-field check; names are matched as for cards but not logged.
				String[] trans = transactions.split("[|]",0);
				for(int t = 0; t < trans.length; t++)
				{
					if (trans[t].length() > 0) {
						try {
							allowedTransactions.put(GatewayImpl.TRAN_TYPE.valueOf(trans[t]), true);					
						} catch (IllegalArgumentException e) { // unknown transaction type is ignored
						}
					}
				}
			}
		}
				
	}
	
	//getters
	
	public String getDeviceSerialNumber() {
		
		write("VCMF: ","getDeviceSerialNumber");
		
		return this.serialNumber;
	}
	
	/**
	 * Package-private, like getDeviceKeyClear, so only this package sees the unmasked values.
	 */
	String deviceSerialNumberClear() {
		
		write("VCMF: ","deviceSerialNumberClear");
		
		return this.serialNumberClear;
	}
	
	
	/**
	 * Returns the map itself, so callers edit the same map this object holds.
	 */
	public Map<GatewayImpl.TRAN_TYPE, Boolean> getAllowedTransactions() {
		
		write("VCMF: ","getAllowedTransactions");
		
		return this.allowedTransactions;
	}
	
	public String getDeviceKey() {
		
		write("VCMF: ","getDeviceKey");
		
		return this.deviceKey;
	}
	
	String getDeviceKeyClear() {
		
		write("VCMF: ","getDeviceKeyClear");
		
		return this.deviceKeyClear;
	}
	
	public String getClientID() {
		
		write("VCMF: ","getClientID");
		
		return this.clientID;
	}
	
	public String getCustomIP() {
		
		write("VCMF: ","getCustomIP");
		
		return customIP;
	}
	
	public String getHostAddress() { 
		
		write("VCMF: ","getHostAddress");
		
		return this.hostAddress;
	}
	
	public String getDeviceType() {
		
		write("VCMF: ","getDeviceType");
		
		return this.deviceType;
	}
	
	/**
	 * Both the info line under the given tag and the verbose line under LogToSD, with the tag
	 * prefixed, are written only when GatewayImpl.useDDMS is true.
	 */
	private void write(String tag, String message) {
		
		// only write to DDMS log window if we are told to 
		if(GatewayImpl.useDDMS) {
			Log.i(tag, message);
		}
		
		if(GatewayImpl.useDDMS) {
			Log.v("LogToSD", tag+" "+message);
		}
	}	
	
}
