package com.solralio.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.solralio.pwc.GatewayImpl;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;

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
    public static final int MESSAGE_N0_BLUETOOTH = 6;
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
                                setDownloadInfoDel("Bluetooth Connected");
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
                            setDownloadInfoDel("Bluetooth Connecting...");
                            break;
                        // States 1 and 0 fall through to the same handling: both clear
                        // BT_Connected and BT_On.
                        case 1:
                        case 0:
                            BT_Connected = false;
                            BT_On = false;
                            setDownloadInfoDel("Bluetooth Disconnected");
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
                    setcommDataDel(dp);
                    break;

                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    setDownloadInfoDel("Connected to " + mConnectedDeviceName);
                    // DEVICE_NAME is both the Bundle key read above and the field overwritten
                    // here, so any later read of the key through DEVICE_NAME uses the device name
                    // as the key.
                    DEVICE_NAME = mConnectedDeviceName;
                    break;

                case MESSAGE_DOWNLOADINFODEL:
                    String msgStr = (String) msg.obj;
                    setDownloadInfoDel(msgStr);
                    break;

                case MESSAGE_COMMDATADEL:
                    // Each case casts msg.obj to a fixed type, so a sender must pair the what code
                    // with that type or a ClassCastException is thrown here.
                    DataPacket data = (DataPacket) msg.obj;
                    setcommDataDel(data);
                    break;

                case MESSAGE_MSRDATADEL:
                    MSREventArgs msrData = (MSREventArgs) msg.obj;
                    setMsrDataDel(msrData);
                    break;

                case MESSAGE_BARCODE_TRIGGER_EVENT_DEL:
                    BCS_TRIGGER trigData = (BCS_TRIGGER) msg.obj;

                    setBarcodeTriggerEventDel(trigData);
                    break;

                case MESSAGE_BARCODE_SCAN_DATA_DEL:
                    BarcodeScanDataArgs bData = (BarcodeScanDataArgs) msg.obj;
                    setBarcodeScanDataDel(bData);
                    break;

                case MESSAGE_MSR_CONNECTION_SUCCESSFUL:
                    setDownloadInfoDel("MSR Connected");
                    break;

                case MESSAGE_MSR_CONNECTION_UNSUCCESSFUL:
                    setDownloadInfoDel("MSR Disconnected");
                    break;

            }
        }
    };

    /**
     * Listeners are static, so every XPI instance reports to the same set; a null listener is not
     * checked in this file.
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

    EnumMap<BARCODE_TYPE, Boolean> barcodeDictionary = new EnumMap<BARCODE_TYPE, Boolean>(BARCODE_TYPE.class);

    public int b1f = 0; // first beep frequency
    public int b1d = 0; // first beep duration
    public int bp = 0; // pause between beeps
    public int b2f = 0; // second beep frequency
    public int b2d = 0; // second beep duration
    long beepUpdatedMillis = 0;
    long versionUpdatedMillis = 0;

    public int lastChannel = 0;
    public int lastInputChannel = 0;
    public String currentCommand = "";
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
                File gpxfile = new File(root, "log_" + date + ".log");
                FileWriter gpxwriter = new FileWriter(gpxfile);
                outFile = new PrintWriter(gpxwriter);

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

    public class VFIEMVAuthorization {
        public HashMap<String, byte[]> emvTags;
        public int pinSuccessful;

        public void Clear() {
            pinSuccessful = 0;
            emvTags = null;
        }
    }

    public class VFIEMVCompletionData {
        public HashMap<String, byte[]> emvTags;

        public void Clear() {
            emvTags = null;
        }
    }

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

    public Object lockCode = new Object();
    public Object lockCode2 = new Object();

    public int responseCode = 0;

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
    public VFICipheredData vfiCipheredData = new VFICipheredData();

    public String sStringResponse = "";
    public int batteryPercent = 0;
    public boolean hostPowerMode = false;
    public String promptResponse = "";
    public String sCAPKFile = "";
    public boolean bypassParsing = false;
    public boolean keypadStateON = false;


    public String EParms = "";
    public String TGKData = "";
    public ArrayList<byte[]> C2Array = new ArrayList<byte[]>();

    public double currentSurcharge = 0.0;

    private int myLockCode = 31000;


    Q q = new Q();
    boolean newPacket = false;
    int lastLRC = 0;

    boolean waitingForResponse = false;
    int uTimeout = 15;

    boolean testMessaging = false;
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

}
