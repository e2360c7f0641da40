/*
 * Tests the restore screen's reset and clear-all rows against a GopDevice connected before each
 * test and closed after. A receiver on the battery broadcast, registered ahead of the screen's
 * own, counts reports in batteryReports, and batteryReportsDelivered compares that count with the
 * battery lines the device has sent, so a test can wait until the screen has seen the latest level
 * before tapping. openScreen builds the activity and waits for its own battery query to be
 * answered and delivered; tap clicks a row and returns the newest dialog.
 */
package com.selbefen.go_play.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.service.BleServiceBinding;
import com.selbefen.go_play.standin.GopDevice;
import com.selbefen.go_play.util.PrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RestoreDefaultActivityTest {
    /**
     * Atomic because the receiver increments it while GopDevice.await's condition reads it.
     */
    private final AtomicInteger batteryReports = new AtomicInteger();
    private MyApplication app;
    private GopDevice device;
    private RestoreDefaultActivity activity;

    @Before
    public void connectTheDevice() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        device = new GopDevice("GoP-abc");
        BleServiceBinding.bind(app);
        // Registered before the screen's receiver, so a report counted here has reached the screen too.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                batteryReports.incrementAndGet();
            }
        }, new IntentFilter(BleActions.batteryPowerAction));
        assertTrue(app.getBluetoothLeService().connect(device.address()));
        // Waiting for the storage space as well means the app's queries after the connection have
        // been answered.
        assertTrue(GopDevice.await(() -> app.isGoPlayConnected()
                && !app.getGoPlayDevice().getStorageSpace().isEmpty(), 15000));
    }

    @After
    public void closeDevice() {
        device.close();
    }

    /**
     * Counts lines the device sent to the app that start with prefix.
     */
    private int sent(String prefix) {
        return (int) device.sent().stream().filter(s -> s.startsWith(prefix)).count();
    }

    /**
     * Counts commands the app sent to the device that start with prefix.
     */
    private int received(String prefix) {
        return (int) device.received().stream().filter(s -> s.startsWith(prefix)).count();
    }

    private boolean batteryReportsDelivered() {
        // Each 03?306= reply and each 11?112= push from the device should raise one battery
        // broadcast; e.g. one reply and one push give 2, and equality means both reached the
        // receiver.
        return batteryReports.get() == sent("03?306=") + sent("11?112=");
    }

    private void openScreen() {
        // Taken before the build, so only a reply to this screen's own query satisfies the wait.
        int queried = sent("03?306=");
        activity = Robolectric.buildActivity(RestoreDefaultActivity.class).setup().get();
        assertTrue(GopDevice.await(() -> sent("03?306=") > queried && batteryReportsDelivered(), 5000));
    }

    private Dialog tap(int id) {
        activity.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetNeedsHalfABatteryThenRestoresTheDeviceAndForgetsIt() {
        PrefUtil.putString(app, "SerialNumber", device.serial());
        device.setWifi("home", "secret");
        // 20% and not charging: below the half battery that reset requires.
        device.setBattery(20, false);
        openScreen();

        Dialog low = tap(R.id.restore_default_rl1);
        assertEquals(app.getString(R.string.RestoreDefaultActivity_reset_50),
                ((TextView) low.findViewById(R.id.message)).getText().toString());
        // The low-battery dialog's negative button only closes it here.
        low.findViewById(R.id.negativeButton).performClick();
        assertFalse(low.isShowing());

        // The device pushes 11?112=0,80; waiting for its delivery makes the screen hold 80% before
        // the second tap.
        device.setBattery(80, false);
        assertTrue(GopDevice.await(() -> sent("11?112=0,80") == 1 && batteryReportsDelivered(), 5000));
        Dialog confirm = tap(R.id.restore_default_rl1);
        assertEquals(app.getString(R.string.device_is_reset),
                ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        // Showing the confirm dialog alone sends no reset command.
        assertEquals(0, received("01?103"));
        // The negative button confirms.
        confirm.findViewById(R.id.negativeButton).performClick();

        assertTrue(GopDevice.await(() -> app.getString(R.string.device_reset_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the reset the device is back on its default name and Wi-Fi password, and the app
        // has forgotten the serial and BLE name.
        assertEquals(1, received("01?103=1"));
        assertEquals("GoP-abc", device.ssid());
        assertEquals("12345678", device.password());
        assertEquals("", PrefUtil.getString2(app, "SerialNumber", ""));
        assertEquals("", PrefUtil.getString2(app, "BLE_Name", ""));
        assertTrue(activity.isFinishing());
    }

    /**
     * One recording on the device, and confirming clear-all must leave none and send 01?107=1
     * once.
     */
    @Test
    public void clearAllFilesEmptiesTheDevice() {
        device.addRecording("20260101_120000", 1);
        openScreen();
        Dialog confirm = tap(R.id.restore_default_rl2);
        // As in the reset dialog, the negative button confirms.
        confirm.findViewById(R.id.negativeButton).performClick();

        assertTrue(GopDevice.await(() -> app.getString(R.string.file_clear_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, received("01?107=1"));
        assertTrue(device.files().isEmpty());
    }
}
