package de.veldavio.twiled;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * THE START: runs the app as its users run it, TWILED under Robolectric (the app's host), paired
 * with the controller stand-in loaded from the state file -Dstate (default stubs/controller.txt).
 * It prints what the four screens show and the toasts seen, closes the app and prints the lines
 * that the controller received. Not a test: Surefire runs it only by name (-Dtest=RunApp).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private TWILED app;

    @Test
    public void run() throws Exception {
        Controller controller = new Controller(System.getProperty("state", "stubs/controller.txt"));
        controller.start();
        ActivityController<TWILED> activity = Robolectric.buildActivity(TWILED.class).setup();
        app = activity.get();
        // Connected once the chart, the last report read, has come in; refused once Comm's
        // thread has ended.
        boolean read = Controller.idleUntil(() -> Controller.commEnded() || !TWILED.chart.Value.isEmpty()
                && app.mComm.getAddress().length() > 0 && view("rbtJMPTimer").isEnabled(), 15000);
        System.out.println(read && !Controller.commEnded() ? "Connected to " + app.mComm.getAddress()
                : "Not connected");

        ActionBar bar = app.getActionBar();
        for (int tab = 0; tab < bar.getTabCount(); tab++) {
            bar.selectTab(bar.getTabAt(tab));
            Controller.idleUntil(() -> false, 100);
            System.out.println("== " + bar.getTabAt(tab).getText());
            if (tab == 0) {
                RadioGroup group = (RadioGroup) view("rbtJMP");
                RadioButton mode = group.findViewById(group.getCheckedRadioButtonId());
                System.out.println("mode: " + (mode == null ? "-" : mode.getText()));
                for (String limit : new String[]{"tTempCoolLow", "tTempCoolHigh", "tTempHeatLow", "tTempHeatHigh"}) {
                    System.out.println(limit.substring(1) + ": " + text(limit));
                }
                continue;
            }
            String screen = new String[]{"", "LightningMask", "Moon", "WeatherDelay"}[tab];
            for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++) {
                View seek = view("s" + screen + i);
                System.out.println(text("tName" + screen + i) + " = " + text("t" + screen + i)
                        + (seek == null ? "" : " (bar " + ((SeekBar) seek).getProgress() + ")"));
            }
        }
        System.out.println("schedule lines: " + TWILED.scheduleArray.scheduleArray.size()
                + ", chart: " + TWILED.chart.Value);

        activity.pause().stop().destroy();
        Controller.idleUntil(() -> false, 500);
        System.out.println("== toasts");
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println((String) ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        System.out.println("== lines the controller received");
        synchronized (controller.received) {
            for (String line : controller.received) {
                System.out.println(line);
            }
        }
        controller.close();
    }

    private View view(String name) {
        return app.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private CharSequence text(String name) {
        return ((TextView) view(name)).getText();
    }
}
