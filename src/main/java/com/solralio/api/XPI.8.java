package com.solralio.api;

import android.app.Activity;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * This file holds the final section of the XPI class: byte and string conversion helpers,
 * the data-callback dispatchers, the Bluetooth connection-check timer, and the nested types for
 * barcode, MSR, download, EMV and diagnostic data. It relies on stopBTConnection(), which is
 * declared in another section of the class.
 *
 * Members used here, declared elsewhere:
 *   public void stopBTConnection()
 */
public class XPI extends Activity {

    /////////////////////////// Statics /////////////////////////////////////
    public static CommDataDel _commDataDel;

    public static DownloadBytesDel _downloadBytesDel;
    public static DownloadInfoDel _downloadInfoDel;
    public static MSRDataDel _msrDataDel;
    public static BarcodeTriggerEventDel _barcodeTriggerEventDel;
    public static BarcodeScanDataDel _barcodeScanDataDel;
    public static boolean BT_Connected = false;
    /////////////////////////// Private Declarations/////////////////////////////////////
    private BluetoothChatService mChatService;
    private final Handler mHandler;

    /**
     * XORs all bytes of the data together with the ETX byte (0x03).
     *
     * @param data the bytes to compute the LRC over
     * @return the LRC byte
     */
    public static byte calculateLRC(byte[] data) {
        byte u8LRC = 0;

        for (int c = 0; c < data.length; c++) {
            u8LRC ^= data[c];
        }

        u8LRC ^= 0x03;
        return u8LRC;
    }

    /** Function used to verify the data received in a XPI response is
     * actually a valid XPI response. This function takes the data,
     * remove controls, check the LRC etc.
     * @param inData the raw data received from the controller
     * @param dataLength the length of the raw data
     * @return returns the uncontrolled data or null if something was not as expected
     */
    public static byte[] validatedData(byte[] inData, int dataLength) {
        byte[] outData = inData;
        int offset = 0;

        if (inData.length < 3) {
            return outData;
        }

        if (inData[0] == 6) {
            offset++;
        }

        if (inData[offset] != 0x02 && inData[inData.length - 2] != 0x03) {
            return outData;
        }

        if (dataLength > inData.length || dataLength < 3 + offset) {
            return null;
        }

        outData = new byte[dataLength - 3 - offset];
        for (int x = offset; x < dataLength - 3; x++) {
            outData[x - offset] = inData[x + 1];
        }

        if (inData[dataLength - 1] != calculateLRC(outData)) {
            outData = null;
        }

        return outData;
    }

    /////////////////////////// Public Utility Methods /////////////////////////////////////////
    public static byte[] FromHexString(String hex) {
        int len = hex.length();

        // pad to even length
        if (len % 2 == 1) {
            hex = "0" + hex;
            len = hex.length();
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Converts an ASCII string to a byte array.
     *
     * @param ascii ASCII string.
     * @return Byte array.
     * @see #ToASCIIString(byte[],int, int)  See the ToASCIIString conversion method.
     */
    public static byte[] FromASCIIString(String ascii) {
        if (ascii.length() == 0)
            return new byte[0];
        return ascii.getBytes();
    }

    /**
     * Converts a byte array to a HEX string.
     *
     * @param b Byte array.
     * @return HEX string.
     */
    public static String ToHexString(byte[] b) {
        if (b == null)
            return "";
        if (b.length == 0)
            return "";
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Converts a byte array to an ASCII string from start to end.
     *
     * @param b Byte array.
     * @return ASCII string.
     * @see #FromASCIIString(String)  See the reverse conversion method.
     */
    public static String ToASCIIString(byte[] b, int start, int end) {
        if (b == null)
            return "";
        if (b.length == 0)
            return "";
        byte[] newByte = new byte[end];
        for (int x = start; x < end; x++) {
            newByte[x - start] = b[x];
        }
        return new String(newByte);
    }

    /**
     * Converts an ASCII string to a byte array to HEX string.
     *
     * @param str The ASCII string to convert to HEX string.
     * @return Converted HEX string.
     */
    public static String ASCIItoHEX(String str) {
        if (str.length() == 0)
            return "";
        byte convert[] = str.getBytes();
        return ToHexString(convert);
    }


    /**
     * Converts an HEX string to a byte array to ASCII string.
     *
     * @param str The HEX string to convert to ASCII string.
     * @return Converted ASCII string.
     */
    public static String HEXtoASCII(String str) {
        if (str.length() == 0)
            return "";
        byte sb[] = FromHexString(str);
        return new String(sb);
    }

    /**
     * Converts 2 unsigned bytes (in two's complement form) to an integer, higher byte first.
     *
     * @param data Data array.
     * @return Value of the high byte value multiplied by 256 plus the value of the low byte
     */
    public static int dataToShort(byte data[], int startByte) {
        return (((int) (data[startByte] & 0xFF) * 256) + (data[startByte + 1] & 0xFF));
    }

    ///////////////////////////////////////// Callback Declarations  //////////////////////////////////////
    private static void setcommDataDel(DataPacket data) {
        if (_commDataDel != null) _commDataDel.commDataDel(data);
    }

    private static void setDownloadBytesDel(DownloadBytesArgs data) {
        if (_downloadBytesDel != null) _downloadBytesDel.downloadBytesDel(data);
    }

    private static void setDownloadInfoDel(String data) {
        if (_downloadInfoDel != null) _downloadInfoDel.downloadInfoDel(data);
    }

    private static void setMsrDataDel(MSREventArgs data) {
        if (_msrDataDel != null) _msrDataDel.msrDataDel(data);
    }

    private static void setBarcodeTriggerEventDel(BCS_TRIGGER data) {
        if (_barcodeTriggerEventDel != null) _barcodeTriggerEventDel.barcodeTriggerEventDel(data);
    }
    private static void setBarcodeScanDataDel(BarcodeScanDataArgs data) {
        if (_barcodeScanDataDel != null) _barcodeScanDataDel.barcodeScanDataDel(data);
    }
    private static byte[] DoubleToBCDCentBytes(double num) {
        String amtintstring = String.format("", Double.valueOf(num)).replace(".", "");

        // pad to even length
        if (amtintstring.length() % 2 == 1) {
            amtintstring = "0" + amtintstring;
        }

        return XPI.FromHexString(amtintstring);
    }

    private static byte IntToBCD(int num) {
        byte newByte = (byte) 0xFF;

        if (num < 99) {
            newByte = (byte) (((byte) (num / 10)) << 4);
            newByte += (byte) (num % 10);
        }

        return newByte;
    }

    private static void writeStringToByteArray(ByteArrayOutputStream stream, String value, int maxLength) throws IOException {
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        stream.write(value.getBytes());
    }

    private static void writeStringToByteArray(ByteArrayOutputStream stream, String value, int maxLength, byte pad) throws IOException {
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
        stream.write(value.getBytes());
        for (int x = value.length(); x < maxLength; x++) {
            stream.write(pad);
        }
    }

    private static void writeShortToByteArray(ByteArrayOutputStream stream, int value) {
        stream.write(new byte[]{(byte) (value >> 8), (byte) value}, 0, 2);
    }

    private static void writeLongToByteArray(ByteArrayOutputStream stream, int value) {
        stream.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 0, 4);
    }

    private static void writeByteArrayToByteArray(ByteArrayOutputStream stream, byte[] value, int maxLength) {
        for (int x = 0; x < (value.length < maxLength ? value.length : maxLength); x++) {
            stream.write(value[x]);
        }
    }

    private static void writeByteArrayToByteArray(ByteArrayOutputStream stream, byte[] value, int maxLength, byte pad) {
        for (int x = 0; x < (value.length < maxLength ? value.length : maxLength); x++) {
            stream.write(value[x]);
        }

        if (value.length < maxLength) {
            for (int x = value.length; x < maxLength; x++) {
                stream.write(pad);
            }
        }
    }

    /**
     * Waits the given time on a background thread, then checks the Bluetooth connection on the
     * handler's thread and updates BT_Connected, stopping the connection if it was lost.
     *
     * @param ms Delay in milliseconds before the check.
     */
    public void timerThread(final int ms) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ms);
                } catch (Exception e) { }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mChatService != null) {
                            if (mChatService.isConnected()) {
                                BT_Connected = true;
                            } else {
                                stopBTConnection();
                                BT_Connected = false;
                            }
                        } else {
                            BT_Connected = false;
                        }
                    }
                });
            }
        };
        Thread t = new Thread(runnable, "XPI Timer Thread");
        t.start();
    }

    /////////////////////////////////////// Public Delegate Definition //////////////////////////////////////
    public interface CommDataDel {
        void commDataDel(DataPacket eia);
    }

    public interface DownloadBytesDel {
        void downloadBytesDel(DownloadBytesArgs eia);
    }

    public interface DownloadInfoDel {
        void downloadInfoDel(String eia);
    }

    public interface MSRDataDel {
        void msrDataDel(MSREventArgs eia);
    }

    public interface BarcodeTriggerEventDel {
        void barcodeTriggerEventDel(BCS_TRIGGER eia);
    }

    public interface BarcodeScanDataDel {
        void barcodeScanDataDel(BarcodeScanDataArgs eia);
    }

    ///////////////////////////////////// Public Constant Declarations //////////////////////////////////
    class ChannelId {
        //readonly
        public static final int COM1 = 1;
        public static final int XPI = 2;
        public static final int BARCODE = 3;
        public static final int ZONTALK = 4;
        public static final int CONTROL = 5;
        public static final int DEBUG = 6;

        public static final byte COM1_BYTE = 0x31;
        public static final byte XPI_BYTE = 0x32;
        public static final byte BARCODE_BYTE = 0x33;
        public static final byte ZONTALK_BYTE = 0x34;
        public static final byte CONTROL_BYTE = 0x35;
        public static final byte DEBUG_BYTE = 0x36;
    }

    /////////////////////////////////Public Enums///////////////////////////////////////////////
    /** 
     *  Encryption mode for response
     */
    //readonly
    public enum EncryptionMode {
        NOE, VSP, PKI
    }

    /////////////////////////// Public Data Structures :: Enums and Classes where Enums are required /////////////////////////////////////////
    public class ParseISCPException extends Exception
    {
        public static final String MISSING_STX_MESSAGE = "No STX found at beginning of payload";
        public static final int MISSING_STX_CODE = 0;
        public static final String MISSING_ETX_MESSAGE = "No ETX found at end of payload";
        public static final int MISSING_ETX_CODE = 1;
        public static final String CHECKSUM_FAILED_MESSAGE = "Payload failed checksum";
        public static final int CHECKSUM_FAILED_CODE = 2;
        private static final long serialVersionUID = 9096670278018447273L;

        String message;
        int code;

        public ParseISCPException(int code)
        {
            this.code = code;
            switch(code)
            {
                case MISSING_STX_CODE:
                    message = MISSING_STX_MESSAGE;
                    break;
                case MISSING_ETX_CODE:
                    message = MISSING_ETX_MESSAGE;
                    break;
                case CHECKSUM_FAILED_CODE:
                    message = CHECKSUM_FAILED_MESSAGE;
                    break;
            }
        }
    }
    ;

    /////////////////////////// Data Structures :: Enums and Classes where Enums are required ///////////////////
    public class ISCP_HIGH {
        public static final byte TYPE_CONTROL = 0x42;//'B'
        public static final byte TYPE_PERMISSION_READ = 0x44;//'D'
        public static final byte TYPE_PERMISSION_WRITE = 0x45;//'E'
        public static final byte TYPE_STATUS_READ = 0x43;//'C'
        public static final byte TYPE_SETUP_READ = 0x40;//'@'
        public static final byte TYPE_SETUP_WRITE = 0x41;//'A'
        public static final byte TYPE_SETUP_REPLY = 0x50;//'P'
        public static final byte TYPE_STATUS_REPLY = 0x53;//'S'
        public static final byte TYPE_RESULT = 0x51;//'Q'
        public static final byte TYPE_EVENT_NOTIFICATION = 0x61;//'a'
        public static final byte TYPE_BARCODE_DATA = 0x60;//'`'
        public static final byte TYPE_SETUP_BARCODE_DATA = 0x62;//'b'
        public static final byte TYPE_SETUP_PERMISSION_REPLY = 0x54;//'T'

        public char commandType = 0;
        public char group = 0;
        public char fid = 0;
        public byte[] param = new byte[0];
    }
    ;

    public enum BCS_TRIGGER {
        RELEASED,
        LEFT_PRESSED,
        RIGHT_PRESSED,
        BOTH_PRESSED;
    }

    public enum BCS_BUTTON {
        EDGE(0),
        LEVEL(1),
        SOFT(2),
        PASSIVE(3);

        public int value;

        BCS_BUTTON(int v) {
            value = v;
        }
    }

    public enum BARCODE_TYPE {
        BC_UNKNOWN_TYPE('\0'),
        BC_EAN_UPC2('X', 'K', new char[]{}),
        BC_EAN_UPC1('E', 'K', new char[]{}),
        BC_CODABAR('F', '@'),
        BC_CODABLOCK('O', 'M'),
        BC_CODE11('H', 'J'),
        BC_CODE39('A', 'B'),
        BC_CODE93('G', 'A'),
        BC_CODE128('C', 'C'),
        BC_DATAMATRIX('d', 'E'),
        BC_GS1('e'),
        BC_INTERLEAVED_2_OF_5('I', 'D'),
        BC_MAXICODE('U'),
        BC_MSICODE('M', 'F'),
        BC_PDF417('L', 'L'),
        BC_PLESSEYCODE('P', 'G'),
        BC_QRCODE('Q'),
        BC_STAN_2_OF_5_2BARS('R', 'H'),
        BC_STAN_2_OF_5_3BARS('S'),
        BC_TELEPEN('B', 'I');


        public char type;          // Data type character
        public char setupGroup;    // Setup group for the data type
        public char[] fids = new char[]{'@'};
        BARCODE_TYPE(char t) {
            type = t;
            setupGroup = 0;
        }

        BARCODE_TYPE(char t, int g) {
            type = t;
            setupGroup = (char) g;
        }

        BARCODE_TYPE(char t, int g, char[] fids) {
            type = t;
            setupGroup = (char) g;
            this.fids = fids;
        }

        public static BARCODE_TYPE lookup(char ch) {
            for (BARCODE_TYPE b : BARCODE_TYPE.values()) {
                if (ch == b.type) {
                    return b;
                }
            }

            return BARCODE_TYPE.BC_UNKNOWN_TYPE;
        }

        public static ArrayList<String> toArrayList() {
            ArrayList<String> choiceList = new ArrayList<String>();
            for (BARCODE_TYPE b : BARCODE_TYPE.values()) {
                if (b == BARCODE_TYPE.BC_UNKNOWN_TYPE) {
                    continue;
                }

                choiceList.add(b.toString());
            }

            return choiceList;
        }
    }
    ;

    public class BCS_RESPONSE {

        public int sequence;
        public int command;
        public int length;
        public byte[] data = new byte[1024];

        public void clear() {
            this.sequence = 0;
            this.command = 0;
            this.length = 0;
            Arrays.fill(this.data, (byte) 0);
        }
    }

    /**
     * Contains information about a com channel communication received event, which is fired when communication is received on a
     * com channel.
     */
    public class DataPacket {

        /**
         * The data for this packet
         */
        public byte[] Data;
        /**
         * An indication of whether it is or isn't transmit(for the transmit event)
         */
        public boolean IsTransmit;
        /**
         * specific int Id for the com channel that just received data
         */
        public int Channel;

        public void Clear() {
            Data = null;
            IsTransmit = false;
            Channel = 0;
        }
    }

    /**
     * contains data contained inside an EMV enabled card, emv tags
     * isTapped flag indicates if card was tapped on pinpad
     */
    public class VFICardData {
        public String AID;
        public String appPreferredName;
        public String appLabel;
        public String serviceCode;
        public String cardHolderName;
        public byte[] track1;
        public byte[] track2;
        public byte[] track3;
        public String accountNumber;
        public String expiryDate;
        public HashMap<String, byte[]> emvTags;
        public boolean isTapped;

        public void Clear() {
            AID = null;
            appPreferredName = null;
            appLabel = null;
            serviceCode = null;
            cardHolderName = null;
            track1 = null;
            track2 = null;
            track3 = null;
            accountNumber = null;
            expiryDate = null;
            emvTags = null;
            isTapped = false;
        }
    }

    /**
     * EMV authorization result with its emv tags
     */
    public class VFIEMVAuthorization {
        public int pinSuccessful;
        public HashMap<String, byte[]> emvTags;

        public void Clear() {
            pinSuccessful = 0;
            emvTags = null;
        }
    }

    /**
     * amounts, selections and pin block entered on the pinpad
     */
    public class VFIDataEntry {
        public String tipAmount;
        public String cashbackAmount;
        public String surchargeAmount;
        public String serialNumber;
        public String pinBlock;
        public int amountConfirmed;
        public int accountSelected;
        public int cashbackSelected;
        public int tipSelected;
        public int surchargeSelected;

        public void Clear() {
            tipAmount = null;
            cashbackAmount = null;
            surchargeAmount = null;
            serialNumber = null;
            pinBlock = null;
            amountConfirmed = -1;
            accountSelected = -1;
            cashbackSelected = -1;
            tipSelected = -1;
            surchargeSelected = -1;
        }
    }

    /**
     * Zontalk initialization details
     */
    public class VFIZontalkInit {
        public String Owner;
        public String Platform;
        public String DLType;
        public String CurrentZA;
        public String CurrentZT;
        public String Eeprom;
        public String BlockSize;

        public void Clear() {
            Owner = null;
            Platform = null;
            DLType = null;
            CurrentZA = null;
            CurrentZT = null;
            Eeprom = null;
            BlockSize = null;
        }
    }

    /**
     * contains information about while downloading is occurring
     */
    public class DownloadBytesArgs {
        public int CompletedBytes;
        public int TotalBytes;

        public void Clear() {
            CompletedBytes = 0;
            TotalBytes = 0;
        }
    }

    /**
     * contains a MSR card's track data
     */
    public class MSREventArgs {
        public String Track1;
        public String Track2;
        public String PAN;
        public String Month;
        public String Year;

        public void Clear() {
            PAN = null;
            Month = null;
            Track1 = null;
            Year = null;
            Track2 = null;
        }
    }

    public class BarcodeScanDataArgs {
        public BARCODE_TYPE scanType;
        public byte[] data;
    }

    public class VFIEncryptionData {
        public byte[] macBlock;
        public byte[] pinBlock;
        public String pinBlockStr;
        public String serialNumber;
        public int accountSelection;

        public void Clear() {
            macBlock = null;
            pinBlock = null;
            pinBlockStr = null;
            serialNumber = null;
            accountSelection = 0;
        }
    }

    public class VFICipheredData {
        int encryptionType;
        String keyID;
        int dataType;
        String encryptedBlob_1;
        String encryptedBlob_2;

        public void clear() {
            this.encryptionType = 0;
            this.keyID = "";
            this.dataType = 0;
            this.encryptedBlob_1 = "";
            this.encryptedBlob_2 = "";
        }
    }

    /**
     * contains software version and platform details
     */
    public class VFISoftwareVersion {
        public String AppMajor;
        public String AppMinor;
        public String AppBuild;
        public String OSPlatform;
        public String OSID;
        public String OSVersion;
        public String OSSubVersion;

        public void Clear() {
            AppMajor = null;
            AppMinor = null;
            AppBuild = null;
            OSPlatform = null;
            OSID = null;
            OSVersion = null;
            OSSubVersion = null;
        }
    }

    /**
     * contains software version for keypad
     */
    public class VFIKeypadVersion {
        public String Processor;
        public String BootloaderMajor;
        public String BootloaderMinor;
        public String FirmwareMajor;
        public String FirmwareMinor;

        public void Clear() {
            Processor = null;
            BootloaderMajor = null;
            BootloaderMinor = null;
            FirmwareMajor = null;
            FirmwareMinor = null;
        }
    }

    public class T_BEEP {
        public int freq;
        public int dur;

        public T_BEEP() {}

        public T_BEEP(int f, int d) {
            freq = f;
            dur = d;
        }
    }

    public class T_BEEP_DEF {
        public T_BEEP b1;
        public int bPause;
        public T_BEEP b2;

        public T_BEEP_DEF() {}

        public T_BEEP_DEF(T_BEEP fb, int p, T_BEEP sb) {
            b1 = fb;
            bPause = p;
            b2 = sb;
        }
    }

    /**
     * contains configuration information to configure a pinpad to utilize emv features
     */
    public class VFIEMVConfiguration {
        public short schemeReference;
        public short issuerReference;
        public short trmDataPresent;
        public short targetRSPercent;
        public int floorLimit;
        public int rsThreshold;
        public short maxTargetRSPercent;
        public short merchantForceOnlineFlag;
        public short blackListCardSupportFlag;
        public short fallbackAllowedFlag;
        public String tacDefault;
        public String tacDenial;
        public String tacOnline;
        public String defaultTDOL;
        public String defaultDDOL;
        public short nextRecord;
        public short autoSelectApplication;
        public String countryCode;
        public String currencyCode;
        public String terminalCapacity;
        public String additionalCapacity;
        public String terminalType;
        public String merchantCategoryCode;
        public String terminalCategoryCode;
        public String terminalID;
        public String merchantID;
        public String acquireID;
        public String capkIndex;
        public String pinBypassFlag;
        public String pinTimeout;
        public String pinFormat;
        public String pinScriptNumber;
        public String pinMacroNumber;
        public String pinDevriKey;
        public String pinDevriMacro;
        public String cardStatusDisplay;
        public short termCurExp;
        public short issAcqFlag;
        public short noDisplaySupportFlag;
        public short modifyCandidateListFlag;
        public String rfu1String;
        public String rfu2String;
        public String rfu3String;
        public short rfu1;
        public short rfu2;
        public short rfu3;

        public void Clear() {
            schemeReference = 0;
            issuerReference = 0;
            trmDataPresent = 0;
            targetRSPercent = 0;
            floorLimit = 0;
            rsThreshold = 0;
            maxTargetRSPercent = 0;
            merchantForceOnlineFlag = 0;
            blackListCardSupportFlag = 0;
            fallbackAllowedFlag = 0;
            tacDefault = null;
            tacDenial = null;
            tacOnline = null;
            defaultTDOL = null;
            defaultDDOL = null;
            nextRecord = 0;
            autoSelectApplication = 0;
            countryCode = null;
            currencyCode = null;
            terminalCapacity = null;
            additionalCapacity = null;
            terminalType = null;
            merchantCategoryCode = null;
            terminalCategoryCode = null;
            terminalID = null;
            merchantID = null;
            acquireID = null;
            capkIndex = null;
            pinBypassFlag = null;
            pinTimeout = null;
            pinFormat = null;
            pinScriptNumber = null;
            pinMacroNumber = null;
            pinDevriKey = null;
            pinDevriMacro = null;
            cardStatusDisplay = null;
            termCurExp = 0;
            issAcqFlag = 0;
            noDisplaySupportFlag = 0;
            modifyCandidateListFlag = 0;

            rfu1String = null;
            rfu2String = null;
            rfu3String = null;
            rfu1 = 0;
            rfu2 = 0;
            rfu3 = 0;
        }
    }

    /**
     * data retrieved from card using emv technology
     */
    public class VFIEMVCompletionData {
        public HashMap<String, byte[]> emvTags;

        public void Clear() {
            emvTags = null;
        }
    }

    public class VFIDiagnostics {
        public String osversion;
        public String xpiVersion;
        public String vxciVersion;
        public String emvVersion;
        public String ctlsReaderFirmwareVersion;
        public String vspVersion;
        public String pinpadSerialNumber;

        public void Clear() {
            osversion = null;
            xpiVersion = null;
            vxciVersion = null;
            emvVersion = null;
            ctlsReaderFirmwareVersion = null;
            vspVersion = null;
            pinpadSerialNumber = null;
        }
    }

    /**
     * contains emv tags
     */
    public class VFIEMVTags {
        public HashMap<String, byte[]> emvTags;

        public void Clear() {
            emvTags = null;
        }
    }
}
