/*
 * Drives the whole app under Robolectric against Controller, which pairs a device named
 * BuildConfig.BT_NAME and answers on the socket Comm opens. Each test starts from fresh static
 * reports and may load replacement reports into Controller before launching TWILED. It then pumps
 * the main looper through Controller.idleUntil until a condition holds, since handler messages and
 * toasts only arrive while the looper runs. Edits go through the real views (clicks, dialogs,
 * touch drags) and are checked by decoding the line Controller received with the matching report
 * codec. Afterwards the Activity is destroyed and the test waits for Comm's thread to end.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as TWILED joins it, started under Robolectric with the controller stand-in paired and
 * loaded from the shipped state file, stubs/controller.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * controller stays null in tests that only start the app, which close() allows for.
     */
    private Controller controller;
    private ActivityController<TWILED> activity;
    private TWILED app;

    /**
     * TWILED's reports are static and outlive each Activity. Without this reset, a value read or
     * edited in one test would still be there in the next.
     */
    @Before
    public void freshReports() {
        TWILED.info = new tInfo();
        TWILED.config = new tConfig();
        TWILED.scheduleArray = new tScheduleArray();
        TWILED.expert = new tExpert();
        TWILED.expertWeather = new tExpertWeather();
        TWILED.chart = new tChart();
    }

    /** Closes the app and waits for its connection thread to end, so that none outlives its test. */
    @After
    public void close() throws InterruptedException {
        if (activity != null) {
            // Destroying runs TWILED.onDestroy, which disconnects Comm; only after that can its
            // thread end.
            activity.pause().stop().destroy();
        }
        // The test fails if a Comm thread is still alive 5 s after the destroy.
        assertTrue(Controller.idleUntil(Controller::commEnded, 5000));
        if (controller != null) {
            controller.close();
        }
    }

    private void start() {
        // setup() takes the Activity through create, start and resume, so onCreate has already
        // looked up the bonded device and called connect when this returns.
        activity = Robolectric.buildActivity(TWILED.class).setup();
        app = activity.get();
    }

    /** Starts the app with the controller, whose reports are changed first by the given ones. */
    private void startWith(String... reports) throws Exception {
        // The shipped state is read first, so each given report replaces the one with the same
        // ReportID, or is added when it is a schedule line.
        controller = new Controller("stubs/controller.txt");
        for (String report : reports) {
            controller.load(report);
        }
        // Controller only answers once its thread runs. It is started before the app, so Comm's
        // first request finds it reading.
        controller.start();
        start();
    }

    private void connect(String... reports) throws Exception {
        startWith(reports);
        // The chart is the last report of the initial read, and an enabled rbtJMPTimer means the
        // connected state has reached the screens. Together they mean the whole first exchange is
        // done.
        assertTrue("connected and read", Controller.idleUntil(
                () -> !TWILED.chart.Value.isEmpty() && view("rbtJMPTimer").isEnabled(), 15000));
    }

    private View view(String name) {
        // Views are looked up by resource name, so the tests need no R.id constants.
        return app.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void select(int tab) throws InterruptedException {
        ActionBar bar = app.getActionBar();
        bar.selectTab(bar.getTabAt(tab));
        // The condition never holds, so this just runs the main looper for about 50 ms to let the
        // tab's fragment transaction take effect.
        Controller.idleUntil(() -> false, 50);
    }

    /** Taps a value and enters text in its dialog. */
    private void type(String name, String value) throws InterruptedException {
        view(name).performClick();
        // The dialog's own view is the EditText that takes the value. Its positive button hands
        // the value to the screen, which may then write a report.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper runs briefly so the click's result reaches Comm.
        Controller.idleUntil(() -> false, 50);
    }

    /** Drags a seek bar by touch from one fraction of its width to another. */
    private void drag(String name, float from, float to) {
        SeekBar bar = (SeekBar) view(name);
        long t = SystemClock.uptimeMillis();
        // Touches go at mid-height, with x as the given fraction of the width: 0.5 to 0.1 starts
        // in the middle and ends at a tenth. Times t, t + 50 and t + 100 keep down, move and up in
        // order.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() * from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }

    /** The first line since line number from that starts with header, or null. */
    private String sent(String header, int from) {
        // received is a synchronized list, and iterating it, here through subList, must hold its
        // lock so Controller's thread cannot add a line during the scan.
        synchronized (controller.received) {
            for (String line : controller.received.subList(from, controller.received.size())) {
                if (line.startsWith(header)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** Waits for a report written since line number from; returns it as the controller reads it. */
    private String awaitSent(String header, int from) throws InterruptedException {
        assertTrue(header + " sent", Controller.idleUntil(() -> sent(header, from) != null, 5000));
        // Writes carry the ReportID with the top bit cleared, reads with it set. For these
        // ReportIDs, all below 0x10, putting 8 in place of the first digit turns 06 into 86, which
        // the codecs' setString accepts.
        return "8" + sent(header, from).substring(1);
    }

    private boolean toast(int message) throws InterruptedException {
        // A toast from Comm only appears once the looper has run its handler message, hence the
        // polling for up to 15 s.
        return Controller.idleUntil(() -> ShadowToast.showedToast(app.getString(message)), 15000);
    }

    @Test
    public void startsWithFourTabsAndWithoutControllerShowsNoBluetooth() throws Exception {
        start();
        assertTrue(toast(R.string.msg_nobluetooth));
        ActionBar bar = app.getActionBar();
        assertEquals(4, bar.getTabCount());
        // There is one view from each tab, in tab order. Each must be disabled, since no
        // controller is paired and no connection was made.
        String[] screens = {"rbtJMPCooler", "tLightningMask0", "tMoon0", "tWeatherDelay11"};
        int[] titles = {R.string.tab_jmppin, R.string.tab_lightningmask, R.string.tab_moon, R.string.tab_weatherdelay};
        for (int tab = 0; tab < 4; tab++) {
            select(tab);
            assertEquals(app.getString(titles[tab]), bar.getTabAt(tab).getText());
            assertFalse(screens[tab], view(screens[tab]).isEnabled());
        }
    }

    @Test
    public void connectsAndShowsTheControllersValues() throws Exception {
        connect();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_connectingto, Controller.ADDRESS)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_readingdata)));
        // 80 comes first, then each report in turn. 83 appears twice, once for each of the two
        // schedule lines that the size check below expects.
        assertEquals(Arrays.asList("80", "82", "81", "83", "83", "85", "86", "87"), controller.received.subList(0, 8));

        assertTrue(((RadioButton) view("rbtJMPCooler")).isChecked());
        // Temperatures show in Celsius with one decimal here; the Fahrenheit test changes the
        // config so the same cooling limit reads differently.
        assertEquals("26.0", text("tTempCoolLow"));
        assertEquals("24.5", text("tTempHeatHigh"));
        select(1);
        assertEquals("A: Red", text("tNameLightningMask0"));
        assertEquals("128", text("tLightningMask3"));
        select(2);
        assertEquals("F: Warm white", text("tNameMoon5"));
        // Moon levels run from 0 to 4096 on the seek bar and show as a percentage, so 4096 reads
        // as 100.00.
        assertEquals("100.00", text("tMoon5"));
        assertEquals(4096, ((SeekBar) view("sMoon5")).getProgress());
        select(3);
        assertEquals("L: Deep red", text("tNameWeatherDelay11"));
        assertEquals("55", text("tWeatherDelay11"));
        // Weather delays are shown unchanged: 55 is both the text and the seek bar's progress.
        assertEquals(55, ((SeekBar) view("sWeatherDelay11")).getProgress());

        assertEquals(2, TWILED.scheduleArray.scheduleArray.size());
        assertEquals(20, TWILED.scheduleArray.scheduleArray.get(1).Hour);
        assertEquals(Arrays.asList(250, 251, 253, 255, 252, -5), TWILED.chart.Value);
    }

    @Test
    public void channelWithAColourOutsideTheNamesCanStillBeEdited() throws Exception {
        // This Controller is built only to read the shipped config report; the one that answers is
        // created inside connect.
        String config = new Controller("stubs/controller.txt").reports.get(tConfig.ReportID);
        // Channel D's colour becomes FF, which name_color has no name for.
        connect(config.substring(0, 22) + "FF" + config.substring(24));
        String[] values = {"tLightningMask3", "tMoon3", "tWeatherDelay3"};
        for (int tab = 1; tab < 4; tab++) {
            select(tab);
            int mark = controller.received.size();
            // The same channel's value is typed on each of the three tabs, and each edit writes a
            // whole 06 report.
            type(values[tab - 1], "9");
            tExpertWeather weather = new tExpertWeather();
            assertTrue(weather.setString(awaitSent("06", mark)));
        }
        assertEquals(9, TWILED.expertWeather.LightningMask.Index[3]);
        // The moon tab takes the typed 9 as a percentage: 9 % of 4096 is 368.64, stored as 369.
        assertEquals(369, TWILED.expertWeather.MoonColor16.Index[3]);
        assertEquals(9, TWILED.expertWeather.WeatherDelay.Index[3]);
    }

    @Test
    public void jmpPinModeAndCoolingLimitInFahrenheitReachTheController() throws Exception {
        String config = new Controller("stubs/controller.txt").reports.get(tConfig.ReportID);
        // This sets the second byte after the ReportID to 04. From then on temperatures read in
        // Fahrenheit, so 26.0 °C shows as 26.0 × 9 / 5 + 32 = 78.8.
        connect(config.substring(0, 4) + "04" + config.substring(6));
        assertEquals("78.8", text("tTempCoolLow"));

        int mark = controller.received.size();
        // A comma is accepted as the decimal point. 80.6 °F is (80.6 − 32) × 5 / 9 = 27.0 °C,
        // stored as 270 tenths.
        type("tTempCoolLow", "80,6");
        tExpert expert = new tExpert();
        assertTrue(expert.setString(awaitSent("05", mark)));
        assertEquals(270, expert.TempCoolLow);
        assertEquals(tExpert.JMP_COOLER, expert.JMPMode);

        mark = controller.received.size();
        // Switching the mode rewrites the expert report and keeps the limit entered before.
        view("rbtJMPTimer").performClick();
        assertTrue(expert.setString(awaitSent("05", mark)));
        assertEquals(tExpert.JMP_TIMER, expert.JMPMode);
        assertEquals(270, expert.TempCoolLow);
    }

    @Test
    public void lightningMaskTypedReachesTheControllerAndNoNumberSendsNothing() throws Exception {
        connect();
        select(1);
        int mark = controller.received.size();
        type("tLightningMask2", "abc");
        // Text that is no number sends nothing: no line starting 06 arrives within 1.5 s, and the
        // stored value stays 0.
        assertFalse(Controller.idleUntil(() -> sent("06", mark) != null, 1500));
        assertEquals(0, TWILED.expertWeather.LightningMask.Index[2]);

        type("tLightningMask2", "7");
        tExpertWeather weather = new tExpertWeather();
        assertTrue(weather.setString(awaitSent("06", mark)));
        assertEquals(7, weather.LightningMask.Index[2]);
        // Only the edited channel changes; channel 3 keeps the 128 read at connect.
        assertEquals(128, weather.LightningMask.Index[3]);
    }

    @Test
    public void moonLevelTypedAsPercentageAndDraggedReachesTheController() throws Exception {
        connect();
        select(2);
        int mark = controller.received.size();
        // 50 % becomes 2048 of 4096, both in the report and on the seek bar.
        type("tMoon2", "50");
        tExpertWeather weather = new tExpertWeather();
        assertTrue(weather.setString(awaitSent("06", mark)));
        assertEquals(2048, weather.MoonColor16.Index[2]);
        assertEquals(2048, ((SeekBar) view("sMoon2")).getProgress());

        int dragged = controller.received.size();
        drag("sMoon3", 0.5f, 0.1f);
        // Whatever level the drag leaves must be what reaches the controller, and it must also
        // match the percentage text, formatted with two decimals as on screen.
        int level = ((SeekBar) view("sMoon3")).getProgress();
        assertNotEquals(1536, level);
        assertTrue(weather.setString(awaitSent("06", dragged)));
        assertEquals(level, weather.MoonColor16.Index[3]);
        assertEquals(String.format("%.02f", level * 100.0 / 4096.0), text("tMoon3"));
    }

    @Test
    public void weatherDelayTypedAndDraggedReachesTheController() throws Exception {
        connect();
        select(3);
        int mark = controller.received.size();
        type("tWeatherDelay0", "99");
        tExpertWeather weather = new tExpertWeather();
        assertTrue(weather.setString(awaitSent("06", mark)));
        assertEquals(99, weather.WeatherDelay.Index[0]);

        int dragged = controller.received.size();
        drag("sWeatherDelay1", 0.1f, 0.9f);
        // As on the moon tab, the dragged progress is the delay that the written report must
        // carry.
        int delay = ((SeekBar) view("sWeatherDelay1")).getProgress();
        assertNotEquals(5, delay);
        assertTrue(weather.setString(awaitSent("06", dragged)));
        assertEquals(delay, weather.WeatherDelay.Index[1]);
        // The delay typed earlier on channel 0 survives the drag's rewrite of the report.
        assertEquals(99, weather.WeatherDelay.Index[0]);
    }

    /**
     * Each refusal test replaces the controller's device report and expects its own toast. Only
     * the first request may be sent, and the screens stay disabled.
     */
    private void assertRefused(String device, int message) throws Exception {
        startWith(device);
        assertTrue(toast(message));
        assertEquals(Collections.singletonList("80"), controller.received);
        assertFalse(view("rbtJMPTimer").isEnabled());
    }

    @Test
    public void bootloaderIsRefused() throws Exception {
        assertRefused("800404", R.string.msg_bootloader);
    }

    @Test
    public void otherHardwareIsRefused() throws Exception {
        assertRefused("800604", R.string.msg_wronghardware);
    }

    @Test
    public void otherFirmwareIsRefused() throws Exception {
        assertRefused("800503", R.string.msg_wrongfirmware);
    }

    @Test
    public void unreadableReplyIsRefused() throws Exception {
        assertRefused("8005", R.string.msg_wrongdata);
    }

    @Test
    public void fiveFailedConnectsEndInNoConnection() throws Exception {
        controller = new Controller("stubs/controller.txt");
        // Closing the socket before the app starts makes every connect fail. The controller thread
        // is never started, so nothing can be received.
        controller.socket.close();
        start();
        assertTrue(toast(R.string.msg_noconnection));
        assertTrue(controller.received.isEmpty());
        // After giving up, Comm reports an empty address.
        assertEquals("", app.mComm.getAddress());
    }

    private boolean connectFailed() {
        return ShadowLog.getLogs().stream().anyMatch(log -> "mSocket.connect() failed!".equals(log.msg));
    }

    @Test
    public void failedConnectIsRetriedOnANewSocket() throws Exception {
        // This socket is closed and its Controller discarded, so the first attempts fail and log
        // the message that connectFailed looks for.
        new Controller("stubs/controller.txt").socket.close();
        start();
        assertTrue(Controller.idleUntil(this::connectFailed, 5000));
        // The controller comes back: the next socket opened reaches it.
        ShadowBluetoothDevice.reset();
        // After the reset, a new Controller pairs again and creates a socket that is open for the
        // next attempt.
        controller = new Controller("stubs/controller.txt");
        controller.start();
        assertTrue("connected and read", Controller.idleUntil(() -> view("rbtJMPTimer").isEnabled(), 15000));
        // The retry starts the exchange over from the first request.
        assertEquals("80", controller.received.get(0));
    }

    @Test
    public void disconnectWhileRetryingEndsDisconnected() throws Exception {
        controller = new Controller("stubs/controller.txt");
        controller.socket.close();
        start();
        assertTrue(Controller.idleUntil(this::connectFailed, 5000));
        // Disconnecting between attempts must end with the disconnected toast, not the one for
        // giving up.
        app.mComm.disconnect();
        assertTrue(toast(R.string.msg_disconnected));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.msg_noconnection)));
    }

    @Test
    public void commsOtherCallsReachTheController() throws Exception {
        connect();
        Comm comm = app.mComm;
        assertEquals(Controller.ADDRESS, comm.getAddress());

        int mark = controller.received.size();
        // refresh reads 82 to 87 again in the same order as at connect. The sequence is searched
        // for rather than matched at a fixed place.
        comm.refresh();
        awaitSent("87", mark);
        List<String> reread = controller.received.subList(mark, controller.received.size());
        assertTrue(reread.toString(), Collections.indexOfSubList(reread, Arrays.asList("82", "81", "83", "83", "85", "86", "87")) >= 0);

        mark = controller.received.size();
        // 7F01 is how tCommand writes this command, and Controller echoes commands back.
        comm.setCommand(tCommand.CMD_EEPROMSAVE);
        awaitSent("7F01", mark);

        // mark is left where it was for the next three writes. Each awaitSent looks for a
        // different header, so earlier lines cannot match.
        TWILED.info.Status = 4;
        comm.setInfo(true, true);
        tInfo info = new tInfo();
        assertTrue(info.setString(awaitSent("01", mark)));
        assertEquals(4, info.Status);

        TWILED.config.FanLow = 0x33;
        comm.setConfig();
        tConfig config = new tConfig();
        assertTrue(config.setString(awaitSent("02", mark)));
        assertEquals(0x33, config.FanLow);

        TWILED.scheduleArray.scheduleArray.get(1).Hour = 21;
        comm.setDataArray(1);
        tSchedule line = new tSchedule();
        assertTrue(line.setString(awaitSent("03", mark)));
        assertEquals(1, line.Line);
        assertEquals(21, line.Hour);
        assertEquals(awaitSent("03", mark), controller.schedule.get(1));

        comm.disconnect();
        assertTrue(toast(R.string.msg_disconnected));
        // Disconnecting clears the address and disables the screens again.
        assertEquals("", comm.getAddress());
        assertFalse(view("rbtJMPTimer").isEnabled());
    }
}
