package com.solralio.api;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * The members here send device commands, each built as a byte stream and
 * sent with a check byte, and then read back or report a response code.
 */
public class XPI extends Activity {

	/**
	 * Static, so these timeouts are shared by every XPI instance; a change through one instance
	 * affects display and PIN handling in all of them.
	 */
	static int _displayTimeout = 15;
	static int _pinTimeout = 15;
	
    public String currentCommand = "";
    public int responseCode = 0;
    // The following two booleans are used to indicate some facts about the response to particular commands
    public boolean hostPowerMode = false;		// G09
    public boolean keypadStateON = false;		// G13
 
    boolean waitingForResponse = false;
    private int myLockCode;

    public int G00() {
        currentCommand = "G00";
        waitingForResponse = true;
        sendDataLRC("G00", 5);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    public int disableKeypad() {
    	return G01();
    }

    public int G01() {
        currentCommand = "G01";
        waitingForResponse = false;
        sendDataLRC("G01", 5);
        myLockCode = 3000;
        // No response is awaited, so this always returns 0 whether or not the terminal acted on
        // the command.
        responseCode = 0;
        return responseCode;
    }

    public int enableKeypad() {
    	return G02();
    }

    public int G02() {
        currentCommand = "G02";
        waitingForResponse = false;
        sendDataLRC("G02", 5);
        myLockCode = 3000;
        responseCode = 0;
        return responseCode;
    }

    public int queryKeypadVersion() {
    	return G03();
    }

    public int G03() {
        currentCommand = "G03";
        waitingForResponse = true;
        sendDataLRC("G03", 5);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    public int disableHostPower() {
    	return G04();
    }

    public int G04() {
        currentCommand = "G04";
        waitingForResponse = false;
        sendDataLRC("G04", 5);
        myLockCode = 3000;
        responseCode = 0;
        return responseCode;
    }

    public int enableHostPower() {
    	return G05();
    }

    public int G05() {
        currentCommand = "G05";
        waitingForResponse = false;
        sendDataLRC("G05", 5);
        myLockCode = 3000;
        responseCode = 0;
        return responseCode;
    }

    public int disableKeyBeep() {
    	return G06();
    }

    public int G06() {
        currentCommand = "G06";
        waitingForResponse = false;
        sendDataLRC("G06", 5);
        myLockCode = 3000;
        responseCode = 0;
        return responseCode;
    }

    public int enableKeyBeep() {
    	return G07();
    }

    public int G07() {
        currentCommand = "G07";
        waitingForResponse = false;
        sendDataLRC("G07", 5);
        myLockCode = 3000;
        responseCode = 0;
        return responseCode;
    }

    public int queryBatteryLevel() {
    	return G08();
    }

    public int G08() {
        currentCommand = "G08";
        waitingForResponse = true;
        sendDataLRC("G08", 5);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    /**
     * Queries the power mode.
     */
    public int queryPowerMode() {
    	return G09();
    }
    
    /**
     * Queries the power mode; hostPowerMode is reset before the command is sent.
     */
    public int G09() {
    	// Cleared first so a value left over from an earlier query is not mistaken for this
    	// response.
    	hostPowerMode = false;
        currentCommand = "G09";
        waitingForResponse = true;
        sendDataLRC("G09", 5);
        myLockCode = 3000;
        return returnResponseCode(false);
    }
	
    public int powerDown() {
    	return G10();
    }

  //	Sends the power down command
    public int G10() {
        currentCommand = "G10";
        waitingForResponse = false;
        sendDataLRC("G10", 5);
        myLockCode = 3000;
        return returnResponseCode(false);
    }
    
    /**
     * Queries the keypad state.
     * 
     * @return the value of keypadStateON after the response
     */
    public boolean queryKeypadState() {
    	return G13();
    }
    
    /**
     * Queries the keypad state.
     * 
     * @return the value of keypadStateON after the response, false if it was not set
     */
    public boolean G13() {
    	// Cleared first so that a missing or failed response reports false; the response code
    	// itself is discarded.
    	keypadStateON = false;
        currentCommand = "G13";
        waitingForResponse = true;
        sendDataLRC("G13", 5);
        myLockCode = 3000;
        // The returned code is ignored; callers only get keypadStateON.
        returnResponseCode(false);
        return keypadStateON;
    }

    public int removeCard(String sMsg1, String sMsg2) {
    	return I02(sMsg1, sMsg2);
    }
    
    /**
     * Asks the terminal to verify that the inserted card has been removed.
     *
     * @return the response code
     */
    public int removeCard() {
    	return I02();
    }
    
    /**
     * Asks the terminal to verify that the inserted card has been removed, using the default messages.
     *
     * @return the response code
     */    
    public int I02() {
    	return I02(null, null);
    }

    /**
     * Asks the terminal to verify that the inserted card has been removed.
     * 
     * @param sMsg1 the message to display on the first line.
     * @param sMsg2 the message to display on the second line. The messages are only sent if both sMsg1 and sMsg2 are not null.
     * @return the response code. 
     */
    public int I02(String sMsg1, String sMsg2) {
    	
        currentCommand = "I02";
        waitingForResponse = true;
        boolean rc = true;
    	ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        try {
            pu8Data.write(currentCommand.getBytes());
            // The two message lines are only added when both are non-null; if one is null the bare
            // "I02" command is sent.
            if( sMsg1 != null && sMsg2 != null ) {
                pu8Data.write('\u001C');
				pu8Data.write(sMsg1.getBytes());
                pu8Data.write('\u001C');
            	pu8Data.write(sMsg2.getBytes());
            }    		
            // Text commands like this one pass 2 to sendDataLRC, while the G commands pass 5.
            sendDataLRC(pu8Data,2);
            // rc is cleared only after the send; on an IOException it stays true and is passed to
            // returnResponseCode with responseCode -5.
            rc = false;
		} catch (IOException e) {
			responseCode = -5;
		}
        myLockCode = 31000;
        return returnResponseCode(rc);
    }

	/**
	 * Sets the currency symbol.
	 */
	public int setCurrencySymbol(String symbol) {
		return PS01(symbol);
	}
    
    /**
     * Set the local currency symbol
     * 
     * @param symbol
     *            the currency symbol, e.g. "$", "USD", "EUR"
     * @return the response code, 0 if the command was sent
     */
    public int PS01(String symbol) {
    	
        currentCommand = "PS01";
	    	ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
	    	try {
	            pu8Data.write(currentCommand.getBytes());
			pu8Data.write(symbol.getBytes());
	            sendDataLRC(pu8Data, 2);
	            // This command does not wait for a response; 0 only means the bytes were written.
	            responseCode = 0;
		} catch (IOException e) {
			responseCode = -5;
		}

        return (responseCode);
    }

    
    /** 
     * Sets inactivity timer for all the I/O devices.
     * @param period
     * @return the response code
     */
    public int setIOTimer(int period) { return PS02( period );  }
    
    /** 
     * Sets inactivity timer for all the I/O devices.
     * @param period
     * @return the response code
     */
    public int PS02(int period) {
    	
        currentCommand = "PS02";
        boolean rc = true;
    	ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        try {
            pu8Data.write(currentCommand.getBytes());
    		// The period is padded to four digits, so 30 is sent as "0030".
    		pu8Data.write(String.format("%04d", period).getBytes());
    		sendDataLRC(pu8Data,2);
            rc = false;
		} catch (IOException e) {
			responseCode = -5;
		}
        myLockCode = 31000;
        return returnResponseCode(rc);
    }

    
    public int enableMSR() {
    	return Q40();
    }

  //  Enables MSR reading
	public int Q40() {
        currentCommand = "Q40";
        waitingForResponse = false;
        sendDataLRC("Q40", 2);
        myLockCode = 3000;
        return returnResponseCode(false);
	}
	    
    public int disableMSR() {
		return Q41();
    }
    
	public int Q41() {
        currentCommand = "Q41";
        waitingForResponse = false;
        sendDataLRC("Q41", 2);
        myLockCode = 3000;
        return returnResponseCode(false);
	}
    
    public int enableMSRDualTrack() {
		return Q42();
    }
		        
  //	Enables dual track MSR reading
	public int Q42() {
        currentCommand = "Q42";
        waitingForResponse = false;
        sendDataLRC("Q42", 2);
        myLockCode = 3000;
        return returnResponseCode(false);
	}
        
    /**
     * Cancels the current command.
     * 
     * @return 0 if the cancel command was sent, otherwise an error code
     * 
     */

    public int cancelCommand() {
		return S00();
    }
    
  //	The command is used to cancel a command. 
    public int S00() {

        currentCommand = "S00";
        waitingForResponse = false;
        int rc = 0;
    	ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        // responseCode is reset, but the return value only reports whether the write succeeded, 0
        // or -5.
        responseCode = 0;
        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data,2);
		} catch (IOException e) {
			rc = -5;
		}
        return rc;
    }
    
            
    /**
     * Puts the terminal into the idle state.
     * 
     * @return 0 if the command was sent, otherwise an error code
     */
    public int initializeIdle() {
		return S01();
    }

  public int S01() {

      currentCommand = "S01";
      waitingForResponse = false;
      int rc = 0;
  	ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
      // As with S00, no response is awaited and the return value is only 0 or -5.
      responseCode = 0;
      try {
          pu8Data.write(currentCommand.getBytes());
          sendDataLRC(pu8Data,2);
		} catch (IOException e) {
			rc = -5;
		}
      return rc;
  }
  
  public void setPINTimeout(int newTimeout) {
	  // Only stores the value; nothing is sent to the terminal until a command uses it.
	  _pinTimeout = newTimeout;
  }
  
  public void setDisplayTimeout(int newTimeout) {
	  // Changes the lock code that S11, S12 and S13 use for later commands; 0 or less makes them
	  // fall back to 31000.
	  _displayTimeout = newTimeout;
  }

  
	public int storeTimers(int displayTimer, int pinTimer, int balanceTimer) {
		return S07(displayTimer, pinTimer, balanceTimer);
	}
    
	//The timeout values are updated by passing them as parameters with this command.
	public int S07(int displayTimer, int pinTimer, int balanceTimer) {

       currentCommand = "S07";
       waitingForResponse = false;
       responseCode = 0;
       int rc = 0;
       // Any negative timer rejects the whole command with -5 before anything is built or sent.
       if( (displayTimer < 0) || (pinTimer < 0) || (balanceTimer < 0) ) {
           rc = -5;
       }
       else {
           // Values are capped at 99 so each fits the two-digit "%02d" field.
           if(displayTimer > 99) displayTimer = 99;
           if(pinTimer > 99) pinTimer = 99;
           if(balanceTimer > 99) balanceTimer = 99;
           try {
        	   ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
               pu8Data.write(currentCommand.getBytes());

               // A zero timer leaves its field empty but keeps the separators, so (5, 0, 120) is
               // sent as "S0705[FS][FS]99". Only the display timer also updates _displayTimeout.
               if( displayTimer > 0 ) {
            	   _displayTimeout = displayTimer;
            	   pu8Data.write(String.format("%02d", displayTimer).getBytes());
               }
               pu8Data.write('\u001C');
               if( pinTimer > 0 ) {
            	   pu8Data.write(String.format("%02d", pinTimer).getBytes());
               }
               pu8Data.write('\u001C');
               if( balanceTimer > 0 ) {
            	   pu8Data.write(String.format("%02d", balanceTimer).getBytes());
               }
               sendDataLRC(pu8Data,2);
			} catch (IOException e) {
				rc = -5;
			}
       }
       return rc;
	}
	
	public int displayMessageAndWait(String sLine1, String sLine2) {
		return S11(sLine1, sLine2, null, null);
	}

	public int displayMessageAndWait(String sLine1, String sLine2, String sLine3, String sLine4) {
		return S11(sLine1, sLine2, sLine3, sLine4);
	}
	
		
	// This function displays up to four lines of data on the unit and waits for the response.
  public int S11(String sLine1, String sLine2, String sLine3, String sLine4) {

      currentCommand = "S11";
      waitingForResponse = true;
		
      String sLoc[] = new String[4];
      sLoc[0] = sLine1 == null ? "" : sLine1;
      sLoc[1] = sLine2 == null ? "" : sLine2;
      sLoc[2] = sLine3 == null ? "" : sLine3;
      sLoc[3] = sLine4 == null ? "" : sLine4;

      boolean rc = true;		
      // Each line may hold at most 16 characters; if any is longer nothing is sent and rc stays
      // true. Lengths count chars, while getBytes() may give more bytes for non-ASCII text.
      if( sLoc[0].length() <= 16 && sLoc[1].length() <= 16 && sLoc[2].length() <= 16 && sLoc[3].length() <= 16 ) {
          try {       
              ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
              pu8Data.write(currentCommand.getBytes());
              for( int i = 0; i < 4; i++ ) {
            	  // A field separator (28) goes before every line but the first, so empty lines
            	  // still keep their place: lines "A", "", "C", "" become "S11A[FS][FS]C[FS]".
            	  if( i > 0 ) pu8Data.write(28);	// [FS]
            	  if( sLoc[i].length() > 0 ) pu8Data.write(sLoc[i].getBytes());
              }
              sendDataLRC(pu8Data, 2);
              rc = false;
          } catch (IOException e1) {
              responseCode = 2;
          }
      }
      else {
          responseCode = 2;
      }
      myLockCode = 31000;
      // With the default display timeout of 15 this gives 15 * 1000 + 1000 = 16000; a timeout of 0
      // or below keeps the 31000 set just above.
      if( _displayTimeout > 0 ) myLockCode = _displayTimeout * 1000 + 1000;
      responseCode = -3;
      
      return returnResponseCode( rc );
  }
  
  public int generalPrompt(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen, int iLangCode, boolean bAllowSkip, boolean bSecureEntry) {
  	return S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLangCode, bAllowSkip, bSecureEntry);
  }
  
  // This command can be used to request a general input from the customer.
  public int S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen, int iLangCode, boolean bAllowSkip, boolean bSecureEntry) {
	  return _S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLangCode, bAllowSkip, bSecureEntry, false, false, false);
  }
 
  public int generalPrompt(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen, int iLangCode, 
		  				boolean bAllowSkip, boolean bSecureEntry, boolean bDisplayCanceled, boolean bRestoreScreen) {
  	return S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLangCode, bAllowSkip, bSecureEntry, bDisplayCanceled, bRestoreScreen);
  }
  
  public int S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen, int iLangCode, boolean bAllowSkip, boolean bSecureEntry, 
		  			boolean bDisplayCanceled, boolean bRestoreScreen) {
	  return _S12(sMsgID1, sMsgID2, iMinLen, iMaxLen, iLangCode, bAllowSkip, bSecureEntry, bDisplayCanceled, bRestoreScreen, true);
  }

  
  /**
   * Sends the general prompt command. The message IDs must not be greater than 90.
   * The display canceled and restore screen flags are only sent if bDispAndRestore is set.
   */
  private int _S12(String sMsgID1, String sMsgID2, int iMinLen, int iMaxLen, int iLangCode, boolean bAllowSkip, boolean bSecureEntry,
		  				   boolean bDisplayCanceled, boolean bRestoreScreen, boolean bDispAndRestore) {

      currentCommand = "S12";
      waitingForResponse = true;

      final int MAXVAL = 90;
      responseCode = -3;
      int returnResponseCode;
      
      int c1 = Integer.parseInt(sMsgID1), c2 = Integer.parseInt(sMsgID2);      
      
      // Message IDs above 90 return -5 at once, before anything is sent and before the lock code
      // is set.
      if( c1 > MAXVAL || c2 > MAXVAL) {
          responseCode = -5;
          return responseCode;
      }		
		
      String sMinLen = String.valueOf(iMinLen), sMaxLen = String.valueOf(iMaxLen);
      boolean rc = true;          
      if ( sMsgID1 == null || sMsgID2 == null ) {
      	responseCode = -5;
      }
      else {
          try {
              ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
              pu8Data.write(currentCommand.getBytes());
              // The language code goes out as one ASCII digit, 0x30 + code, so 2 becomes '2'. Only
              // 0 to 9 map to a digit character.
              pu8Data.write((byte) (iLangCode + 0x30) );
              // Each ID is padded to three digits, so "7" is sent as "007".
              pu8Data.write(String.format("%03d", c1).getBytes());
              pu8Data.write(String.format("%03d", c2).getBytes());
              pu8Data.write('\u001C');
              pu8Data.write(sMinLen.getBytes());
              pu8Data.write('\u001C');
              pu8Data.write(sMaxLen.getBytes());
              pu8Data.write('\u001C');
              // The two separators in a row leave an empty field between the maximum length and
              // the secure entry flag.
              pu8Data.write('\u001C');
              // Flags are sent as the characters '1' or '0'.
              pu8Data.write(bSecureEntry ? (byte) 0x31 : (byte) 0x30);
              pu8Data.write('\u001C');
              pu8Data.write(bAllowSkip ? (byte) 0x31 : (byte) 0x30);
              // Only the nine-argument S12 sets bDispAndRestore, so the seven-argument form sends
              // neither of these two fields.
              if( bDispAndRestore ) {
	              pu8Data.write('\u001C');
	              pu8Data.write(bDisplayCanceled ? (byte) 0x31 : (byte) 0x30);
	              pu8Data.write('\u001C');
	              pu8Data.write(bRestoreScreen ? (byte) 0x31 : (byte) 0x30);              
              }
              sendDataLRC(pu8Data,2);
              rc = false;
          } catch (IOException e) {
				responseCode = -5;
          }        
      }
      myLockCode = 31000;
      // With the default display timeout of 15 this gives 16000; a timeout of 0 or below keeps
      // 31000.
      if( _displayTimeout > 0 ) myLockCode = _displayTimeout * 1000 + 1000;
      returnResponseCode = returnResponseCode( rc );
		
      return returnResponseCode;
  }
  

	public int menuChoiceSelection(String sMsg1, String sMsg2, String sChoice1, String sChoice2, 
			String sChoice3, String sChoice4, int iLangCode) {
		return S13( sMsg1, sMsg2, sChoice1, sChoice2, sChoice3, sChoice4, iLangCode );
	}
	
  // This command can be used to display up to 4 choices on the terminal display and to get a selection by
  // the cardholder.
  public int S13(	String sMsg1, 
  				String sMsg2, 
  				String sChoice1, 
  				String sChoice2, 
  				String sChoice3, 
  				String sChoice4, 
  				int iLangCode ) {
      return _S13( sMsg1, sMsg2, sChoice1, sChoice2, sChoice3, sChoice4, iLangCode, true );
  }
 		
	public int menuChoiceSelection(String sMsg1, String sMsg2, String sChoice1, String sChoice2, 
			String sChoice3, String sChoice4) {
		return S13( sMsg1, sMsg2, sChoice1, sChoice2, sChoice3, sChoice4 );
	}
	
  // This command can be used to display up to 4 choices on the terminal display and to get a selection by
  // the cardholder. No language code is sent.
	public int S13(	String sMsg1, 
					String sMsg2, 
					String sChoice1, 
					String sChoice2, 
					String sChoice3, 
					String sChoice4 ) {
	    return _S13( sMsg1, sMsg2, sChoice1, sChoice2, sChoice3, sChoice4, 0, false );
	}
	
	
	private int _S13( String sMsg1, 
					  String sMsg2, 
					  String sChoice1, 
					  String sChoice2, 
					  String sChoice3, 
					  String sChoice4, 
					  int iLangCode,
					  boolean bLangCode) {	

		currentCommand = "S13";
        waitingForResponse = true;
        responseCode = -3;
        boolean rc = false;
        
        // Any null text returns -5 without sending. Empty strings are allowed here.
        if( sMsg1 == null || sMsg2 == null || sChoice1 == null || sChoice2 == null || sChoice3 == null || sChoice4 == null) {
            return -5;        	
        }
        
        // At least one choice must be non-empty, otherwise -5 is returned and nothing is sent.
        if(sChoice1.length() == 0 && sChoice2.length() == 0 && sChoice3.length() == 0 && sChoice4.length() == 0) return -5;
        
        int maxMsgLen = sMsg1.length() > sMsg2.length() ? sMsg1.length() : sMsg2.length();
        int maxlen = sChoice1.length();
        if( sChoice2.length() > maxlen ) maxlen = sChoice2.length();
        if( sChoice3.length() > maxlen ) maxlen = sChoice3.length();
        if( sChoice4.length() > maxlen ) maxlen = sChoice4.length();
		// The longest message plus the longest choice must fit in 18 characters: a 12-character
		// message with a 7-character choice gives 19 and is rejected.
		if( maxMsgLen + maxlen > 18 ) return -5;		

	       try {
	       ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

	       pu8Data.write(currentCommand.getBytes());
	       writeStringToByteArray(pu8Data, sMsg1, 16);
	       pu8Data.write('\u001C');
	       writeStringToByteArray(pu8Data, sMsg2, 16);
		   pu8Data.write('\u001C');
		   writeStringToByteArray(pu8Data, sChoice1, 0x10);
		   pu8Data.write('\u001C');
		   writeStringToByteArray(pu8Data, sChoice2, 0x10);
		   pu8Data.write('\u001C');
		   writeStringToByteArray(pu8Data, sChoice3, 0x10);
		   pu8Data.write('\u001C');
		   writeStringToByteArray(pu8Data, sChoice4, 0x10);

		   // Only the seven-argument S13 passes true here, so the six-argument form leaves the
		   // language field out entirely.
		   if( bLangCode ) {
			   pu8Data.write('\u001C');
			   pu8Data.write((byte) (iLangCode + 0x30) );
		   }
		   
		   sendDataLRC(pu8Data,2);
		   rc = false;
	       } catch (IOException e) {
					responseCode = -5;
	       }
		    myLockCode = 31000;
		    // With the default display timeout of 15 the lock code becomes 16000.
		    if( _displayTimeout > 0 ) myLockCode = _displayTimeout * 1000 + 1000;
		    return returnResponseCode( rc );
	}  
	
	
	// This command is used to display one to four message lines on the terminal screen.
	public int displayMessages(String sLine1, String sLine2, String sLine3, String sLine4) {
		return S14(sLine1, sLine2, sLine3, sLine4, 0 );
	}
	
	// This command is used to display one to four message lines on the terminal screen.
	public int displayMessages(String sLine1, String sLine2, String sLine3, String sLine4, int iTimeout) {
		return S14(sLine1, sLine2, sLine3, sLine4, iTimeout );
	}

	// This command is used to display one to four message lines on the terminal screen.
	// Lines longer than 16 characters are truncated; the timeout is only sent if it is greater than 0.
  public int S14(String sLine1, String sLine2, String sLine3, String sLine4, int iTimeout) {

      currentCommand = "S14";
      waitingForResponse = false;
      responseCode = 0;

      byte[] pu8Data;        		
      
      // convert null strings to empty strings
	  if(sLine1 == null) sLine1 = "";
	  if(sLine2 == null) sLine2 = "";
	  if(sLine3 == null) sLine3 = "";
	  if(sLine4 == null) sLine4 = "";
	  
	  // trim strings to max length
	  sLine1 = sLine1.length() > 16 ? sLine1.substring(0, 16) : sLine1;
	  sLine2 = sLine2.length() > 16 ? sLine2.substring(0, 16) : sLine2;
	  sLine3 = sLine3.length() > 16 ? sLine3.substring(0, 16) : sLine3;
	  sLine4 = sLine4.length() > 16 ? sLine4.substring(0, 16) : sLine4;

      int rc;
      
	  // cmd, 4 msgs, fs, timeout
	  try {
	  ByteArrayOutputStream pu8DataAll = new ByteArrayOutputStream();
	  pu8DataAll.write(currentCommand.getBytes());
      
	  if( sLine1.length() > 0 ) 
		  pu8DataAll.write(sLine1.getBytes());	
      pu8DataAll.write(0x1C); // [FS]
      if( sLine2.length() > 0 ) 
    	  pu8DataAll.write(sLine2.getBytes());	
      pu8DataAll.write(0x1C); // [FS]
      if( sLine3.length() > 0 ) 
    	  pu8DataAll.write(sLine3.getBytes());	
      pu8DataAll.write(0x1C); // [FS]
      if( sLine4.length() > 0 ) 
    	  pu8DataAll.write(sLine4.getBytes());	
	  
      // The timeout is sent as five digits after a fourth separator, so 30 becomes "00030". With 0
      // or less, the data ends after line 4.
      if(iTimeout > 0) {
		  pu8Data = String.format("%05d", iTimeout).getBytes();
		  pu8DataAll.write('\u001C'); // [FS]
		  pu8DataAll.write(pu8Data);
      }

      // No response is awaited for this command; the result only tells whether the bytes could be
      // written.
      sendDataLRC(pu8DataAll,2);
      
      rc = 0;
	  } catch (IOException e) {
			rc = -5;
	  }
      // no myLockCode value is needed
      return rc;

  }

	
	
  // This command collects the card information.
  public int obtainCardData(int iLangCode) {
		return S16(iLangCode, -1);
  }

  public int obtainCardData(int iLangCode, boolean bDisplay) {
		return S16(iLangCode, (bDisplay ? 1 : 0) );
  }
  
  public int S16(int iLangCode) {
		return S16(iLangCode, -1);
  }
        
  // This command collects the card information.
  // If iDispTypeInt < 0 then no dispType is sent
  public int S16(int iLangCode, int iDispTypeInt) {
		
      currentCommand = "S16";
      waitingForResponse = true;
	  ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
	  int rc = -5;
	  try {

	  pu8Data.write(currentCommand.getBytes());
	  // The language code is sent as the ASCII digit 0x30 + code.
	  pu8Data.write((byte) (iLangCode + 0x30) );
      // With a negative iDispTypeInt the field and its separator are left out.
      // obtainCardData(lang, true) sends '1' and false sends '0'.
      if (iDispTypeInt >= 0) {
			pu8Data.write('\u001C');
			pu8Data.write((byte) (iDispTypeInt + 0x30) );
      }
      sendDataLRC(pu8Data,2);
	  } catch (IOException e1) {
			// On a write failure -5 is returned before the lock code is set or a response is read.
			return rc;
	  }
      // Card data collection gets a much longer lock code than the 3000 or 31000 used elsewhere.
      myLockCode = 121000;

      rc = returnResponseCode( false );
      return rc;
  }
}
