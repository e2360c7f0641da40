package com.selbefen.go_play.bluetoothLe;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts and stops an LE scan with a time limit. When the time runs out the scan stops and the
 * listener's onReset() runs on the main thread; stopping the scan by hand does not call it.
 */
public class BleScanner {
    private final BluetoothAdapter.LeScanCallback callback;
    private final BleSupportChecker checker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scanning;
    private Runnable timeout;

    public BleScanner(BluetoothAdapter.LeScanCallback callback, BleSupportChecker checker) {
        this.callback = callback;
        this.checker = checker;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void scanLeDevice(int durationMs, boolean enable, final ScanFinishListener listener) {
        final BluetoothAdapter adapter = checker.getAdapter();
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        if (enable) {
            timeout = new Runnable() {
                public void run() {
                    timeout = null;
                    adapter.stopLeScan(callback);
                    scanning = false;
                    if (listener != null) {
                        listener.onReset();
                    }
                }
            };
            handler.postDelayed(timeout, durationMs);
            scanning = adapter.startLeScan(callback);
        } else {
            scanning = false;
            adapter.stopLeScan(callback);
        }
    }

    public interface ScanFinishListener {
        void onReset();
    }
}
