package com.selbefen.go_play.bluetoothLe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

/**
 * Tells whether the phone has Bluetooth LE and asks the user to switch Bluetooth on when it is off.
 */
public class BleSupportChecker {
    public static final int REQUEST_ENABLE_BT = 2001;
    private final Activity activity;
    private final BluetoothAdapter adapter;

    public BleSupportChecker(Activity activity) {
        this.activity = activity;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    public boolean isBleSupported() {
        return adapter != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Returns true when Bluetooth is off and the enable request was started from the fragment. */
    public boolean requestEnableIfDisabled(Fragment fragment) {
        if (adapter != null && adapter.isEnabled()) {
            return false;
        }
        fragment.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        return true;
    }
}
