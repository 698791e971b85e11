package com.solralio.api;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Each command is built as ASCII bytes: the command name, then its fields, with byte 28 (ASCII FS)
 * between fields. The descriptive methods only delegate to the short-named ones. Commands that
 * await a reply set myLockCode and return through returnResponseCode. The display commands return
 * directly.
 */
public class XPI extends Activity {

    public String currentCommand = "";
    public int responseCode = 0;

    public VFIDataEntry vfiDataEntry = new VFIDataEntry();
    public VFIEncryptionData vfiEncryptionData = new VFIEncryptionData();
    public VFICardData vfiCardData = new VFICardData();

    public double currentSurcharge = 0d;

    /**
     * Static, so every instance shares these timeouts.
     */
    static int _displayTimeout = 15;
    static int _pinTimeout = 15;

    boolean waitingForResponse = false;

    private int myLockCode;

    public int obtainTrack2Data(int iTimeout, double fAmount) {
        return S20(iTimeout, fAmount);
    }

    public int S20(int iTimeout, double fAmount) {

        boolean errExit = false;
        currentCommand = "S20";
        waitingForResponse = true;
        // Zero or negative becomes 255, so the range check below rejects only values above 255.
        // The lock value is then seconds times 1000, e.g. 255 gives 255000.
        if (iTimeout <= 0) {
            iTimeout = 255;
        }
        if ((iTimeout >= 0) && (iTimeout <= 255)) {
            try {

                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());

                // Always three digits: 5 is sent as "005".
                byte[] b = String.format("%03d", iTimeout).getBytes();
                pu8Data.write(b);

                // The amount is appended only when positive, as digits without the point: 12.5
                // formats as "12.50" and is sent as "1250".
                if (fAmount > 0) {
                    String s;
                    pu8Data.write(28);
                    s = String.format("%.2f", fAmount);
                    s = s.replace(".", "");
                    pu8Data.write(s.getBytes());
                }

                vfiCardData.Clear();
                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }
        } else {
            errExit = true;
            responseCode = -5;
        }
        myLockCode = 31000;
        if (iTimeout > 0) {
            myLockCode = iTimeout * 1000;
        }
        int val = returnResponseCode(errExit);
        // Whenever no track2 was stored, S00 is sent and the result is forced to -3. This replaces
        // any code returnResponseCode gave, including -5 from a failed send or bad timeout.
        if (vfiCardData.track2 == null) {
            S00();
            val = -3;
        }
        return val;
    }

    public int dataEntryRequest(double dAmount, int iLangCode, boolean bTip, boolean bCashBack, double dSurcharge) {
        return S21(dAmount, iLangCode, bTip, bCashBack, dSurcharge);
    }

    public int S21(double dAmount, int iLangCode, boolean bTip, boolean bCashBack, double dSurcharge) {
        boolean errExit = false;

        currentCommand = "S21";
        waitingForResponse = true;
        currentSurcharge = dSurcharge;

        if ((dAmount >= 0) && (dSurcharge >= 0)) {
            try {
                String sAmount = convertToCurrency(dAmount);
                String sSurcharge = convertToCurrency(dSurcharge);

                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());
                // Adds the code to ASCII '0', so 0 to 9 become '0' to '9'; 10 would become ':'.
                pu8Data.write((byte) (iLangCode + 0x30));
                pu8Data.write(sAmount.getBytes());
                pu8Data.write(28);
                pu8Data.write((byte) (bTip ? 0x31 : 0x30));
                pu8Data.write((byte) (bCashBack ? 0x31 : 0x30));
                // The flag is '1' only for a surcharge above zero. The surcharge amount is still
                // sent below even when it is zero.
                pu8Data.write((byte) (dSurcharge > 0 ? 0x31 : 0x30));
                pu8Data.write(28);
                pu8Data.write(sSurcharge.getBytes());

                vfiDataEntry.Clear();
                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }

        } else {
            errExit = true;
            responseCode = -5;
        }

        myLockCode = 31000;

        // The lock value is the display timeout in seconds times 1000, plus one extra second: 15
        // gives 16000.
        if (_displayTimeout > 0) {
            myLockCode = _displayTimeout * 1000 + 1000;
        }
        responseCode = -3;
        responseCode = returnResponseCode(errExit);
        // S00 is sent whenever no tip amount was stored, including after an error exit.
        if (vfiDataEntry.tipAmount == null) {
            S00();
        }

        return responseCode;
    }

    public int combinedPromptCommand(double dAmount, int iLangCode, int iSurchargeOptions, double dSurchargeAmount, int sTransNam, String sPromptIndexArray, String sAcctNumber, String sTipOptions, String sCashbackOptions) {
        return S23(dAmount, iLangCode, iSurchargeOptions, dSurchargeAmount, sTransNam, sPromptIndexArray, sAcctNumber, sTipOptions, sCashbackOptions);
    }

    public int S23(double dAmount, int iLangCode, int iSurchargeOptions, double dSurchargeAmount, int sTransNam, String sPromptIndexArray, String sAcctNumber, String sTipOptions, String sCashbackOptions) {
        boolean errExit = false;

        currentCommand = "S23";
        waitingForResponse = true;

        if ((dAmount >= 0) && (dSurchargeAmount >= 0)) {
            try {

                //<Transaction_Amount>
                //<Transaction_Name>
                // <Prompt_Indices>  < Card_Number >  <Tip_options>  <Surchage_amount>
                // <Surcharge_Options>
                // <Cashback_Options>

                String sAmount = convertToCurrency(dAmount);
                String sSurcharge = convertToCurrency(dSurchargeAmount);
                // Unlike S21 and S70, this command sends the amounts with any '.' from
                // convertToCurrency removed.
                sAmount = sAmount.replace(".", "");
                sSurcharge = sSurcharge.replace(".", "");

                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());
                // The field order on the wire is language digit, FS, transaction name digit, then
                // prompt indices, amount, card number, tip options, surcharge amount, surcharge
                // options digit and cashback options, each after an FS. The comment above lists a
                // different order. The string fields are not null-checked; a null one throws
                // NullPointerException, which is not caught here.
                pu8Data.write(new byte[]{(byte) (iLangCode + 0x30), 28, (byte) (sTransNam + 0x30)});

                //put PROMPT_INDICES
                pu8Data.write(28);
                pu8Data.write(sPromptIndexArray.getBytes());

                //put  TRANS AMOUNT
                pu8Data.write(28);
                pu8Data.write(sAmount.getBytes());

                //put <Card_Number>
                pu8Data.write(28);
                pu8Data.write(sAcctNumber.getBytes());

                //put <Tip_options>
                pu8Data.write(28);
                pu8Data.write(sTipOptions.getBytes());

                //put <Surchage_amount>
                pu8Data.write(28);
                pu8Data.write(sSurcharge.getBytes());

                //put <Surcharge_Options>
                pu8Data.write(28);
                pu8Data.write((byte) (iSurchargeOptions + 0x30));

                //put  <Cashback_Options>
                pu8Data.write(28);
                pu8Data.write(sCashbackOptions.getBytes());

                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }

        } else {
            errExit = true;
            responseCode = -5;
        }

        myLockCode = 31000;
        return returnResponseCode(errExit);
    }

    public int createMac(byte[] pu8MACData) {
        return S66(pu8MACData);
    }

    public int S66(byte[] pu8MACData) {
        boolean errExit = false;
        currentCommand = "S66";
        waitingForResponse = true;
        responseCode = -3;

        // A null array gives -1, not the -5 used for other input errors.
        if (pu8MACData != null) {
            try {
                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());

                //the data to MAC
                pu8Data.write(pu8MACData);
                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }
        } else {
            errExit = true;
            responseCode = -1;
        }
        myLockCode = 3000;
        return returnResponseCode(errExit);
    }

    public int testPINPad() {
        return S68();
    }

    public int S68() {
        currentCommand = "S68";
        waitingForResponse = true;
        ByteArrayOutputStream pu8Data;

        try {
            pu8Data = new ByteArrayOutputStream();
            pu8Data.write(currentCommand.getBytes());
            pu8Data.write(0x30);
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            // Returns -5 directly, without setting responseCode or calling returnResponseCode.
            return -5;
        }

        myLockCode = 3000;
        return returnResponseCode(false);
    }

    public int doInteracRequest(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData) {
        return S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData);
    }

    public int S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData) {
        return _S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData, false, false);
    }

    public int doInteracRequest(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData, boolean bConfirmAmount) {
        return S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData, bConfirmAmount);
    }

    public int S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData, boolean bConfirmAmount) {
        return _S70(iTransID, iLangCode, dAmount, sAccountNumber, pu8MACData, bConfirmAmount, true);
    }

    private int _S70(int iTransID, int iLangCode, double dAmount, String sAccountNumber, byte[] pu8MACData, boolean bConfirmAmount, boolean bUseConfirmAmount) {
        boolean errExit = false;
        currentCommand = "S70";
        waitingForResponse = true;

        // Amount must be 0.01 to 999999.99 and the account number 9 to 24 characters. Anything
        // else, or a null MAC data array, returns -5 without sending.
        if ((sAccountNumber != null) && (pu8MACData != null) && (dAmount >= 0.01) && (dAmount <= 999999.99) && (sAccountNumber.length() > 8) && (sAccountNumber.length() < 25)) {
            try {
                // Transaction ID and language code go out as plain decimal strings with no
                // padding, so 10 takes two bytes where 5 takes one.
                String sTransID = String.valueOf(iTransID);
                String sLangCode = String.valueOf(iLangCode);
                String sAmount = convertToCurrency(dAmount);

                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());
                pu8Data.write(sLangCode.getBytes()); //add the language code first
                pu8Data.write(sTransID.getBytes()); //transaction type of Interac
                pu8Data.write(sAmount.getBytes()); //the transaction amount
                pu8Data.write(28);
                pu8Data.write(sAccountNumber.getBytes()); //add the account number
                pu8Data.write(28);
                pu8Data.write(pu8MACData); //the data to MAC

                // Only the six-argument S70 sets this. The five-argument form leaves out the
                // trailing FS and confirm flag entirely.
                if (bUseConfirmAmount) {
                    pu8Data.write(28);
                    pu8Data.write((byte) (bConfirmAmount ? 0x31 : 0x30));
                }

                sendDataLRC(pu8Data, 2);

            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }
        } else {
            errExit = true;
            responseCode = -5;
        }

        myLockCode = 3000;
        return returnResponseCode(errExit);
    }

    public int validateMacResponse(byte[] pu8MACBlock, int iLangCode, byte[] pu8TPKKey, byte[] pu8TAKKey, String sMsg1, String sMsg2, byte[] pu8MACData) {
        return S71(pu8MACBlock, iLangCode, pu8TPKKey, pu8TAKKey, sMsg1, sMsg2, pu8MACData);

    }

    public int S71(byte[] pu8MACBlock, int iLangCode, byte[] pu8TPKKey, byte[] pu8TAKKey, String sMsg1, String sMsg2, byte[] pu8MACData) {
        boolean errExit = false;
        // currentCommand is "00" here, while the bytes sent still begin with "S71".
        currentCommand = "00";
        waitingForResponse = true;
        responseCode = -3;

        // The MAC block must be exactly 8 bytes and each message at most 16 characters. Key
        // lengths are not checked.
        if ((pu8MACBlock == null) || (pu8MACBlock.length != 8) || (pu8TPKKey == null) || (pu8TAKKey == null)
                || (sMsg1 == null) || (sMsg1.length() > 16) || (sMsg2 == null) || (sMsg2.length() > 16)
                || (pu8MACData == null)) {
            errExit = true;
            responseCode = -5;
        } else {
            try {
                String sLangCode = String.valueOf(iLangCode);

                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write("S71".getBytes());//Interac response for validation and MAC request
                pu8Data.write(sLangCode.getBytes());//add the language code first
                pu8Data.write(pu8MACBlock);// add the 8 byte MAC block
                // Three separators in a row leave two empty fields between the MAC block and the
                // TPK key.
                pu8Data.write(28);
                pu8Data.write(28);
                pu8Data.write(28);
                pu8Data.write(pu8TPKKey); //add the TPK key
                pu8Data.write(28);
                pu8Data.write(pu8TAKKey); // the TAK key
                pu8Data.write(28);
                pu8Data.write(sMsg1.getBytes());//first display message to the customer
                pu8Data.write(28);
                pu8Data.write(sMsg2.getBytes());//second display message to the customer
                pu8Data.write(28);
                pu8Data.write(pu8MACData); //the data to MAC

                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }
        }
        myLockCode = 3000;
        return returnResponseCode(errExit);
    }

    public int validateMacResponseFields(byte[] pu8MACBlock, int iLangCode, String sMsg1, String sMsg2, byte[] pu8MACData, byte[] pu8Identity1, byte[] pu8Data1, byte[] pu8IdentityK, byte[] pu8DataK) {
        return S71Fields(pu8MACBlock, iLangCode, sMsg1, sMsg2, pu8MACData, pu8Identity1, pu8Data1, pu8IdentityK, pu8DataK);

    }

    public int S71Fields(byte[] pu8MACBlock, int iLangCode, String sMsg1, String sMsg2, byte[] pu8MACData, byte[] pu8Identity1, byte[] pu8Data1, byte[] pu8IdentityK, byte[] pu8DataK) {
        boolean errExit = false;
        currentCommand = "00";
        waitingForResponse = true;

        if ((pu8MACBlock == null) || (pu8MACBlock.length != 8) || (sMsg1 == null) || (sMsg1.length() > 16) ||
                (sMsg2 == null) || (sMsg2.length() > 16) || (pu8MACData == null) ||
                (pu8Identity1 == null) || (pu8Data1 == null) || (pu8IdentityK == null) || (pu8DataK == null)) {
            errExit = true;
            responseCode = -5;
        } else {
            try {
                String sLangCode = String.valueOf(iLangCode);

                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write("S71".getBytes());//Interac response for validation and MAC request
                pu8Data.write(sLangCode.getBytes());//add the language code first
                pu8Data.write(pu8MACBlock);// add the 8 byte MAC block

                pu8Data.write(28);
                pu8Data.write(sMsg1.getBytes());//first display message to the customer
                pu8Data.write(28);
                pu8Data.write(sMsg2.getBytes());//second display message to the customer
                pu8Data.write(28);
                pu8Data.write(pu8MACData); //the data to MAC
                pu8Data.write(28);

                // Identity and data are written back to back with no separator between them.
                pu8Data.write(pu8Identity1); //identity of the first field
                pu8Data.write(pu8Data1); //data of the first field

                pu8Data.write(28);
                pu8Data.write(pu8IdentityK); //identity of the last field
                pu8Data.write(pu8DataK); //data of the last field

                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }
        }
        myLockCode = 3000;
        return returnResponseCode(errExit);
    }

    public int diagnosticInfo() {
        return S95();
    }

    public int S95() {
        currentCommand = "S95";
        waitingForResponse = true;
        sendDataLRC("S95", 2);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    public int displayMessage(String sMsg, boolean bClearScreen) {
        return Z2(sMsg, bClearScreen);
    }

    public int Z2(String sMsg, boolean bClearScreen) {
        currentCommand = "Z2";
        waitingForResponse = false;

        responseCode = 0;
        // The message must be 1 to 16 characters. No response is awaited; 0 is returned once the
        // bytes are handed to sendDataLRC.
        if ((sMsg == null) || (sMsg.length() > 16) || (sMsg.length() <= 0)) {
            responseCode = -5;
        } else {
            ByteArrayOutputStream pu8Data;

            pu8Data = new ByteArrayOutputStream();
            try {
                pu8Data.write(currentCommand.getBytes());
                if (bClearScreen) {
                    pu8Data.write(0x1A);
                }
                pu8Data.write(sMsg.getBytes());
                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                responseCode = -5;
            }
        }

        return responseCode;
    }

    public int displayMessages(String sMsg, String sMsg2, boolean bClearScreen) {
        return Z3(sMsg, sMsg2, bClearScreen);
    }

    public int Z3(String sMsg, String sMsg2, boolean bClearScreen) {
        currentCommand = "Z3";
        waitingForResponse = false;

        responseCode = 0;
        // Only sMsg is checked for null. A null sMsg2 throws NullPointerException on length(),
        // which the IOException handler does not catch.
        if ((sMsg == null) || (sMsg.length() > 16) || (sMsg2.length() > 16) || (sMsg.length() <= 0)) {
            Log.d("logToTerminal", "Failed data validation");
            responseCode = -5;
        } else {
            try {
                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());
                // '2' when a second line follows and '1' otherwise. The value must match whether
                // the separator and sMsg2 are written below.
                pu8Data.write((byte) (sMsg2.length() > 0 ? 0x32 : 0x31));
                if (bClearScreen) {
                    pu8Data.write(0x1A);
                }
                pu8Data.write(sMsg.getBytes());
                if (sMsg2.length() > 0) {
                    pu8Data.write(28);
                    pu8Data.write(sMsg2.getBytes());
                }
                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                responseCode = -5;
            }
        }

        return responseCode;
    }

    public int setIdlePrompt(String sPrompt) {
        return Z8(sPrompt);
    }

    public int resetIdlePrompt() {
        return Z8();
    }

    public int Z8(String sPrompt) {
        int i = -5;
        currentCommand = "Z8";
        waitingForResponse = false;

        responseCode = 0;

        // A null prompt is allowed here. A prompt over 16 characters returns -5 without sending,
        // while responseCode stays 0. The result comes from i, not responseCode.
        if ((sPrompt == null) || (sPrompt.length() <= 16)) {

            try {
                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());
                // Null or empty sends one space as the prompt, so the command never goes out with
                // no text.
                if ((sPrompt == null) || (sPrompt.length() == 0)) {
                    pu8Data.write(0x20); //space
                } else {
                    pu8Data.write(sPrompt.getBytes());
                }
                sendDataLRC(pu8Data, 2);
                i = 0;
            } catch (IOException e) {
                // the error code is returned
            }
        }
        return i;
    }

    public int Z8() {
        return Z8(null);
    }

    public int requestStringInput(int iEchoFlag, int iTimeout, int iMaxLen) {
        return Z50(iEchoFlag, iTimeout, iMaxLen);
    }

    public int Z50(int iEchoFlag, int iTimeout, int iMaxLen) {
        int i = -5;
        currentCommand = "Z50";
        waitingForResponse = true;

        if (iMaxLen < 1) {
            iMaxLen = 49;
        }
        if (iMaxLen > 49) {
            iMaxLen = 49;
        }
        // After the clamping above, the length limits here cannot fail; only the echo flag (0 to
        // 9) and the timeout (0 to 255) can reject the call, which returns -5 without sending.
        if ((iEchoFlag < 0) || (iEchoFlag > 9) || (iTimeout < 0) || (iTimeout > 255) ||
                (iMaxLen < 1) || (iMaxLen > 49)) {
            return i;
        }
        try {
            String sEchoFlag = String.valueOf(iEchoFlag);
            // Timeout is padded to three digits and length to two: timeout 30 and length 5 give
            // "030" and "05".
            String sTimeout = String.format("%03d", iTimeout);
            String sMaxLen = String.format("%02d", iMaxLen);
            ByteArrayOutputStream pu8Data;

            pu8Data = new ByteArrayOutputStream();
            pu8Data.write(currentCommand.getBytes());
            pu8Data.write(sEchoFlag.getBytes()); //user input echoed depending on the echo flag
            pu8Data.write(sTimeout.getBytes()); //3 digit timeout
            pu8Data.write(sMaxLen.getBytes()); //2 max string len
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return i;
        }

        // A timeout of 0 is accepted and uses 254000. Otherwise it is seconds times 1000 plus one
        // second: 30 gives 31000.
        myLockCode = 254000;
        if (iTimeout > 0) {
            myLockCode = iTimeout * 1000 + 1000;
        }

        i = returnResponseCode(false);
        return i;
    }

    public int acceptEncryptPIN(String sAccountNumber) {
        return Z60(sAccountNumber);
    }

    public int Z60(String sAccountNumber) {
        boolean errExit = false;

        currentCommand = "Z60";
        waitingForResponse = true;

        // The account number must be 8 to 19 characters.
        if ((sAccountNumber != null) && (sAccountNumber.length() >= 8) && (sAccountNumber.length() <= 19)) {
            try {
                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());
                pu8Data.write(46); //add the EPP delimiter
                pu8Data.write(sAccountNumber.getBytes()); //add the account number
                vfiEncryptionData.Clear();
                sendDataLRC(pu8Data, 2);
            } catch (IOException e) {
                errExit = true;
                responseCode = -5;
            }
        } else {
            errExit = true;
            responseCode = -5;
        }

        myLockCode = 301000;
        // The PIN timeout of 15 gives 16000, i.e. seconds times 1000 plus one second.
        if (_pinTimeout > 0) {
            myLockCode = _pinTimeout * 1000 + 1000;
        }

        int val = returnResponseCode(errExit);
        // S00 is sent when no PIN block was stored, including after an error exit.
        if (vfiEncryptionData.pinBlock == null) {
            S00();
        }

        return val;

    }

    public int acceptEncryptPINMessage(String sAccountNumber, int iMinPIN, int iMaxPIN, boolean bReqPIN, String sFirstMsg, String sSecondMsg, String sProcMsg) {
        return Z62(sAccountNumber, iMinPIN, iMaxPIN, bReqPIN, sFirstMsg, sSecondMsg, sProcMsg);

    }

}
