/*
 * Reconnects to the BLE device whose name was saved earlier, without showing a device list.
 * onCreate reads the target name and registers a time-sync receiver. onViewCreated either waits on
 * a reconnect the service already has under way, or drops the current link and starts a 30000 ms
 * scan behind a spinner. The first result carrying the target name stops the scan and posts
 * connectTask, which calls connectDevice. The dialog closes with RESULT_CONNECTED on the
 * broadcast, RESULT_CANCELED from onReset, and RESULT_FAILED on timeout, on a refused Bluetooth
 * enable or without BLE support; onDismiss reports the result to the DismissCallback.
 */
package com.selbefen.go_play.bluetoothLe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.service.BluetoothLeService;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;

public class RecordableDeviceDialog extends DialogFragment implements BleScanner.ScanFinishListener {
    /**
     * These are the three codes for DismissCallback. RESULT_FAILED (1) is also the starting value
     * of result, so any close that sets nothing else reports failure.
     */
    public static int RESULT_CONNECTED = 0, RESULT_FAILED = 1, RESULT_CANCELED = -1;
    /**
     * Milliseconds (30 s) before connectTimeoutTask runs; a value of zero or less means no timeout
     * is posted.
     */
    private static int CONNECT_TIMEOUT = 30000;
    /**
     * newInstance (or onCreate, for a recreated dialog) inflates the layout into this static
     * field, and onCreateView returns it unchanged. Every instance therefore shows the view from
     * the most recent inflation.
     */
    static View dialogView = null;
    private Context context;
    private ProgressDialog progressDialog;
    private BleSupportChecker bleSupportChecker;
    private BluetoothLeService bleService;
    private BleScanner scanner;
    private RecordableConnectReceiver receiver;
    private DismissCallback dismissCallback;
    private Handler handler;
    /**
     * Compared with each scanned name using exact, case-sensitive equals.
     */
    private String targetDeviceName;
    /**
     * Set to true on the first match, so later results with the same name start no second connect.
     * Nothing resets it, so one dialog instance starts at most one connect from a scan.
     */
    private boolean deviceFound;
    private BluetoothLeDevice selectedDevice;
    /**
     * This runs CONNECT_TIMEOUT ms after a connect starts, unless the time-sync broadcast or
     * onDismiss removes it first. It marks the disconnect as user-initiated before tearing the link
     * down, then turns the Bluetooth adapter off.
     */
    Runnable connectTimeoutTask = new Runnable() {
        public void run() {
            bleService.userDisconnected = true;
            bleService.disconnect();
            bleService.close();
            progressDialog.dismiss();

            MyApplication.getInstance().getBluetoothLeService().bluetoothAdapter.disable();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ble_recordable_connect_timeout));
            // The timeout alert cannot be cancelled, so the dialog closes only when the user
            // confirms, and it then reports RESULT_FAILED.
            builder.setCancelable(false);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(context.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    result = RESULT_FAILED;
                    dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    private int result = RESULT_FAILED;

    public static RecordableDeviceDialog newInstance(final Context context, DismissCallback dismissCallback) {
        dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.scan_recordable_device_dialog, null);

        RecordableDeviceDialog dialog = new RecordableDeviceDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        dialog.setCancelable(false);
        dialog.context = context;
        dialog.dismissCallback = dismissCallback;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the system recreated (e.g. after rotation) did not come through newInstance:
        // it takes its host as context and a view of its own, and reports to no callback.
        if (context == null) {
            context = getActivity();
            dialogView = LayoutInflater.from(context).inflate(R.layout.scan_recordable_device_dialog, null);
        }
        handler = new Handler();
        bleService = MyApplication.getInstance().getBluetoothLeService();
        bleSupportChecker = new BleSupportChecker(getActivity());
        scanner = new BleScanner(scanCallback, bleSupportChecker);
        receiver = new RecordableConnectReceiver();
        // The saved name, else the name of the device the service connected last (the callers
        // open this dialog once "BLE_Name" has been removed).
        targetDeviceName = PrefUtil.getString2(context, "BLE_Name", bleService.getDeviceName());
        registerConnectReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return dialogView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        if (bleSupportChecker.isBleSupported()) {
            // When the service's reconnecting flag is set, no scan starts. The dialog only shows
            // the spinner, arms the timeout and waits for the time-sync broadcast.
            if (bleService.reconnecting) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(getString(R.string.device_connecting));
                progressDialog.show();
                if (CONNECT_TIMEOUT > 0) {
                    handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
                }
            } else {
                // Otherwise the current link is flagged userDisconnected and torn down, so the
                // scan starts from a disconnected service.
                MyApplication.getInstance().getBluetoothLeService().userDisconnected = true;
                MyApplication.getInstance().getBluetoothLeService().disconnect();
                MyApplication.getInstance().getBluetoothLeService().close();
                switchScanFrom(scanner.isScanning());
            }
        } else {
            // Without BLE support, the dialog shows a short toast and closes at once.
            Toast.makeText(context, R.string.ble_device_unsupport, Toast.LENGTH_SHORT).show();
            dismiss();
            result = RESULT_FAILED;
        }
    }

    /**
     * Follows the same toggle rule as DeviceListDialog's switchScanFrom: true stops a running
     * scan, false starts one, and a mismatch with the scanner's real state does nothing. Here,
     * though, a scan runs for 30000 ms with this dialog as its finish listener, and it shows a
     * spinner instead of a list.
     */
    private void switchScanFrom(boolean scanning) {
        if (!scanning) {
            selectedDevice = null;
            if (bleSupportChecker.requestEnableIfDisabled(this)) {
                return;
            }
        }
        if (scanning != scanner.isScanning()) {
            return;
        }
        if (scanner.isScanning()) {
            scanner.scanLeDevice(-1, false, null);
        } else {
            scanner.scanLeDevice(30000, true, this);
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(getString(R.string.device_scanning));
            progressDialog.show();
        }
    }

    /**
     * Unlike the list dialog, both alerts here also close this dialog when confirmed, with result
     * still at its current value. A new connect does not show a spinner of its own; it only
     * relabels the scan spinner if one exists.
     */
    private void connectDevice(BluetoothLeDevice device) {
        if (bleService != null) {
            final String address = device.getAddress();
            if (bleService.isConnected(address)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(context.getString(R.string.app_name));
                builder.setMessage(context.getString(R.string.ble_device_connected));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(context.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // connect runs on its own thread, and completion is signalled only through the
                // time-sync broadcast.
                new Thread(new Runnable() {
                    public void run() {
                        bleService.connect(address);
                    }
                }).start();

                if (progressDialog != null) {
                    progressDialog.setMessage(context.getString(R.string.device_connecting));
                }

                if (CONNECT_TIMEOUT > 0) {
                    handler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ble_device_server_null));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(context.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A connect still pending when the dialog closes gets no timeout alert.
        handler.removeCallbacks(connectTimeoutTask);
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtil.error(e.getMessage());
        }
        switchScanFrom(true);
        // Covers closes that bypass the receiver, such as onReset or a confirmed alert, which
        // would otherwise leave the non-cancelable spinner on screen.
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (dismissCallback != null) {
            dismissCallback.onDialogDismiss(result);
        }
    }

    /**
     * Unlike DeviceListDialog, pausing here does not stop the scan. In this class the scan is
     * stopped only on a name match or in onDismiss.
     */
    public void onPause() {
        super.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_ENABLE_BT is handled. If the user declines, the dialog closes as a failure.
        if (requestCode == BleSupportChecker.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(context, R.string.ble_device_connect_enable, Toast.LENGTH_SHORT).show();
            result = RESULT_FAILED;
            dismiss();
        } else if (requestCode == BleSupportChecker.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // A null selectedDevice means Bluetooth was enabled for the first scan, so the scan
            // starts; otherwise the matched device is connected.
            if (selectedDevice == null) {
                switchScanFrom(scanner.isScanning());
            } else {
                connectDevice(selectedDevice);
            }
        }
    }

    /**
     * This is the ScanFinishListener callback. It clears the saved name and serial number, lets the
     * next connect use the device list, and reports RESULT_CANCELED.
     */
    @Override
    public void onReset() {
        PrefUtil.remove(context, "BLE_Name");
        PrefUtil.remove(context, "SerialNumber");
        bleService.isRecordable = false;
        result = RESULT_CANCELED;
        dismiss();
    }

    /**
     * The scan callback posts this task, so the connect runs in a later message-loop turn, after
     * switchScanFrom(true) has already stopped the scan.
     */
    Runnable connectTask = new Runnable() {
        public void run() {
            connectDevice(selectedDevice);
        }
    };

    /**
     * Each result is wrapped with its arrival time and handled on the UI thread, so the
     * deviceFound check and set run one result at a time. Results that arrive after the fragment
     * has detached are dropped.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final BluetoothLeDevice scannedDevice = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        String deviceName = scannedDevice.getName();
                        // Every scanned name is logged, including names that are not "GoP"
                        // devices.
                        LogUtil.error("***********  "+deviceName);
                        if (deviceName != null && deviceName.startsWith("GoP")) {
                            // Connect only once, to the device whose name was saved earlier
                            if (!deviceFound && targetDeviceName.equals(deviceName)){
                                deviceFound = true;
                                selectedDevice = scannedDevice;
                                switchScanFrom(true);
                                handler.post(connectTask);
                            }
                        }
                    }
                });
            }
        }
    };

    private void registerConnectReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleActions.timeSyncAction);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Receives RESULT_CONNECTED, RESULT_FAILED or RESULT_CANCELED when the dialog closes.
     */
    public interface DismissCallback {
        void onDialogDismiss(int resultCode);
    }

    class RecordableConnectReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BleActions.timeSyncAction)) {
                // Unlike DeviceListDialog, no address is matched against a target: any time-sync
                // broadcast while the service holds a device address counts as success.
                if(bleService.getDeviceAddress() != null) {
                    handler.removeCallbacks(connectTimeoutTask);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    result = RESULT_CONNECTED;
                    // dismissAllowingStateLoss lets this close go through even after the host has
                    // saved its state.
                    dismissAllowingStateLoss();
                }
            }
        }
    }
}
