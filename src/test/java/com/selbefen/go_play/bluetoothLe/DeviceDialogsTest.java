/*
 * Drives the Bluetooth LE device dialogs against a GopDevice that advertises and answers over the
 * bound BluetoothLeService. DeviceListDialog scans, lists and connects on a tap.
 * RecordableDeviceDialog reconnects the remembered device, and ShootDialog and DeviceFragment
 * decide which of these to open. Results come back through a callback into an AtomicInteger, so
 * tests wait on it with GopDevice.await. The 31-second looper idles push past the 30-second
 * connect and search timeouts. Several tests check that closing the screen while a connect or
 * reconnect is pending leaves Bluetooth on.
 */
package com.selbefen.go_play.bluetoothLe;

// Picking, connecting and reconnecting through the device dialogs, opened the way
// ShootDialog and the Device tab open them (DeviceFragment's other tab tests come with MainActivity).

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.CameraActivity;
import com.selbefen.go_play.activity.RecorderActivity;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.clips.DeviceFragment;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.service.BluetoothLeService;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.widget.ShootDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {
    private MyApplication app;
    private BluetoothLeService service;
    private GopDevice device;
    private AppCompatActivity host;
    /**
     * Starts at Integer.MIN_VALUE, which is no dialog result, so a wait on RESULT_CONNECTED or
     * RESULT_CANCELED cannot pass before the callback fires.
     */
    private final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The device dialogs need the BLE system feature, so the test declares it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = new GopDevice("GoP-abc");
        BleServiceBinding.bind(app);
        service = app.getBluetoothLeService();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        device.close();
    }

    private DeviceListDialog openList() {
        DeviceListDialog dialog = DeviceListDialog.newInstance(host, result::set);
        // commitNow creates the dialog at once, so getDialog() is usable on return. The tag is the
        // one the other tests use to find the picker opened by ShootDialog and DeviceFragment.
        host.getSupportFragmentManager().beginTransaction().add(dialog, "Go-Play DeviceList").commitNow();
        return dialog;
    }

    private ListView list(DeviceListDialog dialog) {
        return (ListView) dialog.getDialog().findViewById(R.id.lv_ble_devices);
    }

    @Test
    public void aScannedDeviceIsPickedAndConnected() {
        DeviceListDialog dialog = openList();
        assertTrue(GopDevice.await(() -> list(dialog).getAdapter().getCount() == 1, 15000));
        // A ListView under Robolectric has no child views until populateItems lays them out, and
        // getChildAt(0) needs one.
        shadowOf(list(dialog)).populateItems();
        assertEquals("GoP-abc", ((TextView) list(dialog).getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        shadowOf(list(dialog)).performItemClick(0);

        assertTrue(GopDevice.await(() -> result.get() == DeviceListDialog.RESULT_CONNECTED, 15000));
        assertTrue(app.isGoPlayConnected());
        assertTrue(device.isConnected());
        // A successful pick also stores the device name under "BLE_Name", the key later tests set
        // or remove to control reconnecting.
        assertEquals("GoP-abc", PrefUtil.getString2(app, "BLE_Name", ""));
    }

    @Test
    public void aDeviceThatNeverAnswersTimesOutAfter30sAndBluetoothIsSwitchedOff() {
        DeviceListDialog dialog = openList();
        assertTrue(GopDevice.await(() -> list(dialog).getAdapter().getCount() == 1, 15000));
        device.powerOff(); // stops advertising and answering; the tap still tries to connect
        shadowOf(list(dialog)).performItemClick(0);

        // Moving the looper 31 seconds passes the 30-second connect timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ble_device_connect_timeout),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        alert.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the timeout alert with its positive button reports RESULT_CANCELED back
        // through the callback.
        assertEquals(DeviceListDialog.RESULT_CANCELED, result.get());
    }

    @Test
    public void ofTwoRecordersTheDeviceTabPicksTheSecondAlone() {
        GopDevice other = new GopDevice("GoP-xyz");
        try {
            other.setBattery(55, false);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            DeviceFragment tab = new DeviceFragment();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            View connect = tab.getView().findViewById(R.id.but_1);
            // The connect button is pressed with a real down and up touch pair rather than
            // performClick.
            long t = SystemClock.uptimeMillis();
            connect.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            connect.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment picker = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList");
            ListView list = picker.getDialog().findViewById(R.id.lv_ble_devices);
            // Both devices advertise, so the list must settle at two rows before a row is picked.
            assertTrue(GopDevice.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 15000));
            shadowOf(list).populateItems();
            int xyz = -1;
            // The scan order of the two rows is not fixed, so the row showing "GoP-xyz" is found
            // by its name.
            for (int i = 0; i < 2; i++) {
                if ("GoP-xyz".equals(((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString())) {
                    xyz = i;
                }
            }
            assertTrue(xyz >= 0);
            shadowOf(list).performItemClick(xyz);

            TextView battery = tab.getView().findViewById(R.id.tv_num);
            // The tab shows the battery level set on the other device, 55, as "55%". That shows
            // the tab is talking to that device and not to "GoP-abc".
            assertTrue(GopDevice.await(() -> "55%".equals(battery.getText().toString()), 15000));
            assertTrue(other.isConnected());
            assertFalse(device.isConnected());
            assertEquals("GoP-xyz", ((TextView) tab.getView().findViewById(R.id.device_last_name)).getText().toString());
        } finally {
            other.close();
        }
    }

    /** The device connected before is disconnected by the user ("BLE_Name" removed, as DeviceFragment does). */
    private void connectThenDisconnect() {
        assertTrue(service.connect(device.address()));
        // fully set up (the serial is read after the time sync), as before a user disconnects
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected() && !app.getGoPlayDevice().getSerialNumber().isEmpty(), 15000));
        // The flag is set before disconnect(), so this drop is taken as the user's. A dropped
        // link, as after powerOff in aReconnectStillAwaitedWhenTheScreenClosesLeavesBluetoothOn,
        // makes the service reconnect instead.
        service.userDisconnected = true;
        service.disconnect();
        service.close();
        PrefUtil.remove(app, "BLE_Name");
        assertTrue(GopDevice.await(() -> !device.isConnected(), 3000));
    }

    @Test
    public void theRecorderButtonReconnectsTheDeviceConnectedBefore() {
        connectThenDisconnect();
        ShootDialog shoot = ShootDialog.newInstance(host);
        host.getSupportFragmentManager().beginTransaction().add(shoot, "shoot").commitNow();

        shoot.getDialog().findViewById(R.id.shoot_activity_recorder).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With "BLE_Name" removed, the recorder button still opens the recordable dialog, which
        // reconnects and then starts RecorderActivity.
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList") instanceof RecordableDeviceDialog);
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected(), 20000));
        assertTrue(GopDevice.await(() -> shadowOf(host).peekNextStartedActivity() != null, 5000));
        assertEquals(RecorderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRememberedDeviceNotFoundIn30sIsForgottenAndTheListIsOfferedNext() {
        connectThenDisconnect();
        device.powerOff();
        RecordableDeviceDialog dialog = RecordableDeviceDialog.newInstance(host, result::set);
        host.getSupportFragmentManager().beginTransaction().add(dialog, "Go-Play DeviceList").commitNow();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        // After 31 seconds without finding the powered-off device, the dialog cancels and clears
        // isRecordable. Later opens then get the list picker, as DeviceFragmentTest relies on.
        assertEquals(RecordableDeviceDialog.RESULT_CANCELED, result.get());
        assertFalse(service.isRecordable);
        assertFalse(app.isGoPlayConnected());
    }

    @Test
    public void aConnectStillPendingWhenTheScreenCloseLeavesBluetoothOn() {
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DeviceListDialog dialog = DeviceListDialog.newInstance(c.get(), result::set);
        c.get().getSupportFragmentManager().beginTransaction().add(dialog, "Go-Play DeviceList").commitNow();
        assertTrue(GopDevice.await(() -> list(dialog).getAdapter().getCount() == 1, 15000));
        device.powerOff();
        shadowOf(list(dialog)).performItemClick(0);
        // The screen is destroyed before the 30-second timeout fires. Unlike
        // aDeviceThatNeverAnswersTimesOutAfter30sAndBluetoothIsSwitchedOff, the adapter must still
        // be enabled afterwards.
        c.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void aReconnectStillAwaitedWhenTheScreenClosesLeavesBluetoothOn() {
        assertTrue(service.connect(device.address()));
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected(), 15000));
        device.powerOff(); // the link drops and the service reconnects
        // Waits until the service has begun reconnecting, so the dialog below opens while a
        // reconnect is already in progress.
        assertTrue(GopDevice.await(() -> service.reconnecting, 5000));
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction()
                .add(RecordableDeviceDialog.newInstance(c.get(), result::set), "Go-Play DeviceList").commitNow();
        c.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void theShootAndDeviceDialogsWorkOnAfterARotation() {
        connectThenDisconnect();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction().add(ShootDialog.newInstance(c.get()), "shoot")
                .add(DeviceListDialog.newInstance(c.get(), result::set), "Go-Play DeviceList").commitNow();
        // Recreating the activity rebuilds both dialog fragments. The picker is fetched again from
        // the new fragment manager, because the old dialog object is gone.
        c.recreate();
        FragmentManager fm = c.get().getSupportFragmentManager();
        DeviceListDialog picker = (DeviceListDialog) fm.findFragmentByTag("Go-Play DeviceList");
        assertTrue(GopDevice.await(() -> list(picker).getAdapter().getCount() == 1, 15000));
        shadowOf(list(picker)).performItemClick(0);
        // A completed connection also removes the picker, so the wait needs both conditions.
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected() && fm.findFragmentByTag("Go-Play DeviceList") == null, 15000));
        ((DialogFragment) fm.findFragmentByTag("shoot")).getDialog().findViewById(R.id.shoot_activity_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // the remembered device, found again by the recordable dialog recreated with its screen
        service.userDisconnected = true;
        service.disconnect();
        service.close();
        assertTrue(GopDevice.await(() -> !device.isConnected(), 3000));
        c.get().getSupportFragmentManager().beginTransaction()
                .add(RecordableDeviceDialog.newInstance(c.get(), result::set), "Go-Play DeviceList").commitNow();
        // Rotating while the recordable dialog is showing must not lose the reconnect to the
        // remembered device.
        c.recreate();
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected(), 20000));
    }

    @Test
    public void withADeviceNameSavedButNoLinkTheCameraAndRecorderStayUsable() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PrefUtil.putString(app, "BLE_Name", "GoP-abc");
        ShootDialog shoot = ShootDialog.newInstance(host);
        host.getSupportFragmentManager().beginTransaction().add(shoot, "shoot").commitNow();
        shoot.getDialog().findViewById(R.id.shoot_activity_camera).performClick(); // no link yet: nothing opens
        shoot.getDialog().findViewById(R.id.shoot_activity_recorder).performClick();
        // A saved name with no link opens no picker for either button.
        assertEquals(null, host.getSupportFragmentManager().findFragmentByTag("Go-Play DeviceList"));

        assertTrue(service.connect(device.address()));
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected(), 15000));
        // With the link up, the recorder button starts RecorderActivity directly.
        shoot.getDialog().findViewById(R.id.shoot_activity_recorder).performClick();
        assertEquals(RecorderActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
