/*
 * Runs the app's screens: four fragments shown as action bar tabs, one Comm that talks to the
 * paired controller, and static report objects that Comm and the fragments share. onCreate does
 * three things in order. It wires Comm to the handler and to each fragment, builds the tabs, then
 * looks among the bonded devices for one named BuildConfig.BT_NAME and connects to it. Comm
 * answers through mHandler on the main looper: a state change enables or disables all four
 * fragments, and each finished read is followed by display calls on the fragments that show that
 * report. onDestroy disconnects.
 */
package de.veldavio.twiled;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * The launcher Activity. It holds the controller's reports for all screens, shows the four screens
 * as action bar tabs in R.id.pager and connects one Comm to the paired controller.
 */
public class TWILED extends Activity {
    /**
     * Being static, these keep their values for as long as the process lives, not just the
     * Activity, which is why the tests replace them before each case.
     */
    static tInfo info = new tInfo();
    static tConfig config = new tConfig();
    static tScheduleArray scheduleArray = new tScheduleArray();
    static tExpert expert = new tExpert();
    static tExpertWeather expertWeather = new tExpertWeather();
    static tChart chart = new tChart();

    /**
     * There is one instance per tab, created with the Activity and reused on every tab switch, so
     * addTab's replace shows the same fragment again rather than a new one.
     */
    private final FrgJMPPin frgJMPPin = new FrgJMPPin();
    private final FrgLightning frgLightning = new FrgLightning();
    private final FrgMoon frgMoon = new FrgMoon();
    private final FrgWeatherDelay frgWeatherDelay = new FrgWeatherDelay();

    Comm mComm;

    /**
     * Does what Comm's messages ask: what 0 carries the state in arg1 and a toast, 1 to 6 tell
     * that a report was read.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        // This runs on the main looper, so the fragment calls below touch their views on the UI
        // thread. A what outside 0 to 6 falls through the switch with no effect.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String toast = msg.getData().getString("toast");
                    if (toast != null && !toast.isEmpty()) {
                        Toast.makeText(TWILED.this, toast, Toast.LENGTH_SHORT).show();
                    }
                    // Any state other than STATE_CONNECTED disables all four screens, so nothing
                    // can be edited while not connected.
                    boolean connected = msg.arg1 == Comm.STATE_CONNECTED;
                    frgJMPPin.setEnabled(connected);
                    frgLightning.setEnabled(connected);
                    frgMoon.setEnabled(connected);
                    frgWeatherDelay.setEnabled(connected);
                    break;
                case 1:
                    // Each read case first calls Comm's matching getter and then redraws the
                    // fragments that show that report. Cases 3 and 6 redraw nothing.
                    mComm.getInfo();
                    frgJMPPin.displayInfo();
                    break;
                case 2:
                    mComm.getConfig();
                    frgLightning.displayConfig();
                    frgMoon.displayConfig();
                    frgWeatherDelay.displayConfig();
                    break;
                case 3:
                    mComm.getScheduleArray();
                    break;
                case 4:
                    mComm.getExpert();
                    frgJMPPin.displayExpert();
                    break;
                case 5:
                    mComm.getExpertWeather();
                    frgLightning.displayExpertWeather();
                    frgMoon.displayExpertWeather();
                    frgWeatherDelay.displayExpertWeather();
                    break;
                case 6:
                    mComm.getChart();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mComm = new Comm(mHandler, this);
        frgJMPPin.setComm(mComm);
        frgLightning.setComm(mComm);
        frgMoon.setComm(mComm);
        frgWeatherDelay.setComm(mComm);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        addTab(actionBar, R.string.tab_jmppin, frgJMPPin);
        addTab(actionBar, R.string.tab_lightningmask, frgLightning);
        addTab(actionBar, R.string.tab_moon, frgMoon);
        addTab(actionBar, R.string.tab_weatherdelay, frgWeatherDelay);

        // address stays null when the device has no Bluetooth adapter or when no bonded device
        // carries the expected name. The loop does not stop at a match, so if several devices
        // match, the last one found wins.
        String address = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (BuildConfig.BT_NAME.equals(device.getName())) {
                    address = device.getAddress();
                }
            }
        }
        // With no matching device, only a long toast is shown and connect is never called.
        if (address == null) {
            Toast.makeText(this, R.string.msg_nobluetooth, Toast.LENGTH_LONG).show();
        } else {
            mComm.connect(address);
        }
    }

    @Override
    protected void onDestroy() {
        // Comm is disconnected before super.onDestroy so that its connection ends with the
        // Activity. The tests wait for its thread to end after destroy.
        mComm.disconnect();
        super.onDestroy();
    }

    /**
     * The selected tab's screen replaces the one in R.id.pager.
     */
    private void addTab(ActionBar actionBar, int title, final Fragment fragment) {
        // Each listener keeps its own fragment. Unselect and reselect need no work, because the
        // next select's replace already removes the screen shown before.
        actionBar.addTab(actionBar.newTab().setText(title).setTabListener(new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                ft.replace(R.id.pager, fragment);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        }));
    }
}
