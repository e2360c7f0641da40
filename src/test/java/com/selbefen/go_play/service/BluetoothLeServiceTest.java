/*
 * Binds BluetoothLeService with BleServiceBinding, connects it to a GopDevice named GoP-abc and
 * records the time-sync and SD-card-error broadcasts for the tests to look up. The tests check the
 * state the application holds after connecting, that commands queued one after another are all
 * sent, and how replies broadcast as data-available intents are handled. Each test starts a new
 * device and closes it afterwards.
 */
package com.selbefen.go_play.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.bluetoothLe.DeviceSettings;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    /**
     * Copy-on-write, so last() can walk the list while the receiver keeps adding to it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    private MyApplication app;
    private GopDevice device;
    private BluetoothLeService service;

    @Before
    public void bindTheServiceAndConnect() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        device = new GopDevice("GoP-abc");
        BluetoothLeService created = BleServiceBinding.bind(app);
        service = app.getBluetoothLeService();
        assertSame(created, service);

        IntentFilter filter = new IntentFilter(BleActions.timeSyncAction);
        filter.addAction(BleActions.ACTION_SDCARD_ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        assertTrue(service.connect(device.address()));
    }

    @After
    public void closeDevice() {
        device.close();
    }

    /**
     * Returns the newest broadcast with the given action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void connectsSyncsTheClockThenHoldsTheDeviceState() {
        final DeviceSettings settings = app.getGoPlayDevice();
        assertTrue(GopDevice.await(() -> last(BleActions.timeSyncAction) != null
                && !settings.getStorageSpace().isEmpty() && device.serial().equals(settings.getSerialNumber()), 15000));
        assertEquals("0", last(BleActions.timeSyncAction).getStringExtra("returnCode"));
        assertTrue(app.isGoPlayConnected());

        assertEquals("GoP-abc", settings.getDeviceName());
        assertEquals("GoP-abc", PrefUtil.getString2(app, "BLE_Name", ""));
        assertEquals(device.firmware(), settings.getFirmwareVersion());
        assertEquals("80", settings.getBattery());
        // The storage value held by the settings is whatever follows "03?307=0," in the first 307
        // message the device sent.
        assertEquals(device.sent().stream().filter(s -> s.startsWith("03?307=")).findFirst().get(),
                "03?307=0," + settings.getStorageSpace());
    }

    private int sent311() {
        // Counts how many 311 queries the device has received so far.
        return (int) device.received().stream().filter(DeviceCommands.cmdQueryParam311::equals).count();
    }

    @Test
    public void commandsSentBackToBackAtTheWorkersSpacingAllGoOut() throws InterruptedException {
        assertTrue(GopDevice.await(() -> device.firmware().equals(app.getGoPlayDevice().getFirmwareVersion()), 15000));
        // Lets the connection's own commands go out first.
        GopDevice.await(() -> false, 1000);
        // Taken after that pause, so queries sent by the connection itself are left out of the
        // count of ten.
        int before = sent311();
        for (int i = 0; i < 10; i++) {
            service.enqueueCommand(DeviceCommands.cmdQueryParam311);
            // As long as the worker's spacing, so a command can come as the worker takes its last
            // look at the queue.
            Thread.sleep(150);
        }
        // Exactly ten more, one for each enqueueCommand call.
        assertTrue(GopDevice.await(() -> sent311() == before + 10, 5000));
    }

    @Test
    public void aGroup11ReplyWithAnEmptyValueAndACardErrorWithNoScreenOpenAreTaken() {
        assertTrue(GopDevice.await(() -> last(BleActions.timeSyncAction) != null, 15000));
        BleReceiver.clearContext(null); // no screen in front holds the receiver's context
        // as the service hands the device's notifications to the receiver
        for (String reply : new String[]{"11?118=", "11?116=0,1"}) {
            app.sendBroadcast(new Intent("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE")
                    .putExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE", reply));
        }
        assertTrue(GopDevice.await(() -> last(BleActions.ACTION_SDCARD_ERROR) != null, 2000));
        assertEquals("0", last(BleActions.ACTION_SDCARD_ERROR).getStringExtra("returnCode"));
    }
}
