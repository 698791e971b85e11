package com.solralio.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.solralio.pwc.Gateway;
import com.solralio.pwc.GatewayImpl;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/********************************************************************************
 * XPI class.
 * <p>
 * Allows communication and performance of functions on ViperPOS devices.
 ********************************************************************************/
public class XPI extends Activity {

    private static final String TAG = "XPI";
    private final boolean D = true;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_OK = 0;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_NO_BLUETOOTH = 6;
    public static final int MESSAGE_BLUETOOTH_OFF = 7;
    public static final int MESSAGE_DOWNLOADINFODEL = 8;
    public static final int MESSAGE_COMMDATADEL = 9;
    public static final int MESSAGE_MSRDATADEL = 10;
    public static final int MESSAGE_BARCODE_TRIGGER_EVENT_DEL = 11;
    public static final int MESSAGE_BARCODE_SCAN_DATA_DEL = 12;
    public static final int MESSAGE_MSR_CONNECTION_SUCCESSFUL = 13;
    public static final int MESSAGE_MSR_CONNECTION_UNSUCCESSFUL = 14;

    // Key names received from the BluetoothChatService Handler
    public static String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private final int REQUEST_CONNECT_DEVICE = 1;
    private final int REQUEST_ENABLE_BT = 2;

    public static boolean BT_Available = false;
    public static boolean BT_On = false;
    public static boolean BT_Connected = false;


    /**
     * ASCII ACK (0x06) and NAK (0x15). These static arrays are shared and mutable, so changing one
     * element affects every user.
     */
    public static byte[] ackS = new byte[]{(byte) 6};
    public static byte[] nakS = new byte[]{(byte) 21};


    // Bluetooth name given to the constructor
    private String _btName = "";
    private boolean dontBlock = false;
    private boolean dontBlockAll = false;

    // Name of the connected device
    private String mConnectedDeviceName = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;

    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (GatewayImpl.useDDMS)
                        Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3:
                            BT_On = true;
                            if (mChatService != null) {
                                notifyDownloadInfoDel("Bluetooth Connected");
                                try {
                                    // This sleeps on the thread that owns this Handler for half a
                                    // second, and an interrupt is swallowed, so the full delay is
                                    // not guaranteed.
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }
                                // Sent only when mChatService is non-null, after the pause above;
                                // lastChannel is reset to 0 right after the write is queued.
                                String cmd = "=o2=o3=o4=o5";
                                timerThread(500);
                                mChatService.write(cmd.getBytes());
                                lastChannel = 0;
                            }
                            break;
                        case 2:
                            notifyDownloadInfoDel("Bluetooth Connecting...");
                            break;
                        // States 1 and 0 fall through to the same handling: both clear
                        // BT_Connected and BT_On.
                        case 1:
                        case 0:
                            BT_Connected = false;
                            BT_On = false;
                            notifyDownloadInfoDel("Bluetooth Disconnected");
                            break;

                    }
                    break;
                case MESSAGE_WRITE:
                    newPacket = true;
                    byte[] writeBuf = (byte[]) msg.obj;
                    DataPacket dp = new DataPacket();
                    dp.IsTransmit = false;
                    dp.Data = writeBuf;
                    // The channel is read when this message is handled, not when the bytes were
                    // written, so it reflects whatever lastChannel holds at that moment.
                    dp.Channel = lastChannel;
                    notifyCommDataDel(dp);
                    break;

                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    notifyDownloadInfoDel("Connected to " + mConnectedDeviceName);
                    // DEVICE_NAME is both the Bundle key read above and the field overwritten
                    // here, so any later read of the key through DEVICE_NAME uses the device name
                    // as the key.
                    DEVICE_NAME = mConnectedDeviceName;
                    break;

                case MESSAGE_DOWNLOADINFODEL:
                    String msgStr = (String) msg.obj;
                    notifyDownloadInfoDel(msgStr);
                    break;

                case MESSAGE_COMMDATADEL:
                    // Each case casts msg.obj to a fixed type, so a sender must pair the what code
                    // with that type or a ClassCastException is thrown here.
                    DataPacket data = (DataPacket) msg.obj;
                    notifyCommDataDel(data);
                    break;

                case MESSAGE_MSRDATADEL:
                    MSREventArgs msrData = (MSREventArgs) msg.obj;
                    notifyMsrDataDel(msrData);
                    break;

                case MESSAGE_BARCODE_TRIGGER_EVENT_DEL:
                    BCS_TRIGGER trigData = (BCS_TRIGGER) msg.obj;

                    notifyBarcodeTriggerEventDel(trigData);
                    break;

                case MESSAGE_BARCODE_SCAN_DATA_DEL:
                    BarcodeScanDataArgs bData = (BarcodeScanDataArgs) msg.obj;
                    notifyBarcodeScanDataDel(bData);
                    break;

                case MESSAGE_MSR_CONNECTION_SUCCESSFUL:
                    notifyDownloadInfoDel("MSR Connected");
                    break;

                case MESSAGE_MSR_CONNECTION_UNSUCCESSFUL:
                    notifyDownloadInfoDel("MSR Disconnected");
                    break;

            }
        }
    };

    /**
     * These are static, so setting a delegate on any XPI instance replaces it for all instances.
     */
    public static BarcodeScanDataDel _barcodeScanDataDel;
    public static CommDataDel _commDataDel;
    public static DownloadBytesDel _downloadBytesDel;
    public static DownloadInfoDel _downloadInfoDel;
    public static MSRDataDel _msrDataDel;
    public static BarcodeTriggerEventDel _barcodeTriggerEventDel;

    public interface BarcodeScanDataDel {
        public void barcodeScanDataDel(BarcodeScanDataArgs barData);
    }

    public interface CommDataDel {
        public void commDataDel(DataPacket packet);
    }

    public interface DownloadBytesDel {
        public void downloadBytesDel(DownloadBytesArgs dlArgs);
    }

    public interface DownloadInfoDel {
        public void downloadInfoDel(String message);
    }

    public interface MSRDataDel {
        public void msrDataDel(MSREventArgs msrData);
    }

    public interface BarcodeTriggerEventDel {
        public void barcodeTriggerEventDel(BCS_TRIGGER button);
    }

    public String _barcodeVersion;

    public static final int Error_None = 0;    // Operation completed successfully
    public static final int Error_Parameters = -1;    // a bad argument has been passed to the function
    public static final int Error_Write = -2;    // an error has occurred while writing
    public static final int Error_FrameworkTimeout = -3;    // timeout has been reached waiting for response
    public static final int Error_BadResponse = -4;    // an ill-formed response has been received
    public static final int Error_BadData = -5;    // wrong data received, i.e. good response but bad DE present
    public static final int Error_NoResponse = -6;    // a valid response is not present

    public byte[] getEMVTagResponse;

    static final byte BCS_START_SCAN = 0x00;
    static final byte BCS_ABORT_SCAN = 0x01;
    static final byte BCS_ISCP_PACKET = 0x02;
    static final byte BCS_CONFIGURE_BEEP = 0x03;
    static final byte BCS_SCAN_TIMEOUT = 0x04;
    static final byte BCS_RAW_SCAN_DATA = 0x05;
    static final byte BCS_APPLICATION_VERSION = 0x06;
    static final byte BCS_TRIGGER_MODE = 0x07;
    static final byte BCS_BEEP_IMMEDIATE = 0x08;
    static final byte BCS_GET_BEEP_CONFIG = 0x09;
    static final byte BCS_BUTTON_STATUS = 0x0A;
    static final byte BCS_SOFT_TRIGGER = 0x0B;

    /**
     * Holds the include or exclude choice for each type. A type that was never set has no entry.
     */
    EnumMap<BARCODE_TYPE, Boolean> barcodeDictionary = new EnumMap<BARCODE_TYPE, Boolean>(BARCODE_TYPE.class);

    // Beep settings filled in by the getBeep response
    public int b1f = 0; // first beep frequency
    public int b1d = 0; // first beep duration
    public int bp = 0; // pause between beeps
    public int b2f = 0; // second beep frequency
    public int b2d = 0; // second beep duration
    long beepUpdatedMillis = 0;
    long versionUpdatedMillis = 0;

    public int lastChannel = 0;
    public int lastInputChannel = 0;
    // Last command sent to the device
    public String currentCommand = "";				///< This is the command currently executing
    public byte[] ack = new byte[]{(byte) 6};
    public byte[] nak = new byte[]{(byte) 21};

    private PrintWriter outFile = null;


    public void enableLogging() {
        try {
            File root = Environment.getExternalStorageDirectory();
            // When the directory is not writable, outFile is left as it was, and write() stays
            // silent unless a writer was set before.
            if (root.canWrite()) {
                Calendar rightNow = Calendar.getInstance();
                long day = rightNow.get(Calendar.DAY_OF_YEAR);
                long hour = rightNow.get(Calendar.HOUR_OF_DAY);
                long minutes = rightNow.get(Calendar.MINUTE);
                long seconds = rightNow.get(Calendar.SECOND);
                // Fields are not zero-padded, e.g. day 45 at 09:05:07 gives "log_45-9-5-7.log";
                // two calls in the same second reuse the name and FileWriter truncates that file.
                String date = day + "-" + hour + "-" + minutes + "-" + seconds;
                File logFile = new File(root, "log_" + date + ".log");
                FileWriter logWriter = new FileWriter(logFile);
                outFile = new PrintWriter(logWriter);

                outFile.write("\n\n----- Initiating LogToSD Session -----\n");
                outFile.write("----- Start Time: " + date + " -----\n\n");

            }
        } catch (IOException e) {
            if (GatewayImpl.useDDMS)
                Log.e("LogToSD", "Could not write to file: " + e.getMessage());
        }
    }

    /**
     * stopLogging later closes whatever writer is set here, including one supplied by the caller.
     */
    public void setLogFile(PrintWriter writer) {
        outFile = writer;
    }

    public void write(String direction, String message) {
        if (outFile != null) {
            Calendar rightNow = Calendar.getInstance();
            long minutes = rightNow.get(Calendar.MINUTE);
            long seconds = rightNow.get(Calendar.SECOND);
            long ms= rightNow.get(Calendar.MILLISECOND);
            // Not zero-padded, e.g. minute 3, second 7, 45 ms gives "3:7.45".
            String time = minutes+":"+seconds+"."+ms;

            outFile.write(time+"\t"+direction + " " + message + "\n");
            // Flushed after every line so entries reach the file even if the writer is never
            // closed.
            outFile.flush();

            if (GatewayImpl.useDDMS)
                Log.v("LogToSD", direction + " " + message);
        }
    }

    public static String formatData(byte[] data, int intNumberOfDWords) {
        StringBuffer strAscii = new StringBuffer();
        StringBuffer strHex = new StringBuffer();
        StringBuffer strResult = new StringBuffer();

        // With 4 dwords this gives 16 bytes per line. The value must be positive: 0 makes the
        // modulo checks below throw ArithmeticException, even for empty data.
        final int bytesPerLine = intNumberOfDWords * 4;

        int byteCount = 0;

        int i=0;
        // Each byte is widened to a signed int, so bytes 0x80 to 0xFF come out negative and print
        // as '.' in the ASCII column.
        for (int ascii : data) {
            if (ascii >= 0x20 && ascii <= 0x7e)
                strAscii.append((char) ascii);
            else
                strAscii.append(".");

            strHex.append(String.format("%02X", data[i++]));
            byteCount++;
            if (byteCount % 4 == 0) {
                strHex.append(' ');
            }
            if (byteCount % bytesPerLine == 0) {
                strResult.append("\n" + strHex + " " + strAscii);
                strAscii.setLength(0);
                strHex.setLength(0);
            }
        }

        // Empty data leaves byteCount at 0, so no line is added and the result is an empty string.
        // Every emitted line starts with a newline.
        if (byteCount % bytesPerLine != 0) {
            // A full hex column is two characters per byte plus one space per dword, e.g. 16 * 2 +
            // 4 = 36 characters for 4 dwords.
            final int spacesNeeded = ((bytesPerLine * 2) + intNumberOfDWords) - strHex.length();
            for (int x = 0; x < spacesNeeded; x++)
                strHex.append(" ");

            // Pads the ASCII column only up to 8 characters; a partial line holding 8 or more
            // bytes gets no ASCII padding.
            final int spacesNeededAscii = 8 - strAscii.length();
            for (int x = 0; x < spacesNeededAscii; x++)
                strAscii.append(" ");

            strResult.append("\n" + strHex + " " + strAscii);
        }

        return strResult.toString();
    }

    public static void logData(String dataBlockName, byte[] dataToDisplay)
    {
        Log.d("logToTerminal", dataBlockName);
        // Always logs, regardless of GatewayImpl.useDDMS, at 16 bytes per line.
        Log.d("logToTerminal", XPI.formatData(dataToDisplay, 4));
    }

    public void stopLogging() {
        if (outFile != null)
            outFile.close();
        // Cleared even when it was already null, so write() is a no-op until logging is enabled or
        // a writer is set again.
        outFile = null;
    }

    public void stopBTConnection(){
        if (mChatService != null) mChatService.stop();
        // With mChatService null, a later connected-state message skips the post-connect write.
        mChatService = null;

    }


    public enum BCS_BUTTON {
        EDGE(0),
        LEVEL(1),
        SOFT(2),
        PASSIVE(3);
        /**
         * setTrigger sends this number as the trigger mode.
         */
        public int value;

        BCS_BUTTON(int val) {
            this.value = val;
        }
    }

    /**
     * Inner classes here are non-static, so each instance holds a reference to its XPI.
     */
    public class BCS_RESPONSE {
        public int sequence;
        public int command;
        public int length;
        public byte[] data = new byte[1024];

        /**
         * Zero-fills the existing 1024-byte buffer in place rather than replacing it.
         */
        public void clear() {
            sequence = 0;
            command = 0;
            length = 0;
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * contains data contained inside an EMV enabled card, emv tags
     * isTapped flag indicates if card was tapped on pinpad
     */
    public class VFICardData {
        public String AID;
        public String accountNumber;
        public String appLabel;
        public String appPreferredName;
        public String cardHolderName;
        public HashMap<String, byte[]> emvTags;
        public String expiryDate;
        public boolean isTapped;
        public String serviceCode;
        public byte[] track1;
        public byte[] track2;
        public byte[] track3;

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

    public class VFICipheredData {
        int dataType;
        String encryptedBlob_1;
        String encryptedBlob_2;
        int encryptionType;
        String keyID;

        /**
         * Unlike the other Clear methods, strings reset to "" rather than null.
         */
        public void clear() {
            encryptionType = 0;
            keyID = "";
            dataType = 0;
            encryptedBlob_1 = "";
            encryptedBlob_2 = "";
        }
    }

    /**
     * amounts, selections and pin block entered on the pinpad
     */
    public class VFIDataEntry {
        public int accountSelected;
        public int amountConfirmed;
        public String cashbackAmount;
        public int cashbackSelected;
        public String pinBlock;
        public String serialNumber;
        public String surchargeAmount;
        public int surchargeSelected;
        public String tipAmount;
        public int tipSelected;

        public void Clear() {
            tipAmount = null;
            cashbackAmount = null;
            surchargeAmount = null;
            serialNumber = null;
            pinBlock = null;
            // Selection fields reset to -1 rather than 0, so a cleared entry stays distinguishable
            // from a received 0.
            amountConfirmed = -1;
            accountSelected = -1;
            cashbackSelected = -1;
            tipSelected = -1;
            surchargeSelected = -1;
        }
    }

    public class VFIDiagnostics {
        public String ctlsReaderFirmwareVersion;
        public String emvVersion;
        public String osversion;
        public String pinpadSerialNumber;
        public String vspVersion;
        public String vxciVersion;
        public String xpiVersion;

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
     * EMV authorization result with its emv tags
     */
    public class VFIEMVAuthorization {
        public HashMap<String, byte[]> emvTags;
        public int pinSuccessful;

        public void Clear() {
            pinSuccessful = 0;
            emvTags = null;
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

    /**
     * contains emv tags
     */
    public class VFIEMVTags {
        public HashMap<String, byte[]> emvTags;

        public void Clear() {
            emvTags = null;
        }
    }

    public class VFIEncryptionData {
        public int accountSelection;
        public byte[] macBlock;
        public byte[] pinBlock;
        public String pinBlockStr;
        public String serialNumber;

        public void Clear() {
            macBlock = null;
            pinBlock = null;
            pinBlockStr = null;
            serialNumber = null;
            accountSelection = 0;
        }
    }

    /**
     * contains software version for keypad
     */
    public class VFIKeypadVersion {
        public String BootloaderMajor;
        public String BootloaderMinor;
        public String FirmwareMajor;
        public String FirmwareMinor;
        public String Processor;

        public void Clear() {
            Processor = null;
            BootloaderMajor = null;
            BootloaderMinor = null;
            FirmwareMajor = null;
            FirmwareMinor = null;
        }
    }

    /**
     * contains software version and platform details
     */
    public class VFISoftwareVersion {
        public String AppBuild;
        public String AppMajor;
        public String AppMinor;
        public String OSID;
        public String OSPlatform;
        public String OSSubVersion;
        public String OSVersion;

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
     * returnResponseCode waits on this object. The wait ends before its timeout only when another
     * thread notifies it.
     */
    public Object lockCode = new Object();
    public Object lockCode2 = new Object();

    // Status of the last command; set to -5 when a command could not be built or sent
    public int responseCode = 0;					///< This is the response code returned from the last command

    public BCS_RESPONSE bcsResponse = new BCS_RESPONSE();

    public String _keyLoadErrorCode = "";

    public VFIDiagnostics vfiDiagnostics = new VFIDiagnostics();
    public VFISoftwareVersion vfiSoftwareVersion = new VFISoftwareVersion();
    public VFIDataEntry vfiDataEntry = new VFIDataEntry();
    public VFIEncryptionData vfiEncryptionData = new VFIEncryptionData();
    public VFIEMVCompletionData vfiEMVCompletionData = new VFIEMVCompletionData();
    public VFIEMVAuthorization vfiEMVAuthorization = new VFIEMVAuthorization();
    public VFIEMVTags vfiEMVTags = new VFIEMVTags();
    public VFICardData vfiCardData = new VFICardData();
    public VFIKeypadVersion vfiKeypadVersion = new VFIKeypadVersion();
    /**
     * E06 clears this before each PKI ciphered data request.
     */
    public VFICipheredData vfiCipheredData = new VFICipheredData();

    public String sStringResponse = "";
    public int batteryPercent = 0;
    // The following two booleans are used to indicate some facts about the response to particular commands
    public boolean hostPowerMode = false;		// G09
    public String promptResponse = "";
    public String sCAPKFile = "";
    public boolean bypassParsing = false;
    public boolean keypadStateON = false;		// G13


    public String EParms = "";
    public String TGKData = "";
    public ArrayList<byte[]> C2Array = new ArrayList<byte[]>();

    public double currentSurcharge = 0.0;

    // Lock time for the current command (3000 = 3 secs.)
    private int myLockCode = 31000;


    Q q = new Q();
    boolean newPacket = false;
    int lastLRC = 0;

    // Set while a response from the device is awaited
    boolean waitingForResponse = false;
    int uTimeout = 15;

    boolean testMessaging = false; // If true, this flag will make it so
                                        // that commands will not
                                        // wait for a response
    byte[] testMessage = null;

    public XPI() {
        _XPI();
    }

    public XPI(String BTName) {
        // Assigned before _XPI runs, so the setup steps can see the name.
        _btName = BTName;
        _XPI();
    }

    private void _XPI() {

        checkBTConnection();

        includeAllBarcodeTypes();
    }

    /**
     * Static, so both timeouts are shared by all XPI instances.
     */
    // _pinTimeout: Number of seconds to wait for a
                                        // Z62 response (default = 15)
    static int _displayTimeout = 15, _pinTimeout = 15;

    boolean _beep = false;
    private boolean _sendDataWait = false;
    private int _sendDataWaitMS = 0;

    boolean _enableSoftTrigger = true;
    boolean _scanButtonMode = false;
    boolean triggerScannerON = false;
    BCS_BUTTON lastLevel = BCS_BUTTON.LEVEL;
    boolean triggerON = false;
    BCS_TRIGGER _lastTrigger = BCS_TRIGGER.RELEASED;

    public class ParseISCPException extends Exception {

        public final static int MISSING_STX_CODE = 0;
        public final static String MISSING_STX_MESSAGE = "No STX found at beginning of payload";
        public final static int MISSING_ETX_CODE = 1;
        public final static String MISSING_ETX_MESSAGE = "No ETX found at end of payload";
        public final static int CHECKSUM_FAILED_CODE = 2;
        public final static String CHECKSUM_FAILED_MESSAGE = "Payload failed checksum";

        private static final long serialVersionUID = 9096670278018447273L;
        String message;
        int code;

        /**
         * The text is kept only in the message field and is not passed to super, so getMessage()
         * returns null. An unknown code leaves message null.
         */
        public ParseISCPException(int code) {
            this.code = code;
            switch (code) {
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

    /**
     * Without a chat service, the given device is not used. checkBTConnection creates the service
     * and connects to a paired device instead.
     */
    public void startBTConnection(BluetoothDevice myDevice) {
        Log.d("startBTConnection", "Connecting to " + myDevice.getName());
        Log.d("startBTConnection", "Bonded state " + myDevice.getBondState());

        if (mChatService != null) {
            mChatService.connect(myDevice, this);
        } else {
            checkBTConnection();
        }
    }

    public void startBTConnection(String MacAddress) {


        if (mChatService != null) {
            BluetoothDevice myDevice = mBluetoothAdapter
                    .getRemoteDevice(MacAddress);
            mChatService.connect(myDevice, this);
        } else {
            checkBTConnection();
        }

    }

    public String SDK_Version() {
        return Gateway.sdkVersion;
    }

    /**
     * Nothing happens when Build.MANUFACTURER is "unknown". The first match in the bonded set is
     * used, and that set's iteration order is not defined.
     */
    public void connectToPairedDevice() {
        if (!Build.MANUFACTURER.equals("unknown")) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() != 0) {
                Object[] ar = pairedDevices.toArray();

                for (int x = 0; x < pairedDevices.size(); x++) {
                    BluetoothDevice bt = (BluetoothDevice) ar[x];
                    // An empty _btName matches names containing "VFI-PWM" or "MPM-100". Otherwise
                    // the name must start with _btName.
                    if (_btName.length() == 0) {
                        if (bt.getName().contains("VFI-PWM") || bt.getName().contains("MPM-100")) {
                            startBTConnection(bt);
                            return;
                        }
                    } else {
                        if (bt.getName().startsWith(_btName)) {
                            startBTConnection(bt);
                            return;
                        }
                    }

                }
            }
        }
    }

    /**
     * This throws ArrayIndexOutOfBoundsException if start + length runs past the end of b.
     */
    public byte[] trimByte(byte[] b, int start, int length) {
        byte[] newB = new byte[length];

        for (int x = 0; x < length; x++) {
            newB[x] = b[x + start];
        }

        return newB;
    }

    public String byteToString(byte[] b) {

        if (b == null)
            return "";
        if (b.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();

        for (int x = 0; x < b.length; x++) {
            sb.append((char) b[x]);
        }

        return sb.toString();

    }

    public String[] splitter(byte[] orig, int sep) {
        Vector<String> nodes = new Vector<>();
        // Parse nodes into vector
        String original = byteToString(orig);
        String separator = "" + (char) sep;
        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement(original);

        // Create split string array
        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = nodes.elementAt(loop);
                System.out.println(result[loop]);
            }
            return result;
        } else {
            return result;
        }
    }

    public String[] splitter(String original, int sep) {
        Vector<String> nodes = new Vector<>();
        // Parse nodes into vector
        String separator = "" + (char) sep;
        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement(original);

        // Create split string array
        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = nodes.elementAt(loop);
                System.out.println(result[loop]);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * This keeps empty fields, including a trailing one, so "a,,b," gives a, "", b, "". The result
     * always has at least one element. An empty separator makes indexOf return 0 each time and the
     * loop never ends.
     */
    public String[] splitter(String original, String separator) {
        Vector<String> nodes = new Vector<>();
        // Parse nodes into vector
        int index = original.indexOf(separator);
        while (index >= 0) {
            nodes.addElement(original.substring(0, index));
            original = original.substring(index + separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement(original);

        // Create split string array
        String[] result = new String[nodes.size()];
        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = nodes.elementAt(loop);
                System.out.println(result[loop]);
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * This does nothing once a chat service exists. BT_Available is only ever set to true here.
     */
    public void checkBTConnection() {
        if (mChatService == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter != null) {
                BT_Available = true;
            }
            // Initialize the BluetoothChatService to perform bluetooth connections
            if (mChatService == null) {
                mChatService = new BluetoothChatService(this, mHandler);
                connectToPairedDevice();
            }
        }
    }

    public void sendDataAndWaitLRC(String command, int channel, int wait_ms) {
        _sendDataWait = true;
        _sendDataWaitMS = wait_ms;
        sendDataLRC(command, channel);
        returnResponseCode(false);
    }

    public void sendDataLRC(String command, int channel) {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        try {
            cmd.write(command.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendDataLRC(cmd, channel);
    }

    public void sendDataAndWaitLRC(ByteArrayOutputStream command, int channel, int wait_ms) {
        _sendDataWait = true;
        _sendDataWaitMS = wait_ms;
        sendDataLRC(command, channel);
        returnResponseCode(false);
    }


    /**
     * lastChannel is a local that always starts at 0, so any nonzero channel gets an "=N" select
     * message before every frame.
     */
    public void sendDataLRC(ByteArrayOutputStream command, int channel) {
        int lastChannel = 0;
        int lastInputChannel = 0;
        try {
            // A fixed 100 ms pause is taken before every send, and any interruption during it is
            // ignored.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
        }

        if (channel != lastChannel) {
            sendMessage("=" + String.valueOf(channel));
        }
        byte[] pu8Msg = wrap(command, channel);
        // A command that waits reads -3 until its answer sets the code, even an answer that comes
        // before returnResponseCode starts to wait.
        if (waitingForResponse)
            responseCode = Error_FrameworkTimeout;
        sendMessage(pu8Msg);
    }

    /**
     * Channel 3 gets the escaped bytes with no framing. Any other channel gets 2, the escaped
     * command, 3, then the LRC. For "A=B" on channel 2 the frame is 02 'A' '=' '=' 'B' 03 LRC.
     */
    public static byte[] wrap(ByteArrayOutputStream command, int channel) {
        ByteArrayOutputStream pu8Msg = new ByteArrayOutputStream();

        byte[] escapedCommand = escape(command, (byte) '=', 61);

        switch (channel) {
            case ChannelId.BARCODE:
                pu8Msg.write(escapedCommand, 0, escapedCommand.length);
                break;
            default:
                pu8Msg.write(2);
                // The LRC is computed over the command before escaping, not over the doubled '='
                // bytes that are actually sent.
                byte u8LRC = XPI.calculateLRC(command);
                pu8Msg.write(escapedCommand, 0, escapedCommand.length);
                pu8Msg.write(3);
                pu8Msg.write(u8LRC);
                // A trailing LRC equal to '=' is doubled, the same as any '=' inside the body.
                if (u8LRC == '=')
                    pu8Msg.write(u8LRC);
                break;
        }

        return pu8Msg.toByteArray();
    }

    public static byte[] wrap(byte[] command, int channel) {
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();
        try {
            tmp.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return XPI.wrap(tmp, channel);
    }

    public static byte[] dataLinkEscape(ByteArrayOutputStream data) {
        return XPI.dataLinkEscape(data.toByteArray());
    }

    /**
     * Bytes 2, 3 and 16 become 16 followed by the byte plus 64. So 0x02 becomes 10 42, and 0x10
     * becomes 10 50.
     */
    public static byte[] dataLinkEscape(byte[] data) {
        ByteArrayOutputStream newCmd = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {

            if (data[i] == 2 || data[i] == 3 || data[i] == 16) {
                try {
                    newCmd.write(new byte[]{16, (byte) (data[i] + 64)});
                } catch (IOException e) {
                }
            } else {
                newCmd.write(data[i]);
            }
        }
        return newCmd.toByteArray();
    }

    public static byte[] dataLinkUnEscape(ByteArrayOutputStream data) {
        return XPI.dataLinkUnEscape(data.toByteArray());
    }

    public static byte[] dataLinkUnEscape(byte[] data) {
        ByteArrayOutputStream newCmd = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {

            if (data[i] == 16) {
                // A 16 as the last byte reads past the end and throws
                // ArrayIndexOutOfBoundsException.
                newCmd.write(data[++i] - 64);
            } else {
                newCmd.write(data[i]);
            }
        }
        return newCmd.toByteArray();
    }

    public static byte[] calculateISCPChecksum(ByteArrayOutputStream data) {
        return XPI.calculateISCPChecksum(data.toByteArray());
    }

    /**
     * This is a weighted sum of signed bytes, where each byte is multiplied by its distance from
     * the end. For {1,2,3} the sum is 1*3 + 2*2 + 3*1 = 10. Bytes of 0x80 and above subtract.
     */
    public static byte[] calculateISCPChecksum(byte[] data) {
        ByteArrayOutputStream newCmd = new ByteArrayOutputStream();
        int sum = 0;
        // Input of zero or one byte gives a sum of 0.
        if (data.length > 1) {
            int vlen = data.length;
            for (int x = 0; x < vlen; x++) {
                sum = sum + (data[x] * (vlen - x));

            }
        }

        XPI.writeShortToByteArray(newCmd, sum);

        return newCmd.toByteArray();

    }

    public static byte[] wrapISCP(ByteArrayOutputStream data) {
        return XPI.wrapISCP(data.toByteArray());
    }

    /**
     * The frame is laid out as 2, the data, the checksum bytes, then 3. No DLE escaping is applied
     * here.
     */
    public static byte[] wrapISCP(byte[] data) {
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        ByteArrayOutputStream beforeDLE = new ByteArrayOutputStream();
        beforeDLE.write(data, 0, data.length);

        byte[] sum = XPI.calculateISCPChecksum(data);
        beforeDLE.write(sum, 0, sum.length);

        ret.write(2);
        ret.write(beforeDLE.toByteArray(), 0, beforeDLE.toByteArray().length);
        ret.write(3);

        return ret.toByteArray();
    }

    public byte[] unWrapISCP(ByteArrayOutputStream data)
            throws ParseISCPException {
        return this.unWrapISCP(data.toByteArray());
    }

    /**
     * The frame is expected as STX, payload, two checksum bytes, ETX. For a 7-byte frame, the
     * payload is indices 1 to 3. This is an instance method because ParseISCPException is an inner
     * class and needs an enclosing XPI.
     */
    public byte[] unWrapISCP(byte[] data) throws ParseISCPException {
        if (data[0] != 2) {
            throw new ParseISCPException(ParseISCPException.MISSING_STX_CODE);
        }
        if (data[data.length - 1] != 3) {
            throw new ParseISCPException(ParseISCPException.MISSING_ETX_CODE);
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // An empty array fails at data[0] before this line. A frame shorter than 4 bytes gives a
        // negative length here and throws IndexOutOfBoundsException.
        payload.write(data, 1, data.length - 4);

        byte[] sum = XPI.calculateISCPChecksum(payload);

        if (sum[0] != data[data.length - 3]
                || sum[1] != data[data.length - 2]) {
            throw new ParseISCPException(ParseISCPException.CHECKSUM_FAILED_CODE);
        }

        return payload.toByteArray();
    }

    public static byte[] escape(ByteArrayOutputStream command,
                                byte charToEscape, int escapeChar) {
        return escape(command.toByteArray(), charToEscape, escapeChar);
    }

    /**
     * Every '=' byte is written twice. The loop tests for '=' whatever charToEscape and escapeChar
     * are.
     */
    public static byte[] escape(byte[] command, byte charToEscape,
                                int escapeChar) {
        ByteArrayOutputStream pu8Msg = new ByteArrayOutputStream();
        for (int i = 0; i < command.length; i++) {
            pu8Msg.write(command[i]);
            if (command[i] == '=')
                pu8Msg.write('=');
        }
        return pu8Msg.toByteArray();
    }

    /**
     * The char is widened to int, so passing '2' selects channel 50, not 2.
     */
    public void sendDataLRC(byte[] command, char channel) {

        ByteArrayOutputStream cmd = new ByteArrayOutputStream();

        try {
            cmd.write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendDataLRC(cmd, channel);
    }

    /**
     * Flattens a BER-style TLV buffer into a map keyed by uppercase tag hex. Parsing stops quietly
     * at the first truncated or malformed element, and the caller gets whatever was parsed before
     * it.
     */
    public HashMap<String, byte[]> processTLV(byte[] bytes) {
        HashMap<String, byte[]> tags = new HashMap<>();
        // C2Array is rebuilt on every call, so it only ever holds the C2 values from the most
        // recent buffer.
        C2Array.clear();
        int vlen = bytes.length;
        int position = 0;
        int tagLength;
        String currentTag;
        String currentTagHex;
        byte[] b = new byte[1];
        parse:
        while (position < vlen) {
            currentTag = "";
            String combined = "";

            // A first byte with all five low bits set starts a two-byte tag, for example 9F 02.
            // Only one following byte is taken, so longer tags are not supported.
            if ((bytes[position] & 0x1F) == 0x1F) {
                b[0] = bytes[position];
                currentTag += ToHexString(b);
                position++;
                if (position >= vlen) {
                    break;
                }
                b[0] = bytes[position];
                currentTag += ToHexString(b);
                position++;
            } else {
                b[0] = bytes[position];
                currentTag += ToHexString(b);
                position++;
            }
            if (position >= vlen) {
                break;
            }
            // 0x81 (-127) means the next byte is the length. 0x82 (-126) means the next two bytes
            // are the length, big-endian, so 82 01 04 gives 260. Any other byte is the length
            // itself.
            switch (bytes[position]) {
                case -127:
                    if (position + 1 >= vlen) {
                        break parse;
                    }
                    tagLength = bytes[position + 1] & 0xFF;
                    position += 2;
                    break;
                case -126:
                    if (position + 2 >= vlen) {
                        break parse;
                    }
                    tagLength = ((bytes[position + 1] & 0xFF) * 256)
                            + (bytes[position + 2] & 0xFF);
                    position += 3;
                    break;
                default:
                    tagLength = bytes[position];
                    position++;
                    break;
            }
            // Single length bytes from 0x80 to 0xFF, other than 81 and 82, are negative as Java
            // bytes and end the parse.
            if (tagLength < 0) {
                break;
            }

            currentTagHex = currentTag.toUpperCase();
            // Values of tags whose hex starts with E are not skipped. Their contents are parsed
            // next as nested tags, so the children end up in the same flat map.
            if (!currentTagHex.startsWith("E")) {
                // A value that runs past the end of the buffer ends the parse rather than being
                // read short.
                if (tagLength > vlen - position) {
                    break;
                }
                for (int y = 0; y < tagLength; y++) {
                    b[0] = bytes[position];
                    combined += ToHexString(b);
                    position++;
                }
                if (currentTagHex.length() > 0) {
                    // C2 may occur more than once, so its values are kept in order in a list. A
                    // repeated tag of any other kind overwrites the earlier value in the map.
                    if (currentTagHex.equals("C2")) {
                        C2Array.add(FromHexString(combined));
                    } else {

                        tags.put(currentTagHex, FromHexString(combined));
                    }
                }
            }
        }
        return tags;
    }


    public void sendMessage(String message) {
        sendMessage(message.getBytes());
    }

    /**
     * Sends a message.
     *
     * @param message The bytes to send.
     */
    public void sendMessage(ByteArrayOutputStream message) {
        sendMessage(message.toByteArray());

    }

    /**
     * With testMessaging set, the bytes are only stored in testMessage and nothing is written.
     * With no chat service, the message is dropped without notice.
     */
    public void sendMessage(byte[] message) {

        // Check that we're actually connected before trying anything
        if (testMessaging) {
            testMessage = message;
        } else {

            if (mChatService != null) {
                // Any state other than 3 is reported through notifyDownloadInfoDel as not
                // connected, and nothing is written.
                if (mChatService.getState() != 3) {

                    notifyDownloadInfoDel("Bluetooth Device Not Connected");

                    return;
                }

                // Check that there's actually something to send
                if (message.length > 0) {
                    mChatService.write(message);

                    // Only messages longer than 3 bytes block, for up to one second on lockCode2
                    // or less if another thread notifies it. A channel select such as "=2" or
                    // "=10" never blocks.
                    if (message.length > 3) {
                        synchronized (lockCode2) {
                            try {
                                lockCode2.wait(1000L);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        }

    }


    public void SetcommDataDel(CommDataDel value) {
        _commDataDel = value;
    }

    public void SetDownloadBytesDel(DownloadBytesDel value) {
        _downloadBytesDel = value;
    }

    public void SetDownloadInfoDel(DownloadInfoDel value) {

        _downloadInfoDel = value;

    }

    public void SetMsrDataDel(MSRDataDel value) {
        _msrDataDel = value;
    }

    public void SetBarcodeTriggerEventDel(BarcodeTriggerEventDel value) {
        _barcodeTriggerEventDel = value;
    }

    public void SetBarcodeScanDataDel(BarcodeScanDataDel value) {
        _barcodeScanDataDel = value;
    }

    /**
     * Each entry is written as the key left-padded with '0' to 4 characters, the value length as 3
     * decimal digits, then the raw value bytes. A 6-byte 9F02 gives "9F02006" followed by 6 chars.
     * Entries come out in HashMap order.
     */
    public String encodeTags(HashMap<String, byte[]> transactionMap) {
        //convert map into string

        Set<Map.Entry<String, byte[]>> s = transactionMap.entrySet();
        Iterator<Map.Entry<String, byte[]>> it = s.iterator();

        // Dump every value in the HashMap
        StringBuilder sb = new StringBuilder();

        while (it.hasNext()) {
            Map.Entry<String, byte[]> m = it.next();
            String key = m.getKey();
            byte[] value = m.getValue();

            int Length = value.length;


            // Keys longer than 4 characters and lengths of 1000 or more are not truncated, so
            // those fields grow wider than the fixed widths.
            if (key.length() == 0)
                sb.append("0000");
            else if (key.length() == 1)
                sb.append("000");
            else if (key.length() == 2)
                sb.append("00");
            else if (key.length() == 3)
                sb.append("0");

            sb.append(key);

            if (Length < 10)
                sb.append("00");
            else if (Length < 100)
                sb.append("0");


            sb.append(String.valueOf(Length));

            sb.append(byteToString(value));

        }

        return sb.toString();

    }

    /**
     * This sets both flags. noBlockingNextCommand changes only dontBlock, which leaves
     * dontBlockAll as it was.
     */
    public void noBlockingAllCommands(boolean _dontBlock) {
        dontBlockAll = _dontBlock;
        dontBlock = _dontBlock;
    }

    public void noBlockingNextCommand(boolean _dontBlock) {
        dontBlock = _dontBlock;
    }

    public int connectionTest(int uTimeout) {


        return _11(uTimeout);
    }

    public int _11(int uTimeout) {
        currentCommand = "_11";
        waitingForResponse = true;
        sendDataLRC("11", ChannelId.XPI);
        myLockCode = 3000;


        return this.returnResponseCode(false);
    }

    public int setROSParams(int uFloorLimit, int uThresh, int uTarget, int uPercent) {


        return C18(uFloorLimit, uThresh, uTarget, uPercent);
    }

    public int C18(int uFloorLimit, int uThresh, int uTarget, int uPercent) {
        currentCommand = "C18";
        waitingForResponse = true;
        // Fields are zero-padded to 18, 18, 6 and 6 digits, which makes 51 characters with the
        // prefix. A negative value gives a '-' inside the width, and a value too big for its width
        // widens the field.
        sendDataLRC("C18" + String.format("%018d", uFloorLimit) + String.format("%018d", uThresh) + String.format("%06d", uTarget) + String.format("%06d", uPercent), ChannelId.XPI);
        myLockCode = 3000;

        return this.returnResponseCode(false);
    }

    public int setEMVTag(String sTag, byte[] sValue) {

        return C19(sTag, sValue);
    }

    public int C19(String sTag, byte[] sValue) {
        currentCommand = "C19";
        waitingForResponse = true;
        StringBuilder sb = new StringBuilder();

        sb.append("C19");
        // The tag is left-padded with '0' to 4 characters, as in encodeTags.
        if (sTag.length() == 0) {
            sb.append("0000");
        }
        if (sTag.length() == 1) {
            sb.append("000");
        }
        if (sTag.length() == 2) {
            sb.append("00");
        }
        if (sTag.length() == 3) {
            sb.append("0");
        }
        sb.append(sTag);
        if (sValue.length == 0) {
            sb.append("00");
        } else if (sValue.length < 10) {
            sb.append("00");
        } else if (sValue.length < 100) {
            sb.append("0");
        }
        sb.append(String.valueOf(sValue.length));
        sb.append(XPI.this.byteToString(sValue));

        sendDataLRC(sb.toString(), ChannelId.XPI);
        myLockCode = 3000;

        return this.returnResponseCode(false);
    }

    public int getEMVTag(String sTag) {
        return C20(sTag);


    }

    public int C20(String sTag) {
        currentCommand = "C20";
        waitingForResponse = true;
        // Cleared before sending so an earlier tag's response cannot be read as this one.
        getEMVTagResponse = null;
        sendDataLRC("C2001" + sTag, ChannelId.XPI);
        myLockCode = 3000;

        return this.returnResponseCode(false);
    }

    public int setEMVTags(String[] tag, String[] value) {

        // Returns -5 for empty or mismatched arrays. A duplicated tag keeps only its last value.
        if (tag.length == 0 || tag.length != value.length) {
            return Error_BadData;
        }

        HashMap<String, byte[]> maptags = new HashMap<>();
        for (int x = 0; x < tag.length; x++) {
            maptags.put(tag[x], value[x].getBytes());
        }


        return C21(maptags);
    }

    public int setEMVTags(HashMap<String, byte[]> maptags) {

        return C21(maptags);
    }

    /**
     * An empty map returns -5 before currentCommand or waitingForResponse are touched.
     */
    public int C21(HashMap<String, byte[]> maptags) {
        if (maptags.size() == 0) {
            return Error_BadData;
        }
        currentCommand = "C21";
        waitingForResponse = true;
        String tags = encodeTags(maptags);

        // The tag count is sent as two digits, so 5 becomes "05". Counts of 100 or more are sent
        // as three digits.
        if (maptags.size() < 10) {
            sendDataLRC("C210" + String.valueOf(maptags.size()) + tags, ChannelId.XPI);
        } else {
            sendDataLRC("C21" + String.valueOf(maptags.size()) + tags, ChannelId.XPI);
        }
        myLockCode = 3000;

        return this.returnResponseCode(false);
    }

    public int writeToScriptFile(int iScriptID, boolean bClear, int iNumScripts, byte[] pu8Data) {

        return C25(iScriptID, bClear, iNumScripts, pu8Data);
    }

    public int writeToScriptFile(int iScriptID, boolean bClear, int iNumScripts, String sData) {

        return this.C25(iScriptID, bClear, iNumScripts, sData);
    }

    public int C25(int iScriptID, boolean bClear, int iNumScripts, byte[] pu8Data) {
        return this.C25(iScriptID, bClear, iNumScripts, ToHexString(pu8Data));
    }

	public int C25(int iScriptID, boolean bClear, int iNumScripts, String sData)
	{
		int response = 101;
		// Local command string; the currentCommand field is left unchanged by this command
		String currentCommand = "";
		waitingForResponse = true;
		
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

		if ((iScriptID >= 0 && iScriptID <= 99) && (iNumScripts >= 0 && iNumScripts <= 99) && (sData != null))
		{
			try
			{
				pu8Data.write(currentCommand.getBytes());

				pu8Data.write(String.format("",iScriptID).getBytes());

				pu8Data.write((bClear) ? 0x30:0x31);
				pu8Data.write(String.format("",iNumScripts).getBytes());
				pu8Data.write(String.format("", (sData.length() / 2)).getBytes());
				pu8Data.write(sData.getBytes());
			}
			catch (IOException e)
			{
				responseCode = Error_BadData;
				return (response);
			}

			sendDataLRC(pu8Data, ChannelId.XPI);

			myLockCode=3000;
			response = returnResponseCode(false);
		}
		else
		{
			responseCode = Error_BadData;
		}

		return (response);
	}

	/**
	 * Top level command to prompt cardholder for transaction data.
	 * @see #C30(int,int,double,double) C30
	 *
	 * @param iTimeout Time (in seconds) for all prompts to complete.  Must not be 0.
	 * @param iLangCode Language code for cardholder prompting.
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other/Cashback amount (in units of currency used by the host).  Must not be negative.
	 * @return Error code or 0 if success
	 */
	public int getCardData(int iTimeout, int iLangCode, double dAmount, double dOtherAmount)
	{
		return (C30(iTimeout, iLangCode, dAmount, dOtherAmount));
	}

	public int C30(int iTimeout, int iLangCode, double dAmount, double dOtherAmount)
	{
		currentCommand = "";
		waitingForResponse = true;
		int response = 0;
		
		responseCode = Error_BadData;

		if (iTimeout == 0)
			return (Error_FrameworkTimeout);

		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		ByteArrayOutputStream pu8Params = new ByteArrayOutputStream();

		if (!((dAmount >= 0) && (dOtherAmount >= 0))) return ( responseCode );

		try
		{
			pu8Params.write(new byte[] {
					
				});

			pu8Params.write(new byte[] {
					
				});

			pu8Params.write(new byte[] {
					(byte) 0xC1,
					3,
					
					IntToBCD(1),
					IntToBCD(2),
					IntToBCD(7)
				});

			pu8Params.write(new byte[] {
					(byte) 0xC1,
					3,
					
					IntToBCD(10),
					IntToBCD(12),
					IntToBCD(13)
				});

			pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					0
				});

			pu8Params.write(new byte[] {
					});

				
			pu8Params.write(new byte[] {
					(byte) 0xC1,
					0
					
				});

			if (dAmount > 0) {
				pu8Params.write(new byte[] {
				});

				String strAmt = (convertToCurrency(dAmount).replace(".", ""));
				int amt = (Integer.valueOf(strAmt));
				byte val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);
				
				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

				

				pu8Params.write(new byte[] {
					});

				amt = (Integer.valueOf((convertToCurrency(dOtherAmount)).replace(".", "")));
				val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

			}


			pu8Data.write(currentCommand.getBytes());		// Add on the command part of the packet

			pu8Data.write(new byte[] {(byte) (pu8Params.size() >> 8), (byte) pu8Params.size()});
			pu8Data.write(pu8Params.toByteArray());
		}
		catch (IOException | NumberFormatException e)
		{
			return (responseCode);
		}

		sendDataLRC(pu8Data, ChannelId.XPI);
		myLockCode=31000;

		myLockCode = ((iTimeout > 0) ? iTimeout * 1000 : 31000);
			
		response = returnResponseCode(false);
		if (vfiCardData.track2 == null)
		{
			response = Error_FrameworkTimeout;
			S00();
		}

		return (response);
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #returnResponseCode(boolean)
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, false, false, false, false, false, false, false, false));
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, false, false, false, false, false, false));
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param bPINTryExceedStatus PIN try exceeded status setting
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, bPINTryExceedStatus, true, false, false, false, false));
	}

	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param bPINTryExceedStatus PIN try exceeded status setting
	 * @param bDisplayAmount Whether to display the transaction amount on the PIN pad
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus, bDisplayAmount));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, bPINTryExceedStatus, true, bDisplayAmount, true, false, false));
	}


	/**
	 * Initiates the card authorization process for the current transaction.
	 * @see #C32
	 *
	 * @param dAmount Base transaction amount (in units of currency used by the host).  Must not be negative.
	 * @param dOtherAmount Other amount (in units of currency used by the host).  Must not be negative.
	 * @param iMerchantDecision Merchant decision to send to the terminal.
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param bPINTryExceedStatus PIN try exceeded status setting
	 * @param bDisplayAmount Whether to display the transaction amount on the PIN pad
	 * @param bDisplayAppExpired Application expired setting
	 * @return Error code or 0 if success
	 */
	public int cardAuthorization(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount, boolean bDisplayAppExpired)
	{
		return (C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, bPINTryExceedStatus, bDisplayAmount, bDisplayAppExpired));
	}

	public int C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bPINTryExceedStatus, boolean bDisplayAmount, boolean bDisplayAppExpired)
	{
		return (_C32(dAmount, dOtherAmount, iMerchantDecision, psTags, bDisplayResult, true, bPINTryExceedStatus, true, bDisplayAmount, true, bDisplayAppExpired, true));
	}

	private int _C32(double dAmount, double dOtherAmount, int iMerchantDecision, String[] psTags, boolean bDisplayResult, boolean bUseDisplayResult, boolean bPINTryExceedStatus, boolean bUsePINTryExceedStatus, boolean bDisplayAmount, boolean bUseDisplayAmount, boolean bDisplayAppExpired, boolean bUseDisplayAppExpired)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		if ((dAmount >= 0) && (dOtherAmount >= 0) && (psTags != null) && (psTags.length > 0))
		{
			getResponse = true;

			try
			{
				ByteArrayOutputStream pu8Tags = RetrieveTags(psTags);

				ByteArrayOutputStream pu8Params = new ByteArrayOutputStream();

				pu8Params.write(new byte[] {
					});

				String strAmt = (convertToCurrency(dAmount).
									replace(".", ""));
				long amt = Long.valueOf(strAmt);
				byte val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

				pu8Params.write(new byte[] {
					});

				amt = (Long.valueOf(convertToCurrency(dOtherAmount).replace(".", "")));
				val = (byte) (amt >> 24 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 16 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt >> 8 & 0xFF);
				pu8Params.write(val);

				val = (byte) (amt & 0xFF);
				pu8Params.write(val);

				pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					0
					});

				pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					0
					});

				pu8Params.write(new byte[] {
					(byte) 0xC1,
					1,
					
					(byte) iMerchantDecision
					});

				if (bUseDisplayResult) {
					pu8Params.write(new byte[] {
					});
				}

				if (bUsePINTryExceedStatus) {
					pu8Params.write(new byte[] {
					});
				}

				if (bUseDisplayAmount) {
					pu8Params.write(new byte[] {
					});
				}

				if (bUseDisplayAppExpired) {
					pu8Params.write(new byte[] {
					});
				}

				pu8Params.write(0xE1);
				
				pu8Params.write((byte) pu8Tags.size());
				
				pu8Params.write(pu8Tags.toByteArray());

				ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

				pu8Data.write(currentCommand.getBytes());
				
				pu8Data.write(new byte[] {(byte) (pu8Params.size() >> 8), (byte) pu8Params.size()});
				pu8Data.write(pu8Params.toByteArray());

				sendDataLRC(pu8Data, ChannelId.XPI);		// Issue the command
			}
			catch (IOException e)
			{
				getResponse = false;
				responseCode = Error_BadData;
			}
		}
		else
		{
			responseCode = Error_BadData;
		}

		myLockCode=31000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Completes a host online transaction.
	 *
	 * @param iHostDecision Host decision
	 * @param bDisplayResult Whether to display the result message on the PIN pad
	 * @param tags Hash Map of EMV tag values to send to the terminal.
	 * @return Error code or 0 if success
	 */
	public int completeOnlineEMV(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags)
	{
		return (C34(iHostDecision, bDisplayResult, tags));
	}

	public int C34(int iHostDecision, boolean bDisplayResult, HashMap<String, byte[]> tags)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		if (tags != null)
		{
			try
			{
				pu8Data.write(currentCommand.getBytes());

				ByteArrayOutputStream pu8Params = EncodeTagsC34(tags);

				data.write(new byte[] {
					(byte) 0xC1,
					1,
					(byte) iHostDecision
					});

				data.write(new byte[] {
					(byte) 0xC1,
					1,
					
					(byte) ((bDisplayResult) ? 1 : 0),
					(byte) 0xe1
					});

				data.write((byte) pu8Params.size());
				data.write(pu8Params.toByteArray());

				pu8Data.write(new byte[] {(byte) (data.size() >> 8), (byte) data.size()});
				pu8Data.write(data.toByteArray());
			}
			catch (IOException e)
			{
				responseCode = Error_BadData;
				return (returnResponseCode(true));
			}

			sendDataLRC(pu8Data, ChannelId.XPI);
			getResponse = true;
		}
		else
		{
			responseCode = Error_BadData;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Requests the values of the given EMV tags from the terminal.
	 *
	 * @param psTags EMV tags to be returned to the calling application.  Must not be empty.
	 *
	 * @return Error code or 0 if success
	 */
	public int getEMVTags(String[] psTags)
	{
		return (C36(psTags));
	}

	public int C36(String[] psTags)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Tags, pu8Param;

		if ((psTags != null) && (psTags.length > 0))
		{
			try
			{
				pu8Tags = RetrieveTags(psTags);

				pu8Param = new ByteArrayOutputStream();

				pu8Param.write(new byte[] {(byte) 0xE1, (byte)pu8Tags.size() });
				pu8Param.write(pu8Tags.toByteArray());

				ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();

				pu8Data.write(currentCommand.getBytes());

				pu8Data.write(new byte[]{(byte) (pu8Param.size() >> 8), (byte) pu8Param.size()});
				pu8Data.write(pu8Param.toByteArray());

				sendDataLRC(pu8Data, ChannelId.XPI);
				getResponse = true;
			}
			catch (IOException e)
			{
				responseCode = Error_BadData;
			}
		}
		else
		{
			responseCode = Error_BadData;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Creates a Certification Authority Public Key (CAPK) record in the terminal.
	 *
	 * @param sRID Registered ID for the public key.
	 * @param iPKIndex Index key for the public key.
	 * @param pu8Modulus Modulus of the public key.
	 * @param pu8Exponent Exponent of the public key.
	 * @param pu8Checksum Checksum of the key.  Must be 20 bytes long.
	 * @param expiryDate Date when key expires.
	 * @return Error code or 0 if success
	 */
	public int createCAPK(String sRID, int iPKIndex, byte[] pu8Modulus, byte[] pu8Exponent, byte[] pu8Checksum, Date expiryDate)
	{
		return (D11(sRID, iPKIndex, pu8Modulus, pu8Exponent, pu8Checksum, expiryDate));
	}

	public int D11(String sRID, int iPKIndex, byte[] pu8Modulus, byte[] pu8Exponent, byte[] pu8Checksum, Date expiryDate)
	{
		currentCommand = "";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Data;
		ByteArrayOutputStream data;

		if ((sRID != null) && (pu8Modulus != null) && (pu8Exponent != null) && (pu8Checksum != null)
			&& (pu8Checksum.length == 20) && (expiryDate != null))
		{
			try
			{
				String sPKIndex = String.valueOf(iPKIndex);

				pu8Data = new ByteArrayOutputStream();

				pu8Data.write(currentCommand.getBytes());

				data = new ByteArrayOutputStream();
				data.write(String.format("", sRID.length()).getBytes());
				data.write(sRID.getBytes());
				data.write(String.format("", sPKIndex.length()).getBytes());
				data.write(sPKIndex.getBytes());
				data.write(String.format("", pu8Modulus.length).getBytes());
				data.write(pu8Modulus);
				data.write(String.format("", pu8Exponent.length).getBytes());
				data.write(pu8Exponent);
				data.write(pu8Checksum);

				data.write((byte)0x1C);				// Field separator, followed by the expiry day, month and year (last two digits)

				data.write(String.format("", expiryDate.getDate()).getBytes());
				data.write(String.format("", expiryDate.getMonth() + 1).getBytes());
				data.write(String.format("", expiryDate.getYear() % 100).getBytes());

				pu8Data.write((byte)(data.size() >> 8));
				pu8Data.write((byte)(data.size()));
				pu8Data.write(data.toByteArray());

				sendDataLRC(pu8Data, ChannelId.XPI);
				getResponse = true;
			}
			catch (IOException e)
			{
				responseCode = Error_BadData;
			}
		}
		else
		{
			responseCode = Error_BadData;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Clears out all the Certification Authority Public Keys (CAPK) in the terminal.
         *
         * @return Error code or 0 if success
         */
	public int clearCAPK()
	{
		return (D12());
	}

	public int D12()
	{
		currentCommand = "00";
		waitingForResponse = true;
		
		boolean getResponse = true;

			String pu8Data = new String();

			pu8Data = "";

			sendDataLRC(pu8Data, ChannelId.XPI);

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Updates the particular AID record in the terminal, allowing the calling application to modify AID properties.
	 *
	 * @param iRecNo AID record number
	 * @param iAIDNo AID number
	 * @param bPartialNameMatch Whether or not partial selection is supported.
	 * @param pu8SupportedAID Supported AID, at most 32 bytes.
	 * @param pu8TermAVN Terminal application version number, at most 6 bytes.
	 * @param pu8Term2ndAVN Second terminal application version number, at most 6 bytes.
	 * @param sRecommendedAIDName Recommended AID name, at most 16 characters.
	 * @return Error code or 0 if success
	 */
	public int updateAIDRecord(int iRecNo, int iAIDNo, boolean bPartialNameMatch, byte pu8SupportedAID[], byte pu8TermAVN[], byte pu8Term2ndAVN[], String sRecommendedAIDName)
	{
		return (D13(iRecNo, iAIDNo, bPartialNameMatch, pu8SupportedAID, pu8TermAVN, pu8Term2ndAVN, sRecommendedAIDName));
	}

	public int D13(int iRecNo, int iAIDNo, boolean bPartialNameMatch, byte pu8SupportedAID[], byte pu8TermAVN[], byte pu8Term2ndAVN[], String sRecommendedAIDName)
	{
		currentCommand = "00";
		waitingForResponse = true;
		
		boolean getResponse = false;

		ByteArrayOutputStream pu8Data;
		byte flags[] = new byte[4];

		if ((pu8SupportedAID != null) && (pu8SupportedAID.length <= 32)
			&& (pu8TermAVN != null) && (pu8TermAVN.length <= 6)
			&& (pu8Term2ndAVN != null) && (pu8Term2ndAVN.length <= 6)
			&& (sRecommendedAIDName != null) && (sRecommendedAIDName.length() <= 16))
		{
			try
			{
				pu8Data = new ByteArrayOutputStream();

				pu8Data.write("".getBytes());
				pu8Data.write(String.format("", iRecNo).getBytes());
				pu8Data.write(String.format("", iAIDNo).getBytes());
				pu8Data.write(pu8SupportedAID);
				for (int i = pu8SupportedAID.length; i < 32; i++) pu8Data.write(0x00);

				flags[0] = (byte)((bPartialNameMatch) ? 1 : 2);
				pu8Data.write(flags);

				pu8Data.write(pu8TermAVN);
				for (int i = pu8TermAVN.length; i < 6; i++) pu8Data.write(0x00);

				pu8Data.write(pu8Term2ndAVN);
				for (int i = pu8Term2ndAVN.length; i < 6; i++) pu8Data.write(0x00);

				pu8Data.write(sRecommendedAIDName.getBytes());
				for (int i = sRecommendedAIDName.length(); i < 16; i++) pu8Data.write(0x00);

				sendDataLRC(pu8Data, ChannelId.XPI);
				getResponse = true;
			}
			catch (IOException e)
			{
				responseCode = Error_BadData;
			}
		}
		else
		{
			responseCode = Error_BadData;
		}

		myLockCode=3000;
		return (returnResponseCode(!getResponse));
	}

	/**
	 * Updates an EMV configuration record in the terminal.
	 *
	 * @param iRecNo EMV configuration record number
	 * @param config EMV configuration data to write
	 *
	 * @return Error code or 0 if success
	 */
	public int updateEMVConfigRecord(int iRecNo, VFIEMVConfiguration config)
	{
		return (D14(iRecNo, config));
	}

    /**
     *  Encryption mode for response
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
                sendDataLRC(pu8Data, ChannelId.XPI);
                dontWait = false;
            } catch (IOException e) {
                responseCode = Error_BadData;
            }
        } else {
            responseCode = Error_BadData;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
                dontWait = false;
            } catch (IOException e) {
                responseCode = Error_BadData;
            }
        } else {
            responseCode = Error_BadData;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
                dontWait = false;
            } catch (IOException e) {
                responseCode = Error_BadData;
            }
        } else {
            responseCode = Error_BadData;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
                dontWait = false;
            } catch (IOException e) {
                responseCode = Error_BadData;
            }
        } else {
            responseCode = Error_BadData;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
                dontWait = false;
            } catch (IOException e) {
                responseCode = Error_BadData;
            }
        } else {
            responseCode = Error_BadData;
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
        String sCTLSFloorLimit = String.format(Locale.US, "%.2f", dCTLSFloorLimit).replace(".", "");
        String sCTLSCVMLimit = String.format(Locale.US, "%.2f", dCTLSCVMLimit).replace(".", "");
        String sCTLSTRNLimit = String.format(Locale.US, "%.2f", dCTLSTRNLimit).replace(".", "");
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
                sendDataLRC(message, ChannelId.XPI);
                dontWait = false;
            } catch (IOException e) {
                responseCode = Error_BadData;
            }
        } else {
            responseCode = Error_BadData;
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
            sendDataLRC(pu8Data, ChannelId.XPI);
        } catch (IOException e) {
            // Returns -5 directly, leaving the responseCode field and myLockCode unset, unlike D14
            // to D19.
            return Error_BadData;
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
        int responseCode = Error_BadData;   // default: return "Failed sending"

        currentCommand = "E00";
        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, ChannelId.XPI);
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
        int responseCode = Error_BadData;   // default: return "Failed sending"


        currentCommand = "E02";

        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, ChannelId.XPI);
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
        int responseCode = Error_BadData;   // default: return "Failed sending"
        currentCommand = "E04";
        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, ChannelId.XPI);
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
        int responseCode = Error_BadData;   // default: return "Failed sending"

        currentCommand = "E06";
        waitingForResponse = true;

        // Cleared before sending, so the held data is empty even when the send then fails.
        vfiCipheredData.clear();


        try {
            pu8Data.write(currentCommand.getBytes());
            sendDataLRC(pu8Data, ChannelId.XPI);
        } catch (IOException e) {
            return responseCode;
        }
        myLockCode = 3000;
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
        int responseCode = Error_BadData;   // default: return "Failed sending"
        currentCommand = "E08";
        waitingForResponse = true;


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
            sendDataLRC(pu8Data, ChannelId.XPI);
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
        int responseCode = Error_BadData;   // default: return "Failed sending"
        currentCommand = "E08";
        waitingForResponse = true;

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
            sendDataLRC(pu8Data, ChannelId.XPI);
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
        int responseCode = Error_BadData;   // default: return "Failed sending"
        currentCommand = "E10";
        waitingForResponse = true;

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
            sendDataLRC(pu8Data, ChannelId.XPI);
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

        int responseCode = Error_BadData;   // default: return "Failed sending"

        currentCommand = "E12";
        waitingForResponse = true;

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
        sendDataLRC(pu8Data, ChannelId.XPI);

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

    /*
     * The members here send device commands, each built as a byte stream and
     * sent with a check byte, and then read back or report a response code.
     */

    public int G00() {
        currentCommand = "G00";
        waitingForResponse = true;
        sendDataLRC("G00", ChannelId.CONTROL);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    public int disableKeypad() {
    	return G01();
    }

    public int G01() {
        currentCommand = "G01";
        waitingForResponse = false;
        sendDataLRC("G01", ChannelId.CONTROL);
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
        sendDataLRC("G02", ChannelId.CONTROL);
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
        sendDataLRC("G03", ChannelId.CONTROL);
        myLockCode = 3000;
        return returnResponseCode(false);
    }

    public int disableHostPower() {
    	return G04();
    }

    public int G04() {
        currentCommand = "G04";
        waitingForResponse = false;
        sendDataLRC("G04", ChannelId.CONTROL);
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
        sendDataLRC("G05", ChannelId.CONTROL);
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
        sendDataLRC("G06", ChannelId.CONTROL);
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
        sendDataLRC("G07", ChannelId.CONTROL);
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
        sendDataLRC("G08", ChannelId.CONTROL);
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
        sendDataLRC("G09", ChannelId.CONTROL);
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
        sendDataLRC("G10", ChannelId.CONTROL);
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
        sendDataLRC("G13", ChannelId.CONTROL);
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
            // Text commands like this one use the XPI channel, while the G commands use CONTROL.
            sendDataLRC(pu8Data, ChannelId.XPI);
            // rc is cleared only after the send; on an IOException it stays true and is passed to
            // returnResponseCode with responseCode -5.
            rc = false;
		} catch (IOException e) {
			responseCode = Error_BadData;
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
	            sendDataLRC(pu8Data, ChannelId.XPI);
	            // This command does not wait for a response; 0 only means the bytes were written.
	            responseCode = 0;
		} catch (IOException e) {
			responseCode = Error_BadData;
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
        waitingForResponse = true;
        boolean rc = true;
    	ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
        try {
            pu8Data.write(currentCommand.getBytes());
    		// The period is padded to four digits, so 30 is sent as "0030".
    		pu8Data.write(String.format("%04d", period).getBytes());
    		sendDataLRC(pu8Data, ChannelId.XPI);
            rc = false;
		} catch (IOException e) {
			responseCode = Error_BadData;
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
        sendDataLRC("Q40", ChannelId.XPI);
        myLockCode = 3000;
        return returnResponseCode(false);
	}
	    
    public int disableMSR() {
		return Q41();
    }
    
	public int Q41() {
        currentCommand = "Q41";
        waitingForResponse = false;
        sendDataLRC("Q41", ChannelId.XPI);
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
        sendDataLRC("Q42", ChannelId.XPI);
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
            sendDataLRC(pu8Data, ChannelId.XPI);
		} catch (IOException e) {
			rc = Error_BadData;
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
          sendDataLRC(pu8Data, ChannelId.XPI);
		} catch (IOException e) {
			rc = Error_BadData;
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
           rc = Error_BadData;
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
               sendDataLRC(pu8Data, ChannelId.XPI);
			} catch (IOException e) {
				rc = Error_BadData;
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
      responseCode = Error_FrameworkTimeout;
		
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
              sendDataLRC(pu8Data, ChannelId.XPI);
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
      responseCode = Error_FrameworkTimeout;
      
      int c1 = sMsgID1 == null ? 0 : Integer.parseInt(sMsgID1), c2 = sMsgID2 == null ? 0 : Integer.parseInt(sMsgID2);      
      
      // Message IDs above 90 return -5 at once, before anything is sent and before the lock code
      // is set.
      if( c1 > MAXVAL || c2 > MAXVAL) {
          responseCode = Error_BadData;
          return responseCode;
      }		
		
      String sMinLen = String.valueOf(iMinLen), sMaxLen = String.valueOf(iMaxLen);
      boolean rc = true;          
      if ( sMsgID1 == null || sMsgID2 == null ) {
      	responseCode = Error_BadData;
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
              sendDataLRC(pu8Data, ChannelId.XPI);
              rc = false;
          } catch (IOException e) {
				responseCode = Error_BadData;
          }        
      }
      myLockCode = 31000;
      // With the default display timeout of 15 this gives 16000; a timeout of 0 or below keeps
      // 31000.
      if( _displayTimeout > 0 ) myLockCode = _displayTimeout * 1000 + 1000;
      return returnResponseCode( rc );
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
        responseCode = Error_FrameworkTimeout;
        boolean rc = false;
        
        // Any null text returns -5 without sending. Empty strings are allowed here.
        if( sMsg1 == null || sMsg2 == null || sChoice1 == null || sChoice2 == null || sChoice3 == null || sChoice4 == null) {
            return Error_BadData;        	
        }
        
        // At least one choice must be non-empty, otherwise -5 is returned and nothing is sent.
        if(sChoice1.length() == 0 && sChoice2.length() == 0 && sChoice3.length() == 0 && sChoice4.length() == 0) return Error_BadData;
        
        int maxMsgLen = sMsg1.length() > sMsg2.length() ? sMsg1.length() : sMsg2.length();
        int maxlen = sChoice1.length();
        if( sChoice2.length() > maxlen ) maxlen = sChoice2.length();
        if( sChoice3.length() > maxlen ) maxlen = sChoice3.length();
        if( sChoice4.length() > maxlen ) maxlen = sChoice4.length();
		// The longest message plus the longest choice must fit in 18 characters: a 12-character
		// message with a 7-character choice gives 19 and is rejected.
		if( maxMsgLen + maxlen > 18 ) return Error_BadData;		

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
		   
		   sendDataLRC(pu8Data, ChannelId.XPI);
		   rc = false;
	       } catch (IOException e) {
					responseCode = Error_BadData;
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
      sendDataLRC(pu8DataAll, ChannelId.XPI);
      
      rc = 0;
	  } catch (IOException e) {
			rc = Error_BadData;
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
	  int rc = Error_BadData;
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
      sendDataLRC(pu8Data, ChannelId.XPI);
	  } catch (IOException e1) {
			// On a write failure -5 is returned before the lock code is set or a response is read.
			return rc;
	  }
      // Card data collection gets a much longer lock code than the 3000 or 31000 used elsewhere.
      myLockCode = 121000;

      return returnResponseCode( false );
  }

    /*
     * Each command is built as ASCII bytes: the command name, then its fields, with byte 28 (ASCII FS)
     * between fields. The descriptive methods only delegate to the short-named ones. Commands that
     * await a reply set myLockCode and return through returnResponseCode. The display commands return
     * directly.
     */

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
                    s = String.format(Locale.US, "%.2f", fAmount);
                    s = s.replace(".", "");
                    pu8Data.write(s.getBytes());
                }

                vfiCardData.Clear();
                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
            }
        } else {
            errExit = true;
            responseCode = Error_BadData;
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
            val = Error_FrameworkTimeout;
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
        responseCode = Error_FrameworkTimeout;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
            }

        } else {
            errExit = true;
            responseCode = Error_BadData;
        }

        myLockCode = 31000;

        // The lock value is the display timeout in seconds times 1000, plus one extra second: 15
        // gives 16000.
        if (_displayTimeout > 0) {
            myLockCode = _displayTimeout * 1000 + 1000;
        }
        responseCode = returnResponseCode(errExit);
        // S00 is sent whenever no tip amount was stored, including after an error exit.
        if (vfiDataEntry.tipAmount == null) {
            S00();
        }

        return responseCode;
    }

    public int combinedPromptCommand(double dAmount, int iLangCode, int iSurchargeOptions, double dSurchargeAmount, int iTransName, String sPromptIndexArray, String sAcctNumber, String sTipOptions, String sCashbackOptions) {
        return S23(dAmount, iLangCode, iSurchargeOptions, dSurchargeAmount, iTransName, sPromptIndexArray, sAcctNumber, sTipOptions, sCashbackOptions);
    }

    public int S23(double dAmount, int iLangCode, int iSurchargeOptions, double dSurchargeAmount, int iTransName, String sPromptIndexArray, String sAcctNumber, String sTipOptions, String sCashbackOptions) {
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
                pu8Data.write(new byte[]{(byte) (iLangCode + 0x30), 28, (byte) (iTransName + 0x30)});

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

                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
            }

        } else {
            errExit = true;
            responseCode = Error_BadData;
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
        responseCode = Error_FrameworkTimeout;

        // A null array gives -1, not the -5 used for other input errors.
        if (pu8MACData != null) {
            try {
                ByteArrayOutputStream pu8Data;

                pu8Data = new ByteArrayOutputStream();
                pu8Data.write(currentCommand.getBytes());

                //the data to MAC
                pu8Data.write(pu8MACData);
                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
            }
        } else {
            errExit = true;
            responseCode = Error_Parameters;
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
            sendDataLRC(pu8Data, ChannelId.XPI);
        } catch (IOException e) {
            // Returns -5 directly, without setting responseCode or calling returnResponseCode.
            return Error_BadData;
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

                sendDataLRC(pu8Data, ChannelId.XPI);

            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
            }
        } else {
            errExit = true;
            responseCode = Error_BadData;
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
        responseCode = Error_FrameworkTimeout;

        // The MAC block must be exactly 8 bytes and each message at most 16 characters. Key
        // lengths are not checked.
        if ((pu8MACBlock == null) || (pu8MACBlock.length != 8) || (pu8TPKKey == null) || (pu8TAKKey == null)
                || (sMsg1 == null) || (sMsg1.length() > 16) || (sMsg2 == null) || (sMsg2.length() > 16)
                || (pu8MACData == null)) {
            errExit = true;
            responseCode = Error_BadData;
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

                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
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
            responseCode = Error_BadData;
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

                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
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
        sendDataLRC("S95", ChannelId.XPI);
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
            responseCode = Error_BadData;
        } else {
            ByteArrayOutputStream pu8Data;

            pu8Data = new ByteArrayOutputStream();
            try {
                pu8Data.write(currentCommand.getBytes());
                if (bClearScreen) {
                    pu8Data.write(0x1A);
                }
                pu8Data.write(sMsg.getBytes());
                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                responseCode = Error_BadData;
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
            responseCode = Error_BadData;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                responseCode = Error_BadData;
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
        int i = Error_BadData;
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
                sendDataLRC(pu8Data, ChannelId.XPI);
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
        int i = Error_BadData;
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
            sendDataLRC(pu8Data, ChannelId.XPI);
        } catch (IOException e) {
            return i;
        }

        // A timeout of 0 is accepted and uses 254000. Otherwise it is seconds times 1000 plus one
        // second: 30 gives 31000.
        myLockCode = 254000;
        if (iTimeout > 0) {
            myLockCode = iTimeout * 1000 + 1000;
        }

        return returnResponseCode(false);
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
                sendDataLRC(pu8Data, ChannelId.XPI);
            } catch (IOException e) {
                errExit = true;
                responseCode = Error_BadData;
            }
        } else {
            errExit = true;
            responseCode = Error_BadData;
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

    /*
     *  Class designed for integration with XPI based scanner SDK
     */
	
	public enum BCS_TRIGGER {
		RELEASED, LEFT_PRESSED, RIGHT_PRESSED, BOTH_PRESSED
	}
	
	public class T_BEEP {
		public int freq;
		public int dur;

		public T_BEEP() {
			super();
		}

		public T_BEEP(int freq, int dur) {
			super();
			this.freq = freq;
			this.dur = dur;
		}
	}
	
	public class T_BEEP_DEF {
		public T_BEEP_DEF() {
			super();
		}

		public T_BEEP_DEF(T_BEEP b1, int bPause, T_BEEP b2) {
			super();
			this.b1 = b1;
			this.bPause = bPause;
			this.b2 = b2;
		}

		public T_BEEP b1;
		public int bPause;
		public T_BEEP b2;
	}


	// Sends the account number, min/max PIN digits, bypass flag and the
	// three prompts; sets responseCode to -5 if the account number is
	// missing or has the wrong length, or a prompt is missing
	public int Z62(String sAccountNumber, int iMinPIN, int iMaxPIN,
			boolean bReqPIN, String sFirstMsg, String sSecondMsg, String sProcMsg) {
		currentCommand = "Z62";
		waitingForResponse = true;
		responseCode = Error_FrameworkTimeout;
		
		// The clamp keeps min at most 8, and max at least min and at most 12. For example, min 10
		// and max 6 give 08/08, and min 4 and max 20 give 04/12.
		if (iMinPIN > 8) iMinPIN = 8;
		if (iMinPIN > iMaxPIN) iMaxPIN = iMinPIN;
		if (iMaxPIN > 12) iMaxPIN = 12;
		boolean rc = true;
		// The account number must be 8 to 19 characters and all three prompts must be non-null.
		// Otherwise nothing is sent, rc stays true, and returnResponseCode returns without waiting
		// on lockCode.
		if (sAccountNumber != null && sAccountNumber.length() >= 8
				&& sAccountNumber.length() <= 19 && sFirstMsg != null
				&& sSecondMsg != null && sProcMsg != null) {
			try {
				String sMinPIN = String.format("%02d", iMinPIN);
				String sMaxPIN = String.format("%02d", iMaxPIN);
				ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
				pu8Data.write(currentCommand.getBytes());
				pu8Data.write('.');// Message Subtype (Optional)
				pu8Data.write(sAccountNumber.getBytes());
				pu8Data.write(28);// Field separator
				pu8Data.write(sMinPIN.getBytes());
				pu8Data.write(sMaxPIN.getBytes());
				// bReqPIN true means the PIN cannot be bypassed, so it writes 'N'.
				pu8Data.write( (byte)((bReqPIN)?'N':'Y') ); // Y = bypassable , N = non-bypassable
				pu8Data.write(sFirstMsg.getBytes());
				pu8Data.write(28);
				pu8Data.write(sSecondMsg.getBytes());
				pu8Data.write(28);
				pu8Data.write(sProcMsg.getBytes());
				// Cleared before sending, so a pinBlock left by an earlier call is not taken as
				// this call's result.
				vfiEncryptionData.Clear();
				sendDataLRC(pu8Data, ChannelId.XPI);
				rc = false;
			} catch (IOException e) {
				responseCode = Error_BadData;
			}
		} else {
			responseCode = Error_BadData;
		}
		// For example, the default _pinTimeout of 15 gives 16000 ms. Only a value of 0 or below
		// keeps 301000.
		myLockCode = 301000; // default is 300 seconds + 1 second
		if (_pinTimeout > 0) {
			// Number of seconds to wait on PIN in milliseconds + 1000ms
			myLockCode = (_pinTimeout * 1000) + 1000;
		}
		int val = returnResponseCode(rc);
		// S00 runs whenever pinBlock is still null after the wait, whether from timeout, error or
		// rejected input.
		if(vfiEncryptionData.pinBlock == null){
			S00();
		}
		return val;
	}

	public void abortScan() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "abortScan";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_ABORT_SCAN);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
	}
	
	public void barcodeTypeEnabled(boolean en) {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "barcodeTypeEnabled";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = ISCP_HIGH.TYPE_SETUP_WRITE;
		frame.group = 0x60;
		frame.fid = 0x40;
		frame.param = new byte[1];
		frame.param[0] = (byte) (en ? 0x02 : 0x00);
		responseCode = 0;
		sendISCP(frame);
	}

	public void beepOnParsedScan(boolean beep) {
		if (beep)
			setBeepOn();
		else
			setBeepOff();
		_beep = beep;
	}

	public void configureBeep(T_BEEP_DEF beep) {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "configureBeep";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_CONFIGURE_BEEP);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, beep.b1.freq);
		writeLongToByteArray(pu8Data, beep.b1.dur);
		writeLongToByteArray(pu8Data, beep.bPause);
		writeLongToByteArray(pu8Data, beep.b2.freq);
		writeLongToByteArray(pu8Data, beep.b2.dur);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
	}
	
	public void enableSoftTrigger(boolean enable) {
		_enableSoftTrigger = enable;
	}

	public void excludeBarcodeType(BARCODE_TYPE type) {
		barcodeDictionary.put(type, false);
	}

	public T_BEEP_DEF getBeep() {
		T_BEEP_DEF b = new T_BEEP_DEF();
		responseCode = Error_FrameworkTimeout;
		currentCommand = "getBeep";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_GET_BEEP_CONFIG);
		writeLongToByteArray(pu8Data, 0x00);
		// Cleared before sending, so only values set by this response are read back. If
		// responseCode is not 0, the returned T_BEEP_DEF has null b1 and b2.
		b1f = 0;
		b1d = 0;
		b2f = 0;
		b2d = 0;
		bp = 0;
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
		if (responseCode == 0) {
			T_BEEP b1 = new T_BEEP(b1f, b1d);
			T_BEEP b2 = new T_BEEP(b2f, b2d);
			b.b1 = b1;
			b.b2 = b2;
			b.bPause = bp;
		}
		return b;
	}
	
	public boolean getScanButtonMode() {
		return _scanButtonMode;
	}
	
	public void getVersion() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "getVersion";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_APPLICATION_VERSION);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
	}

	public void includeAllBarcodeTypes() {
		for (BARCODE_TYPE type : BARCODE_TYPE.values()) {
			includeBarcodeType(type);
		}
	}

	public void includeBarcodeType(BARCODE_TYPE type) {
		barcodeDictionary.put(type, true);
	}

	public void resetScannerToFactoryDefaults() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "resetScannerToFactoryDefaults";
		ISCP_HIGH frame = new ISCP_HIGH();
		// param stays an empty array, so no parameter byte is sent between fid and the trailing
		// byte.
		frame.commandType = ISCP_HIGH.TYPE_CONTROL;
		frame.group = 0x40;
		frame.fid = 0x02;
		responseCode = 0;
		sendISCP(frame);
	}

	public void sendBeep(T_BEEP_DEF beep) {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "sendBeep";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_BEEP_IMMEDIATE);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, beep.b1.freq);
		writeLongToByteArray(pu8Data, beep.b1.dur);
		writeLongToByteArray(pu8Data, beep.bPause);
		writeLongToByteArray(pu8Data, beep.b2.freq);
		writeLongToByteArray(pu8Data, beep.b2.dur);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		// sendBeep, setBeepOff and setBeepOn pass true, so they do not wait on lockCode, only for
		// the 300 ms pause.
		responseCode = returnResponseCode(true);
	}

	public void sendISCP(ISCP_HIGH frame) {
		// abortScan and startScan each block on their own response first, so one ISCP command can
		// wait up to three times. currentCommand reads "startScan" while the frame is sent.
		abortScan();
		startScan();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			writeLongToByteArray(data, 0);
			writeLongToByteArray(data, BCS_ISCP_PACKET);
			ByteArrayOutputStream stx = new ByteArrayOutputStream();
			stx.write(0x32);
			stx.write(frame.commandType);
			stx.write(frame.group);
			stx.write(frame.fid);
			stx.write(frame.param);
			stx.write(0x67);
			byte[] stxWrapper = wrapISCP(stx);
			// The length written is that of the wrapped frame, not of the raw stx bytes.
			writeLongToByteArray(data, stxWrapper.length);
			data.write(stxWrapper);
			responseCode = 0;
			waitingForResponse = true;
			sendDataLRC(data, ChannelId.BARCODE);
			responseCode = returnResponseCode(false);
		} catch (IOException e) {
		}
	}

	public void sendTriggerEvent(boolean on) {
		sendTriggerEvent(on, true);
	}

	protected void sendTriggerEvent(boolean on, boolean block) {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "sendTriggerEvent";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_SOFT_TRIGGER);
		writeLongToByteArray(pu8Data, 0x01);
		pu8Data.write(!on ? 0x00 : 0x01);
		triggerScannerON = on;
		responseCode = 0;
		// With block false, waitingForResponse is cleared and no wait or response code is taken.
		waitingForResponse = block;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		if (block)
			responseCode = returnResponseCode(false);
	}
	
	public void setBeepOff() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setBeepOff";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_CONFIGURE_BEEP);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(true);
	}

	public void setBeepOn() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setBeepOn";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_CONFIGURE_BEEP);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, 0x40);
		writeLongToByteArray(pu8Data, 0x32);
		writeLongToByteArray(pu8Data, 0x32);
		writeLongToByteArray(pu8Data, 0x36);
		writeLongToByteArray(pu8Data, 0x32);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(true);
	}
	
	public void setLevel() {
		lastLevel = BCS_BUTTON.LEVEL;
		setTrigger(BCS_BUTTON.LEVEL);
	}
	
	private void setTrigger(BCS_BUTTON mode) {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setTrigger";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_TRIGGER_MODE);
		writeLongToByteArray(pu8Data, 0x04);
		writeLongToByteArray(pu8Data, mode.value);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
	}
	
	public BCS_TRIGGER getTrigger() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "getTrigger";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_BUTTON_STATUS);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
		// Returns null rather than an old trigger state when the call fails or times out.
		return (responseCode == 0) ? _lastTrigger : null;
	}

	public void setEdge() {
		lastLevel = BCS_BUTTON.EDGE;
		setTrigger(BCS_BUTTON.EDGE);
	}

	public void setPassive() {
		lastLevel = BCS_BUTTON.PASSIVE;
		setTrigger(BCS_BUTTON.PASSIVE);
	}
	
	public void setScanButtonMode(boolean mode) {
		_scanButtonMode = mode;
		// Resend the trigger state while the trigger is on
		if (triggerON)
			sendTriggerEvent(_scanButtonMode);
	}

	public void setSoft() {
		lastLevel = BCS_BUTTON.SOFT;
		setTrigger(BCS_BUTTON.SOFT);		
	}
	
	public void setMultiScan() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setMultiScan";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = ISCP_HIGH.TYPE_SETUP_WRITE;
		frame.group = 0x70;
		frame.fid = 0x46;
		frame.param = new byte[1];
		responseCode = 0;
		sendISCP(frame);
	}

	public void setScanner1D() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setScanner1D";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = ISCP_HIGH.TYPE_CONTROL;
		frame.group = 0x40;
		frame.fid = 0x50;
		frame.param = new byte[1];
		responseCode = 0;
		sendISCP(frame);
	}
	
	public void setScanner2D() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setScanner2D";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = ISCP_HIGH.TYPE_CONTROL;
		frame.group = 0x40;
		frame.fid = 0x50;
		frame.param = new byte[1];
		frame.param[0] = 0x01;
		responseCode = 0;
		sendISCP(frame);
	}

	public void setScanTimeout(int mS) {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setScanTimeout";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_SCAN_TIMEOUT);
		writeLongToByteArray(pu8Data, 0x04);
		writeLongToByteArray(pu8Data, mS);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
	}

	public void setSingleScan() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "setSingleScan";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = ISCP_HIGH.TYPE_SETUP_WRITE;
		frame.group = 0x70;
		frame.fid = 0x46;
		frame.param = new byte[1];
		frame.param[0] = 0x01;
		responseCode = 0;
		sendISCP(frame);
	}

	public void startScan() {
		responseCode = Error_FrameworkTimeout;
		currentCommand = "startScan";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, BCS_START_SCAN);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, ChannelId.BARCODE);
		responseCode = returnResponseCode(false);
	}

	String getBtName() {
		return _btName;
	}
	
	/*
	 * returnResponseCode is used for simplifying coding of asynchronous calls
	 * and setting the lock code
	 */
	int returnResponseCode(boolean setToZero) {
		// testMessaging forces the no-wait path for every command, whatever the caller passed.
		if (testMessaging)
			setToZero = true;
		if (bypassParsing || waitingForResponse == false) {
			responseCode = 0;
			myLockCode = 300;
		}
		// With dontBlockAll set, the first call only arms dontBlock and still waits the full time.
		// Every later call drops to a 300 ms wait with responseCode 0. Without dontBlockAll,
		// dontBlock is one-shot and is cleared here.
		if (dontBlockAll) {
			if (!dontBlock){
				dontBlock = true;
			}else {
				responseCode = 0;
				myLockCode = 300;
			}
		} else if (dontBlock) {
			dontBlock = false;
			responseCode = 0;
			myLockCode = 300;
		}
		// This runs after the dontBlock checks, so a pending _sendDataWait overrides their 300 ms.
		// It is also one-shot.
		if (_sendDataWait) {
			_sendDataWait = false;
			myLockCode = _sendDataWaitMS;
		}

		// Only this branch blocks the caller. A waiting command's send set responseCode to -3, so
		// unless another thread changes it and notifies lockCode, the call returns -3 after the
		// timeout; the 0 of an earlier branch is kept. A myLockCode of 0 waits until notified, with
		// no timeout.
		if (setToZero == false) {
			// wait on our lock code ...
			synchronized (lockCode) {
				try {
					lockCode.wait(myLockCode); // wait until the lock is
												// released or the timeout ends
					myLockCode = 31000; // Default is 31 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Short pause after every XPI call
		myLockCode = 31000; // default is 31 seconds
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return responseCode;
	}
	
	/**
	 * Constructs a TLV list. A TLV list is a byte array representing a set of
	 * tags and their associated binary values. For each tag in the TLV list it
	 * converts the hex string tag value to a string binary value and
	 * concatenates them. It returns the byte array.
	 * 
	 * @param tags
	 *            A dictionary of hex string, binary data pairs. For example the
	 *            'tag' is: "DF4A0D" and the 'value' is
	 *            0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
	 *            0x61,0x61,0x61,0x61, ...
	 * @return A byte array representing the serialized tag,value pairs
	 */
	private ByteArrayOutputStream EncodeTagsC34(HashMap<String, byte[]> tags) {
		ByteArrayOutputStream pu8Combined = new ByteArrayOutputStream();

		if (tags != null) {
			// Entries come out in HashMap order, not insertion order. Null keys or values are
			// skipped, and an IOException skips only that entry.
			Set<Map.Entry<String, byte[]>> s = tags.entrySet();
			Object[] dict = s.toArray();

			if (dict.length > 0) {

				for (int x = 0; x < dict.length; x++) {
					try {
						@SuppressWarnings("unchecked")
						Map.Entry<String, byte[]> tag = (Map.Entry<String, byte[]>) dict[x];
						String sTag = tag.getKey();
						byte[] pu8Value = tag.getValue();
						if (sTag != null && pu8Value != null) {
							byte[] pu8Tag = FromHexString(sTag);
							// A two-byte tag keeps both bytes only when the low five bits of its
							// first byte are all set. For example, "9F02" writes 9F 02, while
							// "5A00" writes only 5A. Tags of any other length are written whole.
							if (pu8Tag.length == 2) // Therefore TwoByte Tag
							{
								if ((pu8Tag[0] & 0x1f) == 0x1f) // all 5 bits
																// must be
																// on to repeat
																// tag value
								// for multibyte tags add both bytes
								{
									pu8Combined.write(pu8Tag);
								} else // for one byte tags add only the first
										// byte
								{
									pu8Combined.write(pu8Tag[0]);
								}
							} else {
								pu8Combined.write(pu8Tag); // Write complete
															// tag ...
							}
							// Lengths up to 127 take one byte, 128 to 255 take 81 plus one byte,
							// and above 255 take 82 plus two bytes. For example, 300 gives 82 01
							// 2C. Lengths above 65535 keep only their low 16 bits.
							if (pu8Value.length > 255)// Therefore 2-byte
														// Length
							{
								pu8Combined.write(new byte[] { (byte) 0x82,
										(byte) (pu8Value.length >> 8),
										(byte) (pu8Value.length) });
							} else if (pu8Value.length > 127) // Therefore
																// 1-byte Length
							{
								pu8Combined.write(new byte[] { (byte) 0x81,
										(byte) (pu8Value.length) });
							} else // No length byte just a length identifier
							{
								pu8Combined.write((byte) pu8Value.length);
							}
							pu8Combined.write(pu8Value);
						}

					} catch (IOException e) {
					}
				}
			}

		}
		return pu8Combined;

	}

	/**
	 * Constructs a binary list. A binary list is a byte array representing a
	 * set of tags and their associated binary values. For each tag in the
	 * binary list it converts the hex string tag value to a string binary value
	 * and concatenates them. It returns the byte array.
	 * 
	 * @param psTags
	 *            An string array of hex string binary data. For example "DF4A0D"
	 *            ...
	 * @return A byte array representing the concatenated tags
	 */
	private ByteArrayOutputStream RetrieveTags(String[] psTags) {
		ByteArrayOutputStream pu8Combined = new ByteArrayOutputStream();
		if (psTags != null) {

			// Unlike EncodeTagsC34, a single IOException here stops all remaining tags.
			try {
				for (int iIndex = 0; iIndex < psTags.length; iIndex++) {
					String sTag = psTags[iIndex];
					if (sTag != null) {
						byte[] pu8Tag = FromHexString(sTag);
						if (pu8Tag.length == 2) // Therefore TwoByte Tag
						{
							if ((pu8Tag[0] & 0x1f) == 0x1f) // all 5 bits must be
															// on to repeat tag
															// value
							// for multibyte tags add both bytes
							{
								pu8Combined.write(pu8Tag);
							} else // for one byte tags add only the first byte
							{
								pu8Combined.write(pu8Tag[0]);
							}
						} else {
							pu8Combined.write(pu8Tag); // Write complete tag ...
						}
					}

				}
			} catch (IOException e) {
			}
		}
		return pu8Combined;
	}

	/**
	 * converts a double value to a currency format
	 */
	private String convertToCurrency(double amount) {
		// For example, 12.5 gives "12.50". DecimalFormat rounds half-even; the separator is always
		// '.', whatever the default locale.
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		return df.format(amount);
	}

	public static byte calculateLRC(ByteArrayOutputStream bytes) {
		return calculateLRC(bytes.toByteArray());
	}
	
	public class ISCP_HIGH {
		public static final byte TYPE_RESULT = 0x51;
		public static final byte TYPE_STATUS_REPLY = 0x53;
		public static final byte TYPE_BARCODE_DATA = 0x60;
		public static final byte TYPE_EVENT_NOTIFICATION = 0x61;
		public static final byte TYPE_CONTROL = 0x42;
		public static final byte TYPE_STATUS_READ = 0x43;
		public static final byte TYPE_PERMISSION_READ = 0x44;
		public static final byte TYPE_PERMISSION_WRITE = 0x45;
		public static final byte TYPE_SETUP_READ = 0x40;
		public static final byte TYPE_SETUP_WRITE = 0x41;
		public static final byte TYPE_SETUP_REPLY = 0x50;
		public static final byte TYPE_SETUP_PERMISSION_REPLY = 0x54;
		public static final byte TYPE_SETUP_BARCODE_DATA = 0x62;
		public char commandType = 0x00;
		public char group = 0x00;
		public char fid = 0x00;
		public byte[] param = new byte[0];
	}

    /*
     * Byte and string conversion helpers, the data-callback dispatchers, the Bluetooth
     * connection-check timer, and the nested types for barcode, MSR, download, EMV and diagnostic
     * data.
     */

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
        byte[] newByte = new byte[end - start];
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
        return ToHexString(str.getBytes());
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
        return new String(FromHexString(str));
    }

    /**
     * Converts 2 unsigned bytes (in two's complement form) to an integer, higher byte first.
     *
     * @param data Data array.
     * @return Value of the high byte value multiplied by 256 plus the value of the low byte
     */
    public static int dataToShort(byte data[], int startByte) {
        return (((data[startByte] & 0xFF) * 256) + (data[startByte + 1] & 0xFF));
    }

    ///////////////////////////////////////// Callback Declarations  //////////////////////////////////////
    private static void notifyCommDataDel(DataPacket data) {
        if (_commDataDel != null) _commDataDel.commDataDel(data);
    }

    private static void notifyDownloadBytesDel(DownloadBytesArgs data) {
        if (_downloadBytesDel != null) _downloadBytesDel.downloadBytesDel(data);
    }

    private static void notifyDownloadInfoDel(String data) {
        if (_downloadInfoDel != null) _downloadInfoDel.downloadInfoDel(data);
    }

    private static void notifyMsrDataDel(MSREventArgs data) {
        if (_msrDataDel != null) _msrDataDel.msrDataDel(data);
    }

    private static void notifyBarcodeTriggerEventDel(BCS_TRIGGER data) {
        if (_barcodeTriggerEventDel != null) _barcodeTriggerEventDel.barcodeTriggerEventDel(data);
    }
    private static void notifyBarcodeScanDataDel(BarcodeScanDataArgs data) {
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
}
