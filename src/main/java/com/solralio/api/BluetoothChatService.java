package com.solralio.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth serial link between XPI and the sled. State changes (0 none, 2 connecting,
 * 3 connected), the device name and the bytes written go to XPI's Handler.
 * <p>
 * The reading thread is XPI's receive side. The device frames its messages as XPI does
 * (optional "=N" channel select, STX payload ETX LRC, every '=' doubled) and ACKs each frame of
 * the host. Answers are applied to the XPI given to connect() from this thread, so a caller
 * waiting on lockCode2 or lockCode, the UI thread included, needs no Handler for its answer:
 * <ul>
 * <li>ACK wakes the writer waiting on lockCode2; a NAK wakes no one.</li>
 * <li>a frame that starts with currentCommand answers it: the result code follows the name
 * (none means 0) and wakes lockCode.</li>
 * <li>a card swipe, fields "80." track 1 and "81." track 2 split by FS, goes to msrDataDel.</li>
 * <li>any other frame goes to commDataDel as a DataPacket of its channel.</li>
 * </ul>
 * Each frame is answered with XPI's ack, or with its nak when its LRC is wrong.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    // Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String FS = "\u001c";

    private final Handler mHandler;
    private int mState = 0;
    private XPI mXpi;
    private BluetoothSocket mSocket;
    private OutputStream mOutStream;
    private Thread mReadThread;

    public BluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    public synchronized boolean isConnected() {
        return mState == 3;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(XPI.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void connect(final BluetoothDevice device, XPI xpi) {
        close();
        mXpi = xpi;
        setState(2);
        new Thread("BluetoothChatService connect") {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    connected(socket, device.getName());
                } catch (IOException e) {
                    Log.e(TAG, "connect failed", e);
                    setState(0);
                }
            }
        }.start();
    }

    private synchronized void connected(BluetoothSocket socket, String name) throws IOException {
        mSocket = socket;
        mOutStream = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        mReadThread = new Thread("BluetoothChatService read") {
            @Override
            public void run() {
                read(in);
            }
        };
        mReadThread.start();
        setState(3);
        Message msg = mHandler.obtainMessage(XPI.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(XPI.DEVICE_NAME, name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public synchronized void write(byte[] out) {
        if (mOutStream == null)
            return;
        try {
            mOutStream.write(out);
            mOutStream.flush();
            mHandler.obtainMessage(XPI.MESSAGE_WRITE, -1, -1, out).sendToTarget();
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
            connectionLost();
        }
    }

    public synchronized void stop() {
        close();
        setState(0);
    }

    private synchronized void connectionLost() {
        if (mSocket == null)
            return; // stopped, or already reported
        close();
        setState(0);
    }

    private void close() {
        Thread reader = mReadThread;
        mReadThread = null;
        mOutStream = null;
        if (mSocket != null) {
            try {
                mSocket.getInputStream().close();
                mSocket.close();
            } catch (IOException e) {
            }
            mSocket = null;
        }
        if (reader != null)
            reader.interrupt();
    }

    private void read(InputStream in) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream frame = null; // STX ... ETX LRC, '=' undoubled
        boolean escape = false; // after one '=': "==" is a '=', "=N" selects channel N
        boolean etx = false;
        try {
            int bytes;
            while ((bytes = in.read(buffer)) > 0) {
                for (int i = 0; i < bytes; i++) {
                    int b = buffer[i] & 0xFF;
                    if (escape) {
                        escape = false;
                        if (b != '=') {
                            mXpi.lastInputChannel = b - '0';
                            continue;
                        }
                    } else if (b == '=') {
                        escape = true;
                        continue;
                    }
                    if (frame != null) {
                        frame.write(b);
                        if (etx) {
                            received(frame.toByteArray());
                            frame = null;
                        }
                        etx = frame != null && b == 3;
                    } else if (b == 2) {
                        frame = new ByteArrayOutputStream();
                        frame.write(b);
                    } else if (b == mXpi.ack[0]) {
                        synchronized (mXpi.lockCode2) {
                            mXpi.lockCode2.notifyAll();
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        connectionLost();
    }

    private void received(byte[] raw) {
        byte[] data = XPI.validatedData(raw, raw.length);
        if (data == null) {
            write(mXpi.nak);
            return;
        }
        write(mXpi.ack);
        String text = new String(data);
        String command = mXpi.currentCommand;
        if (command.length() > 0 && text.startsWith(command)) {
            String code = text.substring(command.length()).split(FS)[0];
            int rc;
            try {
                rc = code.length() == 0 ? XPI.Error_None : Integer.parseInt(code);
            } catch (NumberFormatException e) {
                rc = XPI.Error_BadResponse;
            }
            synchronized (mXpi.lockCode) {
                mXpi.responseCode = rc;
                mXpi.lockCode.notifyAll();
            }
        } else if (text.startsWith("80.") || text.startsWith("81.")) {
            XPI.MSREventArgs msr = mXpi.new MSREventArgs();
            for (String field : text.split(FS)) {
                if (field.startsWith("80."))
                    msr.Track1 = field.substring(3);
                if (field.startsWith("81."))
                    msr.Track2 = field.substring(3);
            }
            if (msr.Track2 != null) {
                String[] t2 = msr.Track2.split("=");
                msr.PAN = t2[0];
                if (t2.length > 1 && t2[1].length() >= 4) {
                    msr.Year = t2[1].substring(0, 2);
                    msr.Month = t2[1].substring(2, 4);
                }
            }
            mHandler.obtainMessage(XPI.MESSAGE_MSRDATADEL, msr).sendToTarget();
        } else {
            XPI.DataPacket packet = mXpi.new DataPacket();
            packet.Data = data;
            packet.Channel = mXpi.lastInputChannel;
            mHandler.obtainMessage(XPI.MESSAGE_COMMDATADEL, packet).sendToTarget();
        }
    }
}
