/*
 * Presents a full-screen dialog that scans for BLE devices whose names start with "GoP", lists
 * them and connects to the one the user taps. onCreate builds the scanner and registers a receiver
 * for the time-sync broadcast. onViewCreated wires up the list and the close button, then starts a
 * scan through switchScanFrom. A tap stops the scan, starts the connect on a background thread,
 * shows a spinner and arms a timeout. A broadcast for the targeted address closes the dialog with
 * RESULT_CONNECTED, the close button leaves RESULT_CANCELED, and onDismiss cancels the timeout,
 * unregisters the receiver, stops the scan and passes the result to the DismissCallback.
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
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.service.BluetoothLeService;
import com.selbefen.go_play.util.LogUtil;

public class DeviceListDialog extends DialogFragment {
    /**
     * These are the codes passed to DismissCallback.onDialogDismiss: 0 once the targeted device
     * has synced, -1 in every other case.
     */
    public static int RESULT_CONNECTED = 0, RESULT_CANCELED = -1;
    /**
     * Milliseconds (30 s) before connectTimeoutTask fires; connectDevice arms the timeout only
     * while this is above zero.
     */
    private static int CONNECT_TIMEOUT = 30000;
    /**
     * newInstance (or onCreate, for a recreated dialog) inflates this view and onCreateView places
     * it in the scroll container. When it is null, the container stays empty.
     */
    static View dialogView = null;
    private Context context;
    private TextView messageView;
    private ListView deviceListView;
    private ProgressDialog progressDialog;
    private BleSupportChecker bleSupportChecker;
    private BluetoothLeService bleService;
    private BleScanner scanner;
    private DeviceConnectReceiver receiver;
    private DismissCallback dismissCallback;
    private DeviceListAdapter deviceAdapter;
    private Handler handler;
    private BluetoothLeDevice selectedDevice;
    /**
     * Stays RESULT_CANCELED unless DeviceConnectReceiver sees the targeted device sync.
     */
    private int result = RESULT_CANCELED;
    /**
     * Set by connectDevice. The receiver compares it with the service's device address, so while
     * it is still empty no sync can match.
     */
    private String targetDeviceAddress = "";

    public static DeviceListDialog newInstance(final Context context, DismissCallback dismissCallback) {
        dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.new_ble_devices_list, null);

        DeviceListDialog dialog = new DeviceListDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialogTheme);
        // Back presses and outside touches cannot close the dialog. It closes only through the
        // close button, a completed sync or the timeout alert.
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
            dialogView = LayoutInflater.from(context).inflate(R.layout.new_ble_devices_list, null);
        }
        // A Handler created without a looper binds to the creating thread's looper, here the main
        // thread, so connectTimeoutTask runs on the UI thread.
        handler = new Handler();
        bleService = MyApplication.getInstance().getBluetoothLeService();
        bleSupportChecker = new BleSupportChecker(getActivity());
        scanner = new BleScanner(scanCallback, bleSupportChecker);
        receiver = new DeviceConnectReceiver();

        // The receiver stays registered on the host activity for the whole life of the dialog and
        // is removed only in onDismiss.
        registerConnectReceiver();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.new_dialog_layout, container);
        ScrollView scrollView = (ScrollView) root.findViewById(R.id.container);
        if (dialogView != null) {
            scrollView.addView(dialogView);
        }
        return root;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setting windowAnimations on the live window attributes gives this dialog's window its
        // enter and exit animation style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        messageView = (TextView) view.findViewById(R.id.tv_show_message);
        deviceListView = (ListView) view.findViewById(R.id.lv_ble_devices);
        if(deviceListView != null) {
            deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stops a running scan before connecting; if the scanner is already idle,
                    // passing true does nothing.
                    switchScanFrom(true);
                    selectedDevice = deviceAdapter.getDevice(position);
                    if (selectedDevice != null) {
                        // selectedDevice is recorded before this check, so if Bluetooth is off and
                        // an enable request is made, onActivityResult can resume this connect on
                        // RESULT_OK.
                        if (!bleSupportChecker.requestEnableIfDisabled(DeviceListDialog.this)) {
                            connectDevice(selectedDevice);
                        }
                    } else {
                        // getDevice returned null, so the tapped position was past the list. The
                        // user only sees an alert, and the dialog stays open.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(context.getString(R.string.app_name));
                        builder.setMessage(context.getString(R.string.ble_device_is_null));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setPositiveButton(context.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
        }
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites result, so the close button always reports a cancel.
                result = RESULT_CANCELED;
                dismiss();
            }
        });

        // Without BLE support, the message replaces the list and no scan starts. Otherwise
        // switchScanFrom(scanner.isScanning()) toggles the scanner, which starts a scan on a
        // fresh, idle scanner.
        if (!bleSupportChecker.isBleSupported()) {
            messageView.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
            switchScanFrom(scanner.isScanning());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the window to the full display in pixels each time the dialog starts, overriding
        // the theme's dialog size.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The argument is the state the caller expects the scanner to be in, and the method flips it:
     * true stops a running scan and false starts one. If the scanner's real state differs, nothing
     * happens, so onPause and onDismiss can call switchScanFrom(true) on an idle scanner. Starting
     * also clears selectedDevice and returns early while a Bluetooth enable request is pending.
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
            // Each new scan gets a fresh adapter, so devices found in an earlier scan disappear;
            // scanCallback feeds this adapter.
            deviceAdapter = new DeviceListAdapter(getActivity(), bleService);
            deviceListView.setAdapter(deviceAdapter);
            if (deviceListView.getVisibility() != View.VISIBLE) {
                deviceListView.setVisibility(View.VISIBLE);
            }
            if (messageView.getVisibility() == View.VISIBLE) {
                messageView.setVisibility(View.GONE);
            }
            // Passes Integer.MAX_VALUE as the duration and an empty finish listener, so nothing
            // here reacts to the scan ending. In this class the scan is stopped by
            // switchScanFrom(true), on a tap, a pause or a dismiss.
            scanner.scanLeDevice(Integer.MAX_VALUE, true, new BleScanner.ScanFinishListener() {
                @Override
                public void onReset() {
                }
            });
        }
    }

    /**
     * There are three outcomes: with no service an alert appears; with the address already
     * connected an alert appears and the dialog stays open; otherwise a connect begins. Success is
     * not known here. It arrives later as the time-sync broadcast, or else connectTimeoutTask
     * fires after CONNECT_TIMEOUT.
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
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                targetDeviceAddress = address;
                // bleService.connect runs on its own thread, so the UI thread stays free to show
                // the spinner.
                new Thread(new Runnable() {
                    public void run() {
                        bleService.connect(address);
                    }
                }).start();

                // The spinner is created once and reused for later connects. It cannot be
                // cancelled, so only the receiver or the timeout hides it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                }

                progressDialog.setMessage(context.getString(R.string.device_connecting));
                progressDialog.show();

                if (CONNECT_TIMEOUT > 0) {
                    // removeCallbacks(connectTimeoutTask) in the receiver and in onDismiss removes
                    // every pending post of this same Runnable.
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
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered with this context; the exception is logged, so the rest of the teardown
            // still runs.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtil.error(e.getMessage());
        }
        // Stops a scan that is still running; if the scanner is idle this does nothing.
        switchScanFrom(true);
        if (dismissCallback != null) {
            dismissCallback.onDialogDismiss(result);
        }
    }

    public void onPause() {
        super.onPause();
        // Stops the scan whenever the dialog pauses.
        switchScanFrom(true);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_ENABLE_BT is handled. If the user declines, the message replaces the list
        // and the dialog stays open.
        if (requestCode == BleSupportChecker.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            messageView.setText(context.getString(R.string.ble_device_connect_enable));
            messageView.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);

        } else if (requestCode == BleSupportChecker.REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // A null selectedDevice means Bluetooth was enabled for a scan, so the scan is toggled
            // on; otherwise the connect that was waiting for Bluetooth resumes.
            if (selectedDevice == null) {
                switchScanFrom(scanner.isScanning());
            } else {
                connectDevice(selectedDevice);
            }
        }
    }

    /**
     * This runs CONNECT_TIMEOUT ms after a connect unless the receiver or onDismiss removes it. It
     * tears the link down, turns the adapter off and alerts. Confirming the alert dismisses with
     * the current result.
     */
    Runnable connectTimeoutTask = new Runnable() {
        public void run() {
            bleService.userDisconnected = true;
            bleService.disconnect();
            bleService.close();

            // progressDialog is non-null here, because connectDevice creates and shows it before
            // posting this task.
            progressDialog.dismiss();

            MyApplication.getInstance().getBluetoothLeService().bluetoothAdapter.disable();

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage(context.getString(R.string.ble_device_connect_timeout));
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
    };

    /**
     * Each result is wrapped with its arrival time and handed to the UI thread before the adapter
     * is touched. Results that arrive after the fragment has detached (getActivity() is null) are
     * dropped.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            final BluetoothLeDevice scannedDevice = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        String deviceName = scannedDevice.getName();
                        // Only names starting with "GoP" are listed, so unnamed devices never
                        // reach the adapter.
                        if (deviceName != null && deviceName.startsWith("GoP")) {
                            // deviceAdapter is set by switchScanFrom before the scan starts, and
                            // addOrUpdateDevice collapses repeated results from one address into
                            // one row.
                            deviceAdapter.addOrUpdateDevice(scannedDevice);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    /**
     * Listens only for BleActions.timeSyncAction, which this dialog treats as the sign that a
     * connect has finished.
     */
    private void registerConnectReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleActions.timeSyncAction);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Receives RESULT_CONNECTED or RESULT_CANCELED when the dialog closes.
     */
    public interface DismissCallback {
        void onDialogDismiss(int resultCode);
    }

    class DeviceConnectReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BleActions.timeSyncAction)) {
                // Only react to the device this dialog started connecting to
                if(bleService.getDeviceAddress() != null && targetDeviceAddress.equals(bleService.getDeviceAddress())) {
                    handler.removeCallbacks(connectTimeoutTask);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    result = RESULT_CONNECTED;
                    // dismissAllowingStateLoss lets the close go through even after the host has
                    // saved its state, where dismiss() would throw.
                    dismissAllowingStateLoss();
                }
            }
        }
    }
}
