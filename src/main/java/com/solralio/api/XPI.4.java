package com.solralio.api;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/********************************************************************************
 * XPI class.
 * <p>
 * Allows communication and performance of functions on ViperPOS devices.
 ********************************************************************************/
public class XPI extends Activity {
    // Last command sent to the device
    public String currentCommand = "";
    // Status of the last command; set to -5 when a command could not be built or sent
    public int responseCode = 0;
    /**
     * E06 clears this before each PKI ciphered data request.
     */
    public VFICipheredData vfiCipheredData = new VFICipheredData();
    // Set while a response from the device is awaited
    boolean waitingForResponse = false;
    // Lock time for the current command (3000 = 3 secs.)
    private int myLockCode;

    /**
     * E10 sends these names as they stand, so they are part of the command text.
     */
    public enum EncryptionMode {
        NOE,
        VSP,
        PKI
    }

    /**********************************************************************************
     * D14 function.
     * <p>
     * Sends an EMV configuration record to the device. Every string field of the
     * configuration must be set.
     * <p>
     * Parameters:
     * @param iRecNo - record number
     * @param config - EMV configuration to send
     * @return -5 if the command could not be built or sent, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D14(int iRecNo, VFIEMVConfiguration config) {
        // The D commands store "00" here instead of their own code.
        currentCommand = "00";
        // Set before validation, so it is true even when the input is rejected.
        waitingForResponse = true;
        // Stays true on every failure path and is cleared only after sendDataLRC returns. This
        // tells returnResponseCode whether anything was sent.
        boolean dontWait = true;
        // A null configuration or any null string field listed here skips sending. responseCode
        // becomes -5 and dontWait stays true.
        if (config != null && config.tacDefault != null && config.tacDenial != null && config.tacOnline != null
                && config.defaultTDOL != null && config.defaultDDOL != null && config.countryCode != null
                && config.currencyCode != null && config.terminalCapacity != null && config.additionalCapacity != null
                && config.terminalType != null && config.merchantCategoryCode != null
                && config.terminalCategoryCode != null && config.terminalID != null && config.merchantID != null
                && config.acquireID != null && config.capkIndex != null && config.pinBypassFlag != null
                && config.pinTimeout != null && config.pinFormat != null && config.pinScriptNumber != null
                && config.pinMacroNumber != null && config.pinDevriKey != null && config.pinDevriMacro != null
                && config.cardStatusDisplay != null) {
            try {
                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write("D14".getBytes());
                // 402 is a fixed value in the slot where D19 writes its payload size. Any change
                // to a field width below must be matched here.
                writeShortToByteArray(pu8Data, 402);
                // "%02d" gives two digits for 0 to 99 (7 becomes "07"). Larger or negative numbers
                // widen the field and shift every later field.
                pu8Data.write(String.format("%02d", iRecNo).getBytes());
                writeShortToByteArray(pu8Data, -1);
                writeShortToByteArray(pu8Data, -1);
                writeShortToByteArray(pu8Data, config.trmDataPresent);
                writeShortToByteArray(pu8Data, config.targetRSPercent);
                writeLongToByteArray(pu8Data, config.floorLimit);
                writeLongToByteArray(pu8Data, config.rsThreshold);
                writeShortToByteArray(pu8Data, config.maxTargetRSPercent);
                writeShortToByteArray(pu8Data, config.merchantForceOnlineFlag);
                writeShortToByteArray(pu8Data, config.blackListCardSupportFlag);
                writeShortToByteArray(pu8Data, config.fallbackAllowedFlag);
                // The field order and widths below make up the record layout and must agree with
                // the fixed 402 written above.
                writeStringToByteArray(pu8Data, config.tacDefault, 12, (byte) 0);
                writeStringToByteArray(pu8Data, config.tacDenial, 12, (byte) 0);
                writeStringToByteArray(pu8Data, config.tacOnline, 12, (byte) 0);
                writeStringToByteArray(pu8Data, config.defaultTDOL, 66, (byte) 0);
                writeStringToByteArray(pu8Data, config.defaultDDOL, 66, (byte) 0);
                writeShortToByteArray(pu8Data, config.nextRecord);
                writeShortToByteArray(pu8Data, config.autoSelectApplication);
                writeLongToByteArray(pu8Data, 0);
                writeStringToByteArray(pu8Data, config.countryCode, 6, (byte) 0);
                writeStringToByteArray(pu8Data, config.currencyCode, 6, (byte) 0);
                writeStringToByteArray(pu8Data, config.terminalCapacity, 8, (byte) 0);
                writeStringToByteArray(pu8Data, config.additionalCapacity, 12, (byte) 0);
                writeStringToByteArray(pu8Data, config.terminalType, 4, (byte) 0);
                writeStringToByteArray(pu8Data, config.merchantCategoryCode, 6, (byte) 0);
                writeStringToByteArray(pu8Data, config.terminalCategoryCode, 4, (byte) 0);
                writeStringToByteArray(pu8Data, config.terminalID, 9, (byte) 0);
                writeStringToByteArray(pu8Data, config.merchantID, 16, (byte) 0);
                writeStringToByteArray(pu8Data, config.acquireID, 14, (byte) 0);
                writeStringToByteArray(pu8Data, config.capkIndex, 3, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinBypassFlag, 2, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinTimeout, 4, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinFormat, 2, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinScriptNumber, 2, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinMacroNumber, 3, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinDevriKey, 2, (byte) 0);
                writeStringToByteArray(pu8Data, config.pinDevriMacro, 3, (byte) 0);
                writeStringToByteArray(pu8Data, config.cardStatusDisplay, 2, (byte) 0);
                writeShortToByteArray(pu8Data, config.termCurExp);
                writeShortToByteArray(pu8Data, config.issAcqFlag);
                writeShortToByteArray(pu8Data, config.noDisplaySupportFlag);
                writeShortToByteArray(pu8Data, config.modifyCandidateListFlag);
                writeStringToByteArray(pu8Data, config.rfu1String, 26, (byte) 0);
                writeStringToByteArray(pu8Data, config.rfu2String, 26, (byte) 0);
                writeStringToByteArray(pu8Data, config.rfu3String, 26, (byte) 0);
                writeShortToByteArray(pu8Data, config.rfu1);
                writeShortToByteArray(pu8Data, config.rfu2);
                writeShortToByteArray(pu8Data, config.rfu3);
                sendDataLRC(pu8Data, 2);
                dontWait = false;
            } catch (IOException e) {
                responseCode = -5;
            }
        } else {
            responseCode = -5;
        }
        // Set on every path, including rejected input. 3000 is 3 seconds.
        myLockCode = 3000;
        return returnResponseCode(dontWait);
    }

    /**********************************************************************************
     * updateSchemeRecord function.
     * <p>
     * Sends a scheme record to the device.
     **********************************************************************************/
    public int updateSchemeRecord(int iRecNo, int iNumTrans, String sSchemeLabel, String sRegID, String sCSNList,
            int iEMVTableRecord, String sCSNFile) {
        return D15(iRecNo, iNumTrans, sSchemeLabel, sRegID, sCSNList, iEMVTableRecord, sCSNFile);
    }

    /**********************************************************************************
     * D15 function.
     * <p>
     * Sends a scheme record to the device. The label, registration id, CSN list and
     * CSN file must be set and fit in 36, 11, 32 and 31 characters.
     * <p>
     * @return -5 if the command could not be built or sent, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D15(int iRecNo, int iNumTrans, String sSchemeLabel, String sRegID, String sCSNList, int iEMVTableRecord,
            String sCSNFile) {
        currentCommand = "00";
        waitingForResponse = true;
        boolean dontWait = true;
        // These length limits equal the field widths used below (36, 11, 32, 31), so change both
        // together.
        if (sSchemeLabel != null && sSchemeLabel.length() <= 36 && sRegID != null && sRegID.length() <= 11
                && sCSNList != null && sCSNList.length() <= 32 && sCSNFile != null && sCSNFile.length() <= 31) {
            try {
                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write("D15".getBytes());
                // Like 402 in D14, 120 is a fixed value in the slot that D19 fills with the
                // payload size. Keep it in step with the widths below.
                writeShortToByteArray(pu8Data, 120);
                // Same two-digit rule as D14: numbers outside 0 to 99 widen the field and shift
                // the record.
                pu8Data.write(String.format("%02d", iRecNo).getBytes());
                writeLongToByteArray(pu8Data, iNumTrans);
                writeStringToByteArray(pu8Data, sSchemeLabel, 36, (byte) 0);
                writeStringToByteArray(pu8Data, sRegID, 11, (byte) 0);
                writeStringToByteArray(pu8Data, sCSNList, 32, (byte) 0);
                writeLongToByteArray(pu8Data, 0);
                writeStringToByteArray(pu8Data, sCSNFile, 31, (byte) 0);
                sendDataLRC(pu8Data, 2);
                dontWait = false;
            } catch (IOException e) {
                responseCode = -5;
            }
        } else {
            responseCode = -5;
        }
        // 31000 gives this command 31 seconds instead of the 3 seconds used by the other commands.
        myLockCode = 31000;
        return returnResponseCode(dontWait);
    }

    /**********************************************************************************
     * createTable function.
     * <p>
     * Creates a table with the given number of records on the device.
     **********************************************************************************/
    public int createTable(String sTable, int iRecordCount) {
        return D16(sTable, iRecordCount);
    }

    /**********************************************************************************
     * D16 function.
     * <p>
     * Creates a table on the device. The table name has two characters and the
     * record count lies between 1 and 999.
     * <p>
     * @return -5 if the command could not be built or sent, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D16(String sTable, int iRecordCount) {
        currentCommand = "00";
        waitingForResponse = true;
        boolean dontWait = true;
        // The range 1 to 999 keeps "%03d" at exactly three digits (42 becomes "042"). The message
        // is then always "D16", two name characters and three digits.
        if (sTable != null && sTable.length() == 2 && iRecordCount > 0 && iRecordCount < 1000) {
            try {
                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write("D16".getBytes());
                pu8Data.write(sTable.getBytes());
                pu8Data.write(String.format("%03d", iRecordCount).getBytes());
                sendDataLRC(pu8Data, 2);
                dontWait = false;
            } catch (IOException e) {
                responseCode = -5;
            }
        } else {
            responseCode = -5;
        }
        myLockCode = 3000;
        return returnResponseCode(dontWait);
    }

    /**********************************************************************************
     * updateExtendedSchemeRecord function.
     * <p>
     * Sends an extended scheme record to the device.
     **********************************************************************************/
    public int updateExtendedSchemeRecord(int iRecNo, int iEMVRecNo, String sAID, int iMaxAIDLen, String sAppFlow,
            boolean bPartialName, boolean bAccountSelect, boolean bEnableCTLS) {
        return D17(iRecNo, iEMVRecNo, sAID, iMaxAIDLen, sAppFlow, bPartialName, bAccountSelect, bEnableCTLS);
    }

    /**********************************************************************************
     * D17 function.
     * <p>
     * Sends an extended scheme record to the device. The AID fits in 32 characters
     * and the application flow has two characters. Flags are sent as '1' or '0'.
     * <p>
     * @return -5 if the command could not be built or sent, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D17(int iRecNo, int iEMVRecNo, String sAID, int iMaxAIDLen, String sAppFlow, boolean bPartialName,
            boolean bAccountSelect, boolean bEnableCTLS) {
        currentCommand = "00";
        waitingForResponse = true;
        boolean dontWait = true;
        if (sAID != null && sAID.length() <= 32 && sAppFlow != null && sAppFlow.length() == 2) {
            try {
                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write("D17".getBytes());
                // 44 is the length of the body that follows: 3 (record number) + 32 (AID) + 2 + 2
                // + 2 (application flow) + 3 flags = 44. Any width change below must change it
                // too.
                writeShortToByteArray(pu8Data, 44);
                // The record number is three digits here, unlike the two digits in D14 and D15.
                // For example, 5 becomes "005".
                pu8Data.write(String.format("%03d", iRecNo).getBytes());
                writeStringToByteArray(pu8Data, sAID, 32, (byte) 0);
                // Both numbers are two digits for 0 to 99. Other values change the length away
                // from the 44 written above.
                pu8Data.write(String.format("%02d", iEMVRecNo).getBytes());
                pu8Data.write(String.format("%02d", iMaxAIDLen).getBytes());
                pu8Data.write(sAppFlow.getBytes());
                // Each flag is sent as the single character '1' or '0'.
                pu8Data.write(bPartialName ? '1' : '0');
                pu8Data.write(bAccountSelect ? '1' : '0');
                pu8Data.write(bEnableCTLS ? '1' : '0');
                sendDataLRC(pu8Data, 2);
                dontWait = false;
            } catch (IOException e) {
                responseCode = -5;
            }
        } else {
            responseCode = -5;
        }
        myLockCode = 3000;
        return returnResponseCode(dontWait);
    }

    /**********************************************************************************
     * initializeContactless function.
     * <p>
     * Initializes the contactless reader with the terminal capabilities and amount.
     **********************************************************************************/
    public int initializeContactless(byte[] pu8TermCAPQPS, byte[] pu8TermCAPSig, double dAmount) {
        return D18(pu8TermCAPQPS, pu8TermCAPSig, dAmount);
    }

    /**********************************************************************************
     * D18 function.
     * <p>
     * Initializes the contactless reader. Both capability arrays hold at most 6 bytes
     * and the formatted amount at most 12 characters.
     * <p>
     * @return -5 if the command could not be built or sent, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D18(byte[] pu8TermCAPQPS, byte[] pu8TermCAPSig, double dAmount) {
        currentCommand = "00";
        waitingForResponse = true;
        boolean dontWait = true;
        // Converted before the checks so that its length can be tested. The converted amount must
        // fit in 12 bytes.
        byte[] pu8Amount = convertToCurrency(dAmount).getBytes();
        // Shorter arrays are accepted and are written with widths of 6, 6 and 12 and fill byte 0.
        if (pu8TermCAPQPS != null && pu8TermCAPQPS.length <= 6 && pu8TermCAPSig != null && pu8TermCAPSig.length <= 6
                && pu8Amount.length <= 12) {
            try {
                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write("D18".getBytes());
                // The capability arrays go first, then the amount text produced by
                // convertToCurrency.
                writeByteArrayToByteArray(pu8Data, pu8TermCAPQPS, 6, (byte) 0);
                writeByteArrayToByteArray(pu8Data, pu8TermCAPSig, 6, (byte) 0);
                writeByteArrayToByteArray(pu8Data, pu8Amount, 12, (byte) 0);
                sendDataLRC(pu8Data, 2);
                dontWait = false;
            } catch (IOException e) {
                responseCode = -5;
            }
        } else {
            responseCode = -5;
        }
        myLockCode = 3000;
        return returnResponseCode(dontWait);
    }

    /**********************************************************************************
     * updateExtendedEMVRecord function.
     * <p>
     * Sends the contactless limits and TACs of an EMV record to the device.
     **********************************************************************************/
    public int updateExtendedEMVRecord(int iRecNum, int iMVTIndex, String sGroupName, double dCTLSFloorLimit,
            double dCTLSCVMLimit, double dCTLSTRNLimit, byte[] pu8CTLSTACDefault, byte[] pu8CTLSTACDenial,
            byte[] pu8CTLSTACOnline, byte[] pu8VISATTQ) {
        return D19(iRecNum, iMVTIndex, sGroupName, dCTLSFloorLimit, dCTLSCVMLimit, dCTLSTRNLimit, pu8CTLSTACDefault,
                pu8CTLSTACDenial, pu8CTLSTACOnline, pu8VISATTQ);
    }

    /**********************************************************************************
     * D19 function.
     * <p>
     * Sends the contactless limits and TACs of an EMV record. Limits are sent as
     * amounts with two decimals and without the decimal point, padded with '0'.
     * <p>
     * @return -5 if the command could not be built or sent, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D19(int iRecNum, int iMVTIndex, String sGroupName, double dCTLSFloorLimit, double dCTLSCVMLimit,
            double dCTLSTRNLimit, byte[] pu8CTLSTACDefault, byte[] pu8CTLSTACDenial, byte[] pu8CTLSTACOnline,
            byte[] pu8VISATTQ) {
        currentCommand = "00";
        waitingForResponse = true;
        // Worked example: 12.5 becomes "12.50" and then "1250". The check below allows up to 12
        // digits, so 9999999999.99 at most.
        String sCTLSFloorLimit = String.format("%.2f", dCTLSFloorLimit).replace(".", "");
        String sCTLSCVMLimit = String.format("%.2f", dCTLSCVMLimit).replace(".", "");
        String sCTLSTRNLimit = String.format("%.2f", dCTLSTRNLimit).replace(".", "");
        boolean dontWait = true;
        // These limits match the widths below: 10 for each TAC, 8 for the TTQ and 12 for each
        // amount string.
        if (pu8CTLSTACDefault != null && pu8CTLSTACDenial != null && pu8CTLSTACOnline != null && pu8VISATTQ != null
                && pu8CTLSTACDefault.length <= 10 && pu8CTLSTACDenial.length <= 10 && pu8CTLSTACOnline.length <= 10
                && pu8VISATTQ.length <= 8 && sCTLSFloorLimit.length() <= 12 && sCTLSCVMLimit.length() <= 12
                && sCTLSTRNLimit.length() <= 12) {
            try {
                ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
                pu8Data.write(String.format("%03d", iRecNum).getBytes());
                writeStringToByteArray(pu8Data, sGroupName, 20, (byte) 0);
                // The fill here is the character '0', not the zero byte the other commands use.
                writeStringToByteArray(pu8Data, sCTLSFloorLimit, 12, (byte) '0');
                writeStringToByteArray(pu8Data, sCTLSCVMLimit, 12, (byte) '0');
                writeStringToByteArray(pu8Data, sCTLSTRNLimit, 12, (byte) '0');
                writeByteArrayToByteArray(pu8Data, pu8CTLSTACDefault, 10, (byte) '0');
                writeByteArrayToByteArray(pu8Data, pu8CTLSTACDenial, 10, (byte) '0');
                writeByteArrayToByteArray(pu8Data, pu8CTLSTACOnline, 10, (byte) '0');
                writeByteArrayToByteArray(pu8Data, pu8VISATTQ, 8, (byte) '0');
                pu8Data.write(String.format("%02d", iMVTIndex).getBytes());

                // command, then payload length, then payload
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                message.write("D19".getBytes());
                // The payload is built in its own stream first because its size has to be written
                // before it.
                writeShortToByteArray(message, pu8Data.size());
                message.write(pu8Data.toByteArray());
                // The D19 code goes into this outer message, not into pu8Data, so it is not
                // counted in the length.
                sendDataLRC(message, 2);
                dontWait = false;
            } catch (IOException e) {
                responseCode = -5;
            }
        } else {
            responseCode = -5;
        }
        myLockCode = 3000;
        return returnResponseCode(dontWait);
    }

    /**********************************************************************************
     * setAdditionalEVMFlags function.
     * <p>
     * Sets the VISA debit, mode and PDOL support flags.
     **********************************************************************************/
    public int setAdditionalEVMFlags(boolean bVISADebitEnable, int iMode, boolean bPDOLSupport) {
        return D25(bVISADebitEnable, iMode, bPDOLSupport);
    }

    /**********************************************************************************
     * D25 function.
     * <p>
     * Sends the VISA debit flag, the mode digit and the PDOL support flag, padded
     * with '0' to 16 characters.
     * <p>
     * @return -5 if the command could not be built, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int D25(boolean bVISADebitEnable, int iMode, boolean bPDOLSupport) {
        currentCommand = "00";
        waitingForResponse = true;
        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        try {
            pu8Data.write("D25".getBytes());
            // Each flag is one ASCII character: '1' or '0' for the booleans and a digit for the
            // mode.
            byte[] flags = new byte[3];
            flags[0] = (byte) (bVISADebitEnable ? '1' : '0');
            // Gives an ASCII digit only for iMode 0 to 9. For example, 3 becomes '3'.
            flags[1] = (byte) (iMode + '0');
            flags[2] = (byte) (bPDOLSupport ? '1' : '0');
            // The three flags take 3 of the 16 characters and the other 13 are '0'.
            writeByteArrayToByteArray(pu8Data, flags, 16, (byte) '0');
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            // Returns -5 directly, leaving the responseCode field and myLockCode unset, unlike D14
            // to D19.
            return -5;
        }
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * getEncryptionMode function
     * <p>
     * Queries the current encryption mode.
     **********************************************************************************/
    public int getEncryptionMode () {
        return E00();
    }

    /**********************************************************************************
     * E00 function
     * <p>
     * Queries the current encryption mode.
     * <p>
     * @return -5 if the command could not be built, else the result of
     * returnResponseCode.
     **********************************************************************************/
    public int E00 () {

        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        // This local shadows the field of the same name, so a failure here returns -5 without
        // changing the responseCode field.
        int responseCode = -5;   // default: return "Failed sending"

        currentCommand = "E00";
        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        // Set only after the request was written. The D commands set it before validating.
        waitingForResponse = true;
        return returnResponseCode(false);
    }


    /**********************************************************************************
     * getEParmsData
     * <p>
     * Queries the device related information.
     **********************************************************************************/
    public int getEParmsData () {
        return E02();
    }


    /********************************************************************************
     * E02 function
     * <p>
     * Queries the device related information.
     * <p>
     * @return -5 if the command could not be built, else the result of
     * returnResponseCode.
     ********************************************************************************/
    public int E02 () {

        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        // This local shadows the field, so a failed write returns -5 and leaves the responseCode
        // field unchanged.
        int responseCode = -5;   // default: return "Failed sending"


        currentCommand = "E02";

        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        waitingForResponse = true;
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * performTGKUpdate
     * <p>
     * Requests a TGK update from the device.
     **********************************************************************************/
    public int performTGKUpdate () {
        return E04();
    }

    /********************************************************************************
     * E04 function
     * <p>
     * Requests a TGK update from the device.
     * <p>
     * @return -5 if the command could not be built, else the result of
     * returnResponseCode.
     ********************************************************************************/
    public int E04 () {

        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        // This local shadows the field, so a failed write returns -5 and leaves the responseCode
        // field unchanged.
        int responseCode = -5;   // default: return "Failed sending"
        currentCommand = "E04";
        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        waitingForResponse = true;
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * getPKICipheredData
     * <p>
     * Queries the terminal for PKI ciphered data.
     **********************************************************************************/
    public int getPKICipheredData () {
        return E06();
    }

    /********************************************************************************
     * E06 function
     * <p>
     * Clears the held ciphered data and queries the terminal for PKI ciphered data.
     * <p>
     * @return -5 if the command could not be built, else the result of
     * returnResponseCode.
     ********************************************************************************/
    public int E06 () {
        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        int responseCode = -5;   // default: return "Failed sending"

        currentCommand = "E06";

        // Cleared before sending, so the held data is empty even when the send then fails.
        vfiCipheredData.clear();


        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        // Unlike E00, E02 and E04, this path does not set waitingForResponse.
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * loadKeyInformation_RSA function
     * <p>
     * Contains information related to the encryption key.
     * <p>
     * Parameters:
     * @param publicKeyRSA - Public key used to encrypt the data using RSA.
     * @param keyID - Contains information related to the encryption key.
     **********************************************************************************/
    public int loadKeyInformation_RSA (String publicKeyRSA, String keyID) {
        return E08_RSA(publicKeyRSA, keyID);
    }

    /********************************************************************************
     * E08_RSA function
     * <p>
     * Sends an RSA public key and key id to the device.
     * <p>
     * Parameters:
     * @param publicKeyRSA - Public key used to encrypt the data using RSA.
     * @param keyID - Contains information related to the encryption key.
     * @return -5 if a parameter is shorter than 2 characters or the command could
     * not be built, else the result of returnResponseCode.
     ********************************************************************************/
    public int E08_RSA (String publicKeyRSA, String keyID) {
        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        int responseCode = -5;   // default: return "Failed sending"
        currentCommand = "E08";


        // A null key or id throws NullPointerException here instead of returning -5. Only values
        // shorter than 2 characters are rejected.
        if (publicKeyRSA.length()<2||keyID.length()<2) {
            return responseCode;
        }

        try {
            pu8Data.write(currentCommand.getBytes());
            // 28 is the ASCII file separator between fields. "01" marks the RSA form, while
            // E08_x509 sends "02".
            pu8Data.write(28);
            pu8Data.write("01".getBytes());
            pu8Data.write(28);
            pu8Data.write(publicKeyRSA.getBytes());
            pu8Data.write(28);
            pu8Data.write(keyID.getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * loadKeyInformation_x509 function
     * <p>
     * Contains information related to the encryption key.
     * <p>
     * Parameters:
     * @param publicKeyX509 - Public key used to encrypt the data using an X509
     * certificate.
     **********************************************************************************/
    public int loadKeyInformation_x509 (String publicKeyX509) {
        return E08_x509(publicKeyX509);
    }

    /********************************************************************************
     * E08_x509 function
     * <p>
     * Sends an X509 public key to the device.
     * <p>
     * Parameters:
     * @param publicKeyX509 - Public key used to encrypt the data using an X509
     * certificate.
     * @return -5 if the key is shorter than 2 characters or the command could not
     * be built, else the result of returnResponseCode.
     ********************************************************************************/
    public int E08_x509 (String publicKeyX509) {
        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        int responseCode = -5;   // default: return "Failed sending"
        currentCommand = "E08";

        // A null key throws NullPointerException here rather than returning -5.
        if (publicKeyX509.length()<2) {
            return responseCode;
        }

        try {
            pu8Data.write(currentCommand.getBytes());
            pu8Data.write(28);
            // "02" marks the X509 form. E08_RSA sends "01" followed by a key id field, which this
            // form lacks.
            pu8Data.write("02".getBytes());
            pu8Data.write(28);
            pu8Data.write(publicKeyX509.getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * selectEncryptionMode function
     * <p>
     * This command allows to control the encryption mode. There are three different
     * type of encryption
     * <p>
     * Parameters:
     * @param mode - selects the encryption mode
     **********************************************************************************/
    public int selectEncryptionMode (EncryptionMode mode) {
        return E10(mode);
    }

    /********************************************************************************
     * E10 function
     * <p>
     * This command allows to control the encryption mode. There are three different
     * type of encryption
     * <p>
     * Parameters:
     * @param mode - selects the encryption mode
     * @return -5 if the mode is not valid or the command could not be built, else
     * the result of returnResponseCode.
     ********************************************************************************/
    public int E10 (EncryptionMode mode) {
        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        int responseCode = -5;   // default: return "Failed sending"
        currentCommand = "E10";

        // Also rejects a null mode, since null matches none of the three constants.
        if (!((mode == EncryptionMode.NOE) || (mode == EncryptionMode.PKI) || (mode == EncryptionMode.VSP))) {
            return responseCode;
        }

        try {
            pu8Data.write(currentCommand.getBytes());
            pu8Data.write(28);
            // The constant's name ("NOE", "VSP" or "PKI") is sent as text, so renaming an
            // EncryptionMode constant changes what the device receives.
            pu8Data.write(mode.name().getBytes());
            sendDataLRC(pu8Data, 2);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
        return returnResponseCode(false);
    }


    /************************************************
     * loadPKISigPublicKey function
     *
     * @param contentData :  PKIC7s payload data.
     * @return -5 if the data is null, else the result of returnResponseCode.
     ************************************************/
    public int loadPKISigPublicKey (byte[] contentData) {
        return _E12(1, contentData);
    }

    /**
     * Same as loadPKISigPublicKey: sends key type 1.
     */
    public int E12_PublicKey (byte[] contentData) {
        return _E12(1, contentData);
    }

    /************************************************
     * loadPKISigKeyId function
     *
     * @param contentData :  PKIC7s payload data.
     * @return -5 if the data is null, else the result of returnResponseCode.
     ************************************************/
    public int loadPKISigKeyId (byte[] contentData) {
        return _E12(2, contentData);
    }

    /**
     * Same as loadPKISigKeyId: sends key type 2.
     */
    public int E12_KeyId (byte[] contentData) {
        return _E12(2, contentData);
    }

    /***********************************************************************************
     * _E12 function
     * <p>
     * This command transfers PKI client signature data, either for the public key
     * or for the key id.
     *
     * Parameters:
     *
     * @param  keyType:    1: public key, 2: key id
     * @param  p7sHexData:   PKIC7s payload data.
     * @return             -5 if the data is null, else the result of returnResponseCode
     ***********************************************************************************/
    private int _E12 (int keyType, byte[] p7sHexData) {
        ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

        int responseCode = -5;   // default: return "Failed sending"

        currentCommand = "E12";

        // Only null is rejected. An empty array is sent with length 0.
        if (p7sHexData==null) {
            return responseCode;
        }


        // The three-argument write declares no IOException, which is why this method needs no try
        // block. Switching to write(byte[]) would need one.
        pu8Data.write(currentCommand.getBytes(), 0, 3);// write command ("E12")
        // keyType + '0' gives the ASCII digit, so 1 becomes '1' and 2 becomes '2'. Values above 9
        // would not give a digit.
        pu8Data.write(keyType + '0'); // write keyType (1 or 2)
        pu8Data.write(28); // separator (ASCII 28)
        // The length is taken from the array itself, so it always matches the payload written
        // next.
        writeShortToByteArray(pu8Data, p7sHexData.length); // write payload length
        pu8Data.write(p7sHexData, 0, p7sHexData.length); // write PKI signature
        sendDataLRC(pu8Data, 2);

        myLockCode = 3000;
        return returnResponseCode(false);
    }

    /**********************************************************************************
     * querySoftwareVersion function.
     * <p>
     * Performs a query of the software version of the attached device
     **********************************************************************************/
    public int querySoftwareVersion () {
        return G00();
    }

}
