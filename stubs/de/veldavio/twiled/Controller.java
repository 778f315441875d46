package de.veldavio.twiled;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the LED controller, a device these machines lack. Under Robolectric it pairs a
 * device named BuildConfig.BT_NAME and sits at the far end of the Bluetooth socket that Comm opens,
 * answering one line for each line received: a read request ("80" to "87") gets the stored report
 * of that ReportID, each "83" the next schedule line in turn; a write (ReportID with the top bit
 * cleared) is stored so that the next read returns it; "7F" is a command. Every line received is
 * kept in order. Its state comes from a text file with one report a line, in hex as on the wire.
 */
class Controller extends Thread {
    static final String ADDRESS = "00:11:22:33:44:55";

    final Map<Integer, String> reports = Collections.synchronizedMap(new HashMap<>());
    final List<String> schedule = Collections.synchronizedList(new ArrayList<>());
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final BluetoothSocket socket;
    private int next;
    private volatile boolean running = true;

    /**
     * Pairs the controller and loads its state; start() lets it answer.
     */
    Controller(String stateFile) throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(BuildConfig.BT_NAME);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        for (String line : Files.readAllLines(Paths.get(stateFile))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                load(line);
            }
        }
    }

    /**
     * Stores a report as the controller sends it, its ReportID with the top bit set.
     */
    void load(String report) {
        int id = Integer.parseInt(report.substring(0, 2), 16);
        if (id == tSchedule.ReportID) {
            schedule.add(report);
        } else {
            reports.put(id, report);
        }
    }

    private String answer(String line) {
        received.add(line);
        int id = Integer.parseInt(line.substring(0, 2), 16);
        if (line.length() == 2 && id == tSchedule.ReportID) {
            synchronized (schedule) {
                if (schedule.isEmpty()) {
                    return "";
                }
                next %= schedule.size();
                return schedule.get(next++);
            }
        }
        if (line.length() == 2) {
            return reports.getOrDefault(id, "");
        }
        if (id == 0x7F) {
            return line;
        }
        String report = String.format("%02X", id | 0x80) + line.substring(2);
        if (id == 3) {
            // A schedule line replaces the one that its Line byte names.
            schedule.set(Integer.parseInt(line.substring(2, 4), 16), report);
        } else {
            reports.put(id | 0x80, report);
        }
        return report;
    }

    @Override
    public void run() {
        // One thread for both pipes, for as long as the run lasts: a pipe fails once a thread
        // that used it has ended. Polling available() keeps the reads from blocking.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        try {
            while (running) {
                if (in.available() == 0) {
                    Thread.sleep(2);
                    continue;
                }
                int c = in.read();
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                out.write((answer(line.toString()) + "\n").getBytes());
                out.flush();
                line.setLength(0);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    void close() {
        running = false;
    }

    /**
     * True once no connection thread of Comm's is left running.
     */
    static boolean commEnded() {
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("CommThread"));
    }

    /**
     * Runs the app's main looper, 10 ms of its clock a step, until done is true; false after
     * timeoutMillis.
     */
    static boolean idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
