/*
 * Runs a background thread that keeps one Bluetooth RFCOMM link to the lighting device and
 * exchanges newline-terminated text reports with it. Each read stores the reply in an r-field
 * under the shared lock and posts a Handler message whose what code (1 to 6) tells the UI which
 * get method to call, and that method hands the text to the matching TWILED model object. The set
 * methods go the other way: they put a model's text into a w-field, which the thread sends and
 * then clears. Connection state changes reach the UI as what 0 messages with the state in arg1.
 * connect() starts or retargets the thread, disconnect() stops it, and refresh() makes it read
 * every report again.
 */
package de.veldavio.twiled;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds at most one CommThread at a time. Values pass between the UI thread and the comm thread
 * only through the r/w fields under lock.
 */
class Comm {
    // Debugging
    private static final String TAG = "BlueTWILED 2x4.Com";
    private static final boolean D = false;

    /**
     * Shared monitor for the r/w fields and forceReload. The UI-side get/set methods and the
     * thread's Read/Write methods hold it only around field access and never around socket I/O, so
     * a blocked read does not stall a get or set call.
     */
    private static final Object lock = 0;

    /**
     * The r-fields hold the last raw reply for each report, and "" means not yet read on this
     * connection. The Write methods send nothing while the matching r-field is still empty.
     */
    private volatile String rInfo;
    private volatile String rConfig;
    /**
     * Sized by ReadSchedule to the schedule count that the device reported in its info reply.
     */
    private volatile String[] rSchedule;
    private volatile String rExpert;
    private volatile String rExpertWeather;
    private volatile String rChart;
    /**
     * The w-fields hold text waiting to be sent. The thread resets each one to "" once it takes
     * it, so a value set twice before a send goes out only in its latest form.
     */
    private volatile String wInfo;
    private volatile String wConfig;
    private volatile String[] wSchedule;
    private volatile String wExpert;
    private volatile String wExpertWeather;
    private volatile String wCommand;

    private Context mContext;

    // Member fields
    private final Handler mHandler;
    /**
     * One of the STATE_ constants. The comm thread writes it, and every state message copies it
     * into arg1.
     */
    private int mState;

    /**
     * When true, the next pass of the connected loop reads every report and then clears the flag.
     * Each new connection also sets it.
     */
    private boolean forceReload = false;

    // Constants that indicate the current connection state
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 2;

    private CommThread mCommThread;

    /**
     * Takes effect at the start of the next pass of the connected loop. While not connected it
     * adds nothing, because a new connection sets the flag anyway.
     */
    void refresh() {
        synchronized (lock) {
            forceReload = true;
        }
    }

    Comm(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
        mState = STATE_DISCONNECTED;
        // Posts the initial disconnected state. No thread exists yet, so the bundle carries no
        // address and an empty toast.
        sendMessage("");
    }

    /**
     * A thread that is still running is kept and only retargeted: its address changes and its
     * socket is closed, so it drops the link and connects again to the new address. A stopped
     * thread is discarded and a fresh one is started.
     */
    synchronized void connect(String address) {
        if (mCommThread != null) {
            if (mCommThread.running) {
                mCommThread.reconnect(address);
                return;
            }
            disconnect();
        }

        mCommThread = new CommThread(address);
        mCommThread.start();
    }

    /**
     * running is cleared before the socket is closed, so when the blocking read or connect fails
     * the thread leaves its loops instead of retrying. The reference is dropped at once, so later
     * messages from that thread carry no device_addr.
     */
    synchronized void disconnect() {
        if (mCommThread != null) {
            mCommThread.running = false;
            mCommThread.disconnect();
            mCommThread = null;
        }
    }

    /**
     * Returns "" when disconnected or when there is no thread, so callers get the target address
     * only while connecting or connected.
     */
    String getAddress() {
        if (mState == STATE_DISCONNECTED) {
            return "";
        }
        if (mCommThread == null) {
            return "";
        }
        return mCommThread.getAddress();
    }

    /**
     * Every state message uses what 0 with the current mState in arg1. It is synchronized on this
     * Comm, so it cannot interleave with connect() or disconnect() replacing mCommThread.
     */
    private synchronized void sendMessage(String toast) {
        Message msg = mHandler.obtainMessage(0);
        msg.arg1 = mState;

        Bundle bundle = new Bundle();
        if (mCommThread != null) {
            bundle.putString("device_addr", mCommThread.getAddress());
        }
        // The toast goes with or without a thread: disconnect() drops the thread before the
        // thread's last message, msg_disconnected.
        bundle.putString("toast", toast);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // Info

    void getInfo() {
        // Called after a what 1 message; TWILED.info parses the stored raw reply.
        synchronized (lock) {
            TWILED.info.setString(rInfo);
        }
    }

    /**
     * The flags are passed straight to TWILED.info.getString. Info is sent on the thread's next
     * pass (about every 20 ms) and does not wait for the 25-pass batch.
     */
    void setInfo(boolean checksum, boolean checktime) {
        synchronized (lock) {
            wInfo = TWILED.info.getString(checksum, checktime);
        }
    }

    // Config

    void getConfig() {
        synchronized (lock) {
            TWILED.config.setString(rConfig);
        }
    }

    void setConfig() {
        // Like info, config goes out on the next pass rather than with the batch.
        synchronized (lock) {
            wConfig = TWILED.config.getString();
        }
    }

    // Schedule

    void getScheduleArray() {
        // Empties TWILED.scheduleArray, then feeds it each stored reply in the order the device
        // returned them.
        synchronized (lock) {
            TWILED.scheduleArray.clear();
            for (String str : rSchedule) {
                TWILED.scheduleArray.setString(str);
            }
        }
    }

    void setDataArray(int position) {
        synchronized (lock) {
            // Positions beyond what was read are ignored silently. For example, with 3 entries
            // read, position 3 does nothing. Queued entries go out with the next 25-pass batch.
            if (position < wSchedule.length) {
                wSchedule[position] = TWILED.scheduleArray.scheduleArray.get(position).getString();
            }
        }
    }

    // Expert

    void getExpert() {
        synchronized (lock) {
            TWILED.expert.setString(rExpert);
        }
    }

    void setExpert() {
        synchronized (lock) {
            // Sent with the next 25-pass batch.
            wExpert = TWILED.expert.getString();
        }
    }

    // Expert weather

    void getExpertWeather() {
        synchronized (lock) {
            TWILED.expertWeather.setString(rExpertWeather);
        }
    }

    void setExpertWeather() {
        synchronized (lock) {
            // Sent with the next 25-pass batch.
            wExpertWeather = TWILED.expertWeather.getString();
        }
    }

    // Chart

    void getChart() {
        synchronized (lock) {
            // Chart has only a read path, and the thread fetches it on each full reload.
            TWILED.chart.setString(rChart);
        }
    }

    // Command

    void setCommand(int command) {
        synchronized (lock) {
            // Only the latest command set before the next batch is sent. tCommand.getString gives
            // the line to send.
            wCommand = tCommand.getString(command);
        }
    }

    /**
     * Owns the socket and its streams. Other threads only close the socket, through disconnect()
     * or reconnect(), which makes a blocked call inside this thread fail.
     */
    private class CommThread extends Thread {
        /**
         * Service UUID used when opening the RFCOMM socket to the remote device.
         */
        private final UUID UUID_SPP =
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        private BluetoothSocket mSocket;
        private InputStream mIn;
        private OutputStream mOut;
        private BluetoothDevice mDevice;
        private String mAddress;
        /**
         * Comm.disconnect() clears it from outside, and the thread clears it itself on fatal
         * checks. The loops in run() test it.
         */
        volatile boolean running = true;

        CommThread(String address) {
            mAddress = address;
        }

        public String getAddress() {
            return mAddress;
        }

        /**
         * Changing mAddress and then closing the socket makes the thread drop the current link. On
         * the outer loop's next pass it connects to the new address.
         */
        void reconnect(String address) {
            mAddress = address;
            disconnect();
        }

        // writes a line + "\n" to socket
        private void writeLn(String s) {
            // Encoded with the platform default charset. On a write error the socket is closed
            // instead of the error being rethrown, so the readLn that follows fails at once and
            // returns "".
            byte[] out = (s + "\n").getBytes();
            try {
                mOut.write(out);
            } catch (IOException e) {
                Log.e(TAG, "mOut.write() failed!", e);
                try {
                    mSocket.close();
                } catch (IOException ec) {
                    Log.e(TAG, "mSocket.close() failed!", ec);
                }
            }
        }

        // reads until "\n" from socket
        private String readLn() {
            // Reads chunks of at most 128 bytes into a 1024-byte buffer until the last byte
            // received is a newline (10). For example, if "01;5\n" arrives in one read, pos is 5,
            // in[4] is 10 and the result is "01;5". A line over 1024 bytes, end of stream or any
            // read error closes the socket and yields "", so an empty result means failure to
            // every caller.
            byte[] in = new byte[1024];
            int pos = 0;
            int bytes;

            String s;
            try {
                do {
                    if (pos >= in.length) {
                        throw new IOException("line exceeds " + in.length + " bytes");
                    }
                    bytes = mIn.read(in, pos, Math.min(128, in.length - pos)); // blocking operation
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    pos += bytes;
                } while ((pos <= 0) || (in[pos - 1] != 10));

                // pos - 1 drops the trailing newline; a carriage return before it would stay in
                // the string.
                s = new String(in, 0, pos - 1);

            } catch (IOException e) {
                Log.e(TAG, "mIn.read() failed!", e);
                try {
                    mSocket.close();
                } catch (IOException ec) {
                    Log.e(TAG, "mSocket.close() failed!", ec);
                }
                s = "";
            }
            return s;
        }

        // Info

        private void ReadInfo() {
            // Each request is the report ID as two uppercase hex digits plus a newline, so ID 10
            // is sent as "0A".
            writeLn(String.format("%02X", tInfo.ReportID));
            final String s = readLn();
            // A failed read keeps the previous rInfo and posts nothing.
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rInfo = s;
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteInfo() {
            final String send;
            synchronized (lock) {
                // Nothing is sent before info has been read once on this connection.
                if (rInfo.isEmpty()) {
                    return;
                }
                if (wInfo.isEmpty()) {
                    return;
                }
                send = wInfo;
                // The field is cleared inside the lock, so a setInfo() that arrives during the
                // send is kept for the next pass and not lost.
                wInfo = "";
            }

            writeLn(send);
            readLn(); // reply is read and discarded
        }

        // Config

        private void ReadConfig() {
            writeLn(String.format("%02X", tConfig.ReportID));
            final String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rConfig = s;
                }
                Message msg = mHandler.obtainMessage();
                // what 2 tells the UI to call getConfig().
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteConfig() {
            final String send;
            synchronized (lock) {
                // Same guards as WriteInfo: config must have been read, and a value must be
                // queued.
                if (rConfig.isEmpty()) {
                    return;
                }
                if (wConfig.isEmpty()) {
                    return;
                }
                send = wConfig;
                wConfig = "";
            }

            writeLn(send);
            readLn();
        }

        // Schedule

        // loads only the needed number of data arrays
        private void ReadSchedule(int size) {
            // Both arrays are replaced, which drops any schedule writes queued for the previous
            // read. Each entry takes its own request with the same ID, and the n-th reply is
            // stored at index n.
            rSchedule = new String[size];
            wSchedule = new String[size];

            for (int i = 0; i < size; i++) {
                writeLn(String.format("%02X", tSchedule.ReportID));
                final String s = readLn();
                // A failed read stops here without posting what 3, and the remaining slots stay
                // null.
                if (s.isEmpty()) {
                    return;
                }
                synchronized (lock) {
                    rSchedule[i] = s;
                }
            }

            Message msg = mHandler.obtainMessage();
            msg.what = 3;
            mHandler.sendMessage(msg);
        }

        // stops at the end of wSchedule if size is larger
        private void WriteSchedule(int size) {
            // Sends only the slots that have both a stored read and a queued write, clearing each
            // one as it is taken. For example, size 4 with only slot 2 queued sends one line and
            // reads one reply.
            for (int i = 0; i < size; i++) {
                final String send;
                synchronized (lock) {
                    if (i >= wSchedule.length) {
                        return;
                    }
                    if (rSchedule[i] == null) {
                        continue;
                    }
                    if (rSchedule[i].isEmpty()) {
                        continue;
                    }
                    if (wSchedule[i] == null) {
                        continue;
                    }
                    if (wSchedule[i].isEmpty()) {
                        continue;
                    }
                    send = wSchedule[i];
                    wSchedule[i] = "";
                }

                writeLn(send);
                readLn();
            }
        }

        // Expert

        private void ReadExpert() {
            writeLn(String.format("%02X", tExpert.ReportID));
            final String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rExpert = s;
                }
                Message msg = mHandler.obtainMessage();
                // what 4 tells the UI to call getExpert().
                msg.what = 4;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteExpert() {
            final String send;
            synchronized (lock) {
                if (rExpert.isEmpty()) {
                    return;
                }
                if (wExpert.isEmpty()) {
                    return;
                }
                send = wExpert;
                wExpert = "";
            }

            writeLn(send);
            readLn();
        }

        // Expert weather

        private void ReadExpertWeather() {
            writeLn(String.format("%02X", tExpertWeather.ReportID));
            final String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rExpertWeather = s;
                }
                Message msg = mHandler.obtainMessage();
                // what 5 tells the UI to call getExpertWeather().
                msg.what = 5;
                mHandler.sendMessage(msg);
            }
        }

        private void WriteExpertWeather() {
            final String send;
            synchronized (lock) {
                if (rExpertWeather.isEmpty()) {
                    return;
                }
                if (wExpertWeather.isEmpty()) {
                    return;
                }
                send = wExpertWeather;
                wExpertWeather = "";
            }

            writeLn(send);
            readLn();
        }

        // Chart

        private void ReadChart() {
            writeLn(String.format("%02X", tChart.ReportID));
            final String s = readLn();
            if (!s.isEmpty()) {
                synchronized (lock) {
                    rChart = s;
                }
                Message msg = mHandler.obtainMessage();
                // what 6 tells the UI to call getChart().
                msg.what = 6;
                mHandler.sendMessage(msg);
            }
        }

        // Command

        private void WriteCommand() {
            final String send;
            synchronized (lock) {
                // Unlike the other writes, this needs no earlier read, so a queued command goes
                // out with the first batch.
                if (wCommand.isEmpty()) {
                    return;
                }
                send = wCommand;
                wCommand = "";
            }

            writeLn(send);
            readLn();
        }

        /**
         * thread functions
         */
        private void disconnect() {
            // Closing the socket from another thread makes a blocked read or connect in run()
            // throw. Both disconnect paths use this to break the thread out of I/O.
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "mSocket.close() failed!", e);
                }
            }
        }

        @Override
        public void run() {
            while (running) {
                // Runs on each pass of the outer loop, that is, for each new connection, so
                // nothing read or queued for an earlier link is used.
                rInfo = "";
                wInfo = "";
                rConfig = "";
                wConfig = "";
                rSchedule = new String[0];
                wSchedule = new String[0];
                rExpert = "";
                wExpert = "";
                rExpertWeather = "";
                wExpertWeather = "";
                rChart = "";
                wCommand = "";

                // connect
                mState = STATE_CONNECTING;
                // The UI sees STATE_CONNECTING, with the target address in the toast text.
                sendMessage(String.format(mContext.getString(R.string.msg_connectingto), mAddress));

                // Allows up to five connect attempts. On the sixth pass running becomes false and
                // msg_noconnection is posted, and the thread leaves through the !running check
                // below. Every failure path continues this loop, so the counter also limits
                // socket-creation and stream errors.
                for (int tries = 0; ; ) {
                    if (++tries > 5) {
                        running = false;
                        mState = STATE_DISCONNECTED;
                        sendMessage(mContext.getString(R.string.msg_noconnection));
                    }

                    // Closes the socket left by the previous failed attempt before a new one is
                    // made.
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException e) {
                            // ignore close error
                        }
                    }
                    if (!running) {
                        // msg_noconnection is already posted after the last attempt; a
                        // disconnect() while connecting posts the disconnected state here.
                        if (mState != STATE_DISCONNECTED) {
                            mState = STATE_DISCONNECTED;
                            sendMessage(mContext.getString(R.string.msg_disconnected));
                        }
                        return;
                    }
                    // From the second attempt on, waits about one second in ten 100 ms steps.
                    // running is checked at each step, so a disconnect() during the pause ends the
                    // thread within about 100 ms.
                    if (tries > 1) {
                        for (int i = 0; i < 10; i++) {
                            try {
                                Thread.sleep(100);
                                if (!running) {
                                    mState = STATE_DISCONNECTED;
                                    sendMessage(mContext.getString(R.string.msg_disconnected));
                                    return;
                                }
                            } catch (Exception e) {
                                // ignore sleep error
                            }
                        }
                    }

                    // Enable BT
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                    // Discovery is stopped before connecting because an active discovery slows a
                    // connect.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                    // init bt devive/socket/stream: a closed socket can't connect again, so each
                    // attempt opens a new one.
                    if ((mDevice == null) || (!mDevice.getAddress().equals(mAddress))) {
                        // The device is looked up again only when the address has changed, for
                        // example after reconnect().
                        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
                    }
                    try {
                        mSocket = mDevice.createRfcommSocketToServiceRecord(UUID_SPP);
                    } catch (IOException e) {
                        // Socket-creation and stream errors are shown through a state message,
                        // while connect failures are only logged.
                        sendMessage("mDevice.createRfcommSocketToServiceRecord() failed: "
                                + e.getMessage());
                        Log.e(TAG, "mDevice.createRfcommSocketToServiceRecord() failed!", e);
                        continue;
                    }
                    try {
                        mIn = mSocket.getInputStream();
                        mOut = mSocket.getOutputStream();
                    } catch (IOException e) {
                        sendMessage("mSocket.get*Stream() failed: " + e.getMessage());
                        Log.e(TAG, "mSocket.get*Stream() failed!", e);
                        continue;
                    }

                    try {
                        // Blocks until the link is up or fails. A close from disconnect() also
                        // makes it throw.
                        mSocket.connect();
                    } catch (IOException e) {
                        Log.e(TAG, "mSocket.connect() failed!", e);
                        continue;
                    }

                    // at this point we have a connection to the TWI LED firmware.
                    // final test if alive, firmware correct, etc..
                    writeLn(String.format("%02X", tDevice.ReportID));
                    // The handshake reply must parse, must not come from the bootloader, must be
                    // the expected device type and must carry the expected minor version. Each
                    // failure posts its own message and ends the thread with no retry.
                    tDevice fm = new tDevice();
                    if (!fm.setString(readLn())) {
                        mState = STATE_DISCONNECTED;
                        sendMessage(mContext.getString(R.string.msg_wrongdata));
                        disconnect();
                        running = false;
                        return;
                    }
                    if (fm.Device == BuildConfig.DEVICE_BOOTLOADER) {
                        mState = STATE_DISCONNECTED;
                        sendMessage(mContext.getString(R.string.msg_bootloader));
                        disconnect();
                        running = false;
                        return;
                    }
                    if (fm.Device != BuildConfig.DEVICE_TWILED) {
                        mState = STATE_DISCONNECTED;
                        sendMessage(mContext.getString(R.string.msg_wronghardware));
                        disconnect();
                        running = false;
                        return;
                    }
                    if (fm.Minor != BuildConfig.MINOR) {
                        mState = STATE_DISCONNECTED;
                        sendMessage(mContext.getString(R.string.msg_wrongfirmware));
                        disconnect();
                        running = false;
                        return;
                    }

                    // looks good, loop for reading settings from firmware,
                    // saving new data and write these data to firmware
                    int countWriteCommands = 0;
                    // countSchedule keeps the count from the last full read, so batches write only
                    // that many schedule slots.
                    int countSchedule = 0;
                    synchronized (lock) {
                        forceReload = true;
                    }
                    // Each pass does an optional full read, then any pending config and info
                    // writes. Every 25th pass it also sends the remaining writes and re-reads info
                    // and config. With the 20 ms sleep plus I/O time, batches are at least 500 ms
                    // apart.
                    while (running) {
                        final boolean tforceReload;
                        synchronized (lock) {
                            tforceReload = forceReload;
                        }

                        // read settings arrays from TWILED device
                        if (tforceReload) {
                            // The state stays CONNECTING while reading and becomes CONNECTED only
                            // after every read, so a reload shows as connecting.
                            mState = STATE_CONNECTING;
                            sendMessage(mContext.getString(R.string.msg_readingdata));

                            // read all arrays blockwise from device
                            ReadConfig();
                            // rInfo holds countSchedule after ReadInfo()
                            ReadInfo();
                            // A private tInfo parses the reply, so the count is known without
                            // waiting for the UI to handle what 1.
                            tInfo info = new tInfo();
                            info.setString(rInfo);
                            countSchedule = info.CountSchedule;

                            ReadSchedule(countSchedule);
                            ReadExpert();
                            ReadExpertWeather();
                            ReadChart();

                            mState = STATE_CONNECTED;
                            sendMessage("");

                            // Cleared only after the full read, so a refresh() that arrives during
                            // the read is covered by it.
                            synchronized (lock) {
                                forceReload = false;
                            }
                        }

                        // options for immediate writeback
                        WriteConfig();
                        // Info and config are written on every pass.
                        WriteInfo();

                        countWriteCommands++;
                        // Passes 25, 50, 75 and so on send the batch; a reload does not reset the
                        // counter.
                        if (countWriteCommands == 25) {
                            countWriteCommands = 0;
                            WriteSchedule(countSchedule);
                            WriteExpert();
                            WriteExpertWeather();
                            WriteCommand();

                            // re-read info and config from device
                            ReadInfo();
                            // After the batch, the UI gets the device's current info and config
                            // through what 1 and 2 messages.
                            ReadConfig();
                        }

                        // wait a short moment before next loop
                        try {
                            Thread.sleep(20);
                        } catch (Exception e) {
                            // ignore sleep error
                        }

                        // leave loop if no more connection
                        if (!mSocket.isConnected()) {
                            // A socket closed by a failed read or write, by disconnect() or by
                            // reconnect() ends the session here. The outer loop then reconnects if
                            // running is still set.
                            break;
                        }
                    }
                    // restart connection
                    break;
                }
            }

            // Reached only after running is cleared. Posts the final disconnected state and closes
            // the socket.
            mState = STATE_DISCONNECTED;
            sendMessage(mContext.getString(R.string.msg_disconnected));
            disconnect();
            running = false;
        }
    }
}
