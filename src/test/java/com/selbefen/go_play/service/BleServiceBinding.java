/*
 * Makes the application's bindBleService connect to a BluetoothLeService created here, by telling
 * the shadow application which binder to return for that component. Storage, the adapter state and
 * the LE feature are set first, so the service is created and bound with storage mounted and
 * Bluetooth on.
 */
package com.selbefen.go_play.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.standin.GopDevice;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Mounts the phone's storage, turns Bluetooth (with LE) on and binds the app's BLE service the way MainActivity binds it. */
public final class BleServiceBinding {
    private BleServiceBinding() {
    }

    /** Returns the service once onServiceConnected has initialized it. */
    public static BluetoothLeService bind(MyApplication app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothLeService created = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), created.onBind(null));
        app.bindBleService();
        // The wait result is ignored, so a binding that never completes still returns created;
        // callers such as BluetoothLeServiceTest check the binding with assertSame.
        GopDevice.await(() -> app.getBluetoothLeService() != null, 1000);
        return created;
    }
}
