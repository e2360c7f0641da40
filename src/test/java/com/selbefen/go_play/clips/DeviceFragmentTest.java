/*
 * Tests the device tab against a connected GopDevice named "GoP-abc". The setup connects the
 * device and waits until its firmware version has been read, so the tab has a version to compare.
 * The update entry shows a toast when the device runs the newest firmware and opens
 * DeviceUpdateActivity when it runs an older one. A second test disconnects the device and checks
 * that recording settings keep reopening the list picker after it is closed.
 */
package com.selbefen.go_play.clips;

// The device tab's update entry: it compares the newest firmware with the device's firmware
// version (the rest of the tab is tested through MainActivity).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.DeviceUpdateActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.service.BluetoothLeService;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    private MyApplication app;
    private GopDevice device;
    private AppCompatActivity host;
    private DeviceFragment fragment;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device = new GopDevice("GoP-abc");
        BleServiceBinding.bind(app);
        assertTrue(app.getBluetoothLeService().connect(device.address()));
        // The tab's update check compares firmware versions, so setup waits until the device's
        // version is known.
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected() && !app.getGoPlayDevice().getFirmwareVersion().isEmpty(), 15000));
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new DeviceFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void theUpdateEntryComparesTheFirmwareVersion() {
        // same firmware as the newest: no update screen
        fragment.getView().findViewById(R.id.rl_update).performClick();
        // device_gujian is the toast shown when the device already has the newest firmware, and no
        // activity starts.
        assertEquals(app.getString(R.string.device_gujian), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        // an older firmware opens it, and the tab shows the device's version
        device.setFirmware("14.170101");
        // Changing the device's firmware alone does not reach the app. This query makes the device
        // report its parameters again, and the tab then shows the new version.
        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam311);
        assertTrue(GopDevice.await(() -> ((TextView) fragment.getView().findViewById(R.id.tv_shebeihao)).getText().toString().endsWith("14.170101"), 5000));
        fragment.getView().findViewById(R.id.rl_update).performClick();
        assertEquals(DeviceUpdateActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingSettingsOpenThePickerAgainAfterItWasClosedUnconnected() {
        BluetoothLeService service = app.getBluetoothLeService();
        service.userDisconnected = true;
        service.disconnect();
        service.close();
        PrefUtil.remove(app, "BLE_Name"); // as the tab's disconnect leaves it
        service.isRecordable = false; // as once the remembered device was not found: the list picker
        assertTrue(GopDevice.await(() -> !device.isConnected(), 3000));
        // Runs the open-and-close cycle twice, because a second open after a close must work too.
        for (int i = 0; i < 2; i++) {
            // The await always returns false and only waits 600 ms, which exceeds the 500 ms tap
            // filter. Its result is ignored.
            GopDevice.await(() -> false, 600); // taps under 500 ms apart are dropped
            fragment.getView().findViewById(R.id.bt_musicset).performClick();
            assertTrue(GopDevice.await(() -> host.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList") != null, 1000));
            ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList")).getDialog().findViewById(R.id.close).performClick();
            // Waits for the picker to be removed, so the next pass does not find the old fragment
            // under the same tag.
            GopDevice.await(() -> host.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList") == null, 1000);
        }
    }
}
