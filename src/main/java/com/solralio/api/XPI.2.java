package com.solralio.api;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.solralio.pwc.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class XPI extends Activity {

    public interface DownloadInfoDel {
        public void downloadInfoDel(String Message);
    }

    public interface DownloadBytesDel {
        public void downloadBytesDel(DownloadBytesArgs args);
    }

    public interface CommDataDel {
        public void commDataDel(DataPacket args);
    }

    public interface MSRDataDel {
        public void msrDataDel(MSREventArgs args);
    }

    public interface BarcodeTriggerEventDel {
        public void barcodeTriggerEventDel(BCS_TRIGGER trigger);
    }

    public interface BarcodeScanDataDel {
        public void barcodeScanDataDel(BarcodeScanDataArgs args);
    }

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
     * These are static, so setting a delegate on any XPI instance replaces it for all instances.
     */
    public static CommDataDel _commDataDel;
    public static DownloadInfoDel _downloadInfoDel;
    public static DownloadBytesDel _downloadBytesDel;
    public static MSRDataDel _msrDataDel;
    public static BarcodeTriggerEventDel _barcodeTriggerEventDel;
    public static BarcodeScanDataDel _barcodeScanDataDel;
    public String currentCommand = "";
    public Object lockCode2 = new Object();
    public byte[] getEMVTagResponse;
    public ArrayList<byte[]> C2Array = new ArrayList<byte[]>();
    public static boolean BT_Available = false;
    boolean waitingForResponse = false;
    boolean testMessaging = false;
    byte[] testMessage = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothChatService mChatService;
    private String _btName;
    private int myLockCode;
    private boolean dontBlock;
    private boolean dontBlockAll;
    private boolean _sendDataWait;
    private int _sendDataWaitMS;
    // The Handler that gets information back from the BluetoothChatService
    private final Handler mHandler;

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
        ByteArrayOutputStream cmd = null;
        cmd = new ByteArrayOutputStream();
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
            case 3:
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
        byte[] unDLEdata = data;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // An empty array fails at data[0] before this line. A frame shorter than 4 bytes gives a
        // negative length here and throws IndexOutOfBoundsException.
        payload.write(unDLEdata, 1, unDLEdata.length - 4);

        byte[] sum = XPI.calculateISCPChecksum(payload);

        if (sum[0] != unDLEdata[unDLEdata.length - 3]
                || sum[1] != unDLEdata[unDLEdata.length - 2]) {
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

        ByteArrayOutputStream cmd = null;

        cmd = new ByteArrayOutputStream();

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
                // Any state other than 3 is reported through setDownloadInfoDel as not connected,
                // and nothing is written.
                if (mChatService.getState() != 3) {

                    setDownloadInfoDel("Bluetooth Device Not Connected");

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
        sendDataLRC("11", 2);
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
        sendDataLRC("C18" + String.format("%018d", uFloorLimit) + String.format("%018d", uThresh) + String.format("%06d", uTarget) + String.format("%06d", uPercent), 2);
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
            sb.append("000");
        }
        if (sValue.length < 10) {
            sb.append("00");
        }
        if (sValue.length < 100) {
            sb.append("0");
        }
        sb.append(String.valueOf(sValue.length));
        sb.append(XPI.this.byteToString(sValue));

        sendDataLRC(sb.toString(), 2);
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
        sendDataLRC("C2001" + sTag, 2);
        myLockCode = 3000;

        return this.returnResponseCode(false);
    }

    public int setEMVTags(String[] tag, String[] value) {

        // Returns -5 for empty or mismatched arrays. A duplicated tag keeps only its last value.
        if (tag.length == 0 || tag.length != value.length) {
            return -5;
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
            return -5;
        }
        currentCommand = "C21";
        waitingForResponse = true;
        String tags = encodeTags(maptags);

        // The tag count is sent as two digits, so 5 becomes "05". Counts of 100 or more are sent
        // as three digits.
        if (maptags.size() < 10) {
            sendDataLRC("C210" + String.valueOf(maptags.size()) + tags, 2);
        } else {
            sendDataLRC("C21" + String.valueOf(maptags.size()) + tags, 2);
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


}
