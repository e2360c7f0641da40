/*
 * Shows the state of a Bluetooth-connected recording device and routes the user to the naming,
 * recording settings, restore, firmware update and activation screens. A broadcast receiver is
 * registered in onCreate and removed in onDestroy, and it updates the battery, storage, version
 * and connection views from device broadcasts. onResume redraws the connected or disconnected
 * layout from the saved "BLE_Name" preference and the application's live connection flag.
 * Navigation goes through openActivity: when no device is connected it may open a device-list
 * dialog, and it starts the target screen only if that dialog reports a connection. A shared 500
 * ms tap window and the canNavigate flag stop repeated taps from opening dialogs or screens twice,
 * and activation asks for the camera permission before it opens a capture screen.
 */
package com.selbefen.go_play.clips;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.DeviceUpdateActivity;
import com.selbefen.go_play.activity.MipcaActivityCapture;
import com.selbefen.go_play.activity.NameSetActivity;
import com.selbefen.go_play.activity.RecordingPropertyOne;
import com.selbefen.go_play.activity.RestoreDefaultActivity;
import com.selbefen.go_play.activity.core.BaseFragment;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bluetoothLe.DeviceListDialog;
import com.selbefen.go_play.bluetoothLe.RecordableDeviceDialog;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.util.AppUpdater;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.ToastUtil;
import com.selbefen.go_play.util.WifiConnector;

/**
 * 剪辑下面的设备界面
 */
public class DeviceFragment extends BaseFragment implements WifiConnector.ConnectCallback {
    private View rootView;
    private RelativeLayout backgroundLayout;
    private TextView batteryText;
    private TextView storageText;
    private TextView deviceNameText;
    private TextView serialNumberText;
    private TextView lastNameText;
    private ImageView batteryImage;
    private ImageView powerImage;
    private ImageView updateImage;
    /**
     * Checked while a device is connected and while the search button is held down, and unchecked
     * on release and by both reset methods.
     */
    private RadioButton connectRadio;

    private RelativeLayout editNameLayout;

    private Button musicSetButton;
    private Button restoreDefaultButton;
    private Button bleConnectButton;
    private Button findDeviceButton;

    private RelativeLayout updateLayout;

    private Button activateButton;
    /**
     * Wifi连接对象
     */
    private WifiConnector wifiConnector;

    private ProgressDialog progressDialog;
    private DownloadManager downloadManager;
    /**
     * 设备状态广播接收
     */
    private DeviceStateReceiver receiver;
    private AppUpdater appUpdater;
    // 6.0动态获取权限,对话框
    private Dialog permissionDialog;
    /**
     * showDeviceListDialog and openActivity both use this value, so while no device is connected a
     * tap on one entry within 500 ms of a tap on another is also dropped.
     */
    private long lastClickTime = 0;// 上次点击时间
    // 防止重复跳转页面
    private boolean canNavigate = true;
    /**
     * Request code passed to requestPermissions for the camera; onRequestPermissionsResult acts
     * only on results that carry this value.
     */
    private int cameraRequestCode = 198;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtil.debug("DeviceFragment------------onAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("DeviceFragment------------onCreate");
        downloadManager = MyApplication.getInstance().getDownloadManager();
        // Registered here once per fragment instance and unregistered in onDestroy, so device
        // broadcasts keep updating the views while the fragment is paused or stopped.
        registerDeviceStateReceiver();
        LogUtil.error("蓝牙的值" + PrefUtil.getString2(getActivity(), "BLE_Name", ""));
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.debug("DeviceFragment------------onActivityCreated");
    }

    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the inflated view is returned unattached and the container
        // only supplies layout parameters.
        rootView = inflater.inflate(R.layout.devicefragment_layout, container, false);
        return rootView;
    }

    @Override
    public void init(View rootView) {
        backgroundLayout = (RelativeLayout) rootView.findViewById(R.id.rl_background);
        batteryText = (TextView) rootView.findViewById(R.id.tv_num);
        storageText = (TextView) rootView.findViewById(R.id.tv_time);
        deviceNameText = (TextView) rootView.findViewById(R.id.device_name);
        serialNumberText = (TextView) rootView.findViewById(R.id.tv_shebeihao);
        lastNameText = (TextView) rootView.findViewById(R.id.device_last_name);
        batteryImage = (ImageView) rootView.findViewById(R.id.iv_dian);
        powerImage = (ImageView) rootView.findViewById(R.id.iv_time);
        updateImage = (ImageView) rootView.findViewById(R.id.iv_updatedevice);
        connectRadio = (RadioButton) rootView.findViewById(R.id.rb_jiazi);

        editNameLayout = (RelativeLayout) rootView.findViewById(R.id.rl_editname);

        musicSetButton = (Button) rootView.findViewById(R.id.bt_musicset);
        // 搜索 设备
        bleConnectButton = (Button) rootView.findViewById(R.id.but_1);
        // 寻找设备
        findDeviceButton = (Button) rootView.findViewById(R.id.but_2);
        restoreDefaultButton = (Button) rootView.findViewById(R.id.bt_default);
        updateLayout = (RelativeLayout) rootView.findViewById(R.id.rl_update);

        activateButton = (Button) rootView.findViewById(R.id.bt_activate);

        // Built with the activity as its context; onDestroy calls stopListening on this same
        // instance.
        wifiConnector = new WifiConnector(getActivity());
        appUpdater = new AppUpdater(getActivity());

        // Listeners are attached only after every view field above is assigned, because the
        // listeners read those fields.
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.debug("DeviceFragment------------onResume");
        // Re-arms the single-navigation guard used by the recording, restore and update entries.
        // openActivity also sets it back to true while no device is connected.
        canNavigate = true;
        // 设置广播接收
        BleReceiver.setContext(getActivity());
        LogUtil.error("蓝牙的值" + PrefUtil.getString2(getActivity(), "BLE_Name", ""));


        // A non-empty "up" preference hides the firmware-update badge; an empty one leaves the
        // badge as it was, possibly as a version broadcast last set it.
        if (!TextUtils.isEmpty(PrefUtil.getString2(getActivity(), "up", ""))) {
            updateImage.setVisibility(View.GONE);
        }

        // The saved device name only picks the branch. updateConnectedState checks the live
        // connection again and falls back to the disconnected layout, so a saved name with no
        // connection still shows the search button.
        if (!TextUtils.isEmpty(PrefUtil.getString2(getActivity(), "BLE_Name", ""))) {
            updateConnectedState();
        } else {
            updateDisconnectedState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.debug("DeviceFragment------------onPause");
        BleReceiver.setContext(getActivity());

    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.debug("DeviceFragment------------onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtil.debug("DeviceFragment------------onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug("DeviceFragment------------onDestroy");
        // Pairs with the registration done in onCreate and uses the same receiver object.
        getActivity().unregisterReceiver(receiver);
        if (wifiConnector != null) {
            wifiConnector.stopListening();
        }

        // Before leaving, a command is sent to a connected device that reports it is recording.
        // The next check sends a raw command when the application flags audio recording. Both
        // checks require a live connection.
        if (MyApplication.getInstance().isGoPlayConnected() && MyApplication.getInstance().getGoPlayDevice().isRecording()) {
            BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam119On);
        }

        if (MyApplication.getInstance().isGoPlayConnected() && MyApplication.getInstance().ismAudioIsRecording()) {
            BluetoothCommands.sendRawCommand(DeviceCommands.cmdSetParam102OnAlt);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.debug("DeviceFragment------------onDetach");
    }

    /**
     * 设置各个控件监听事件
     */
    private void setListeners() {
        // 按下时选中，抬起时打开设备列表
        bleConnectButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only DOWN and UP are handled: the radio mirrors the press, and the dialog opens
                // on release. Returning false leaves the event to the button's own touch handling
                // as well.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        LogUtil.error("down-----");
                        connectRadio.setChecked(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        LogUtil.error("up-------");
                        connectRadio.setChecked(false);
                        showDeviceListDialog();
                        break;
                }
                return false;
            }
        });

        findDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 寻找设备
                BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam109On);
                // The toast is shown as soon as the command is sent. The device's answer arrives
                // later as a find broadcast, which DeviceStateReceiver handles.
                ToastUtil.showToast(getActivity(), R.string.device_finding);
            }
        });

        // 电量
        batteryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        //剩余空间
        storageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // 设备命名
        editNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the next two entries, this one has no canNavigate check. openActivity's
                // tap window is its only guard, and that window applies only while no device is
                // connected.
                openActivity(NameSetActivity.class);
            }
        });

        // 录制设置
        musicSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canNavigate is cleared before the call and set back in onResume, or by
                // openActivity when it shows a dialog or nothing instead of navigating. Until then
                // this button, the restore button and the update entry stay inert.
                if (canNavigate) {
                    canNavigate = false;
                    openActivity(RecordingPropertyOne.class);
                }
            }
        });

        // 恢复默认
        restoreDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canNavigate) {
                    canNavigate = false;
                    openActivity(RestoreDefaultActivity.class);
                }
            }
        });

        // 设备升级
        updateLayout.setOnClickListener(new View.OnClickListener() {
            // Checks run in order. No connection opens the device list, and no network
            // (isNetworkConnected, where any CONNECTED network counts) shows a toast. A firmware
            // version equal to the newest known version shows the already-latest toast, and an
            // empty serial number shows its own toast. Only after all of these is the update
            // screen started.
            @Override
            public void onClick(View v) {
                // 判断 蓝牙是否连接
                if (!MyApplication.getInstance().isGoPlayConnected()) {
                    showDeviceListDialog();
                } else {
                    // 判断 网络是否连接
                    if (isNetworkConnected(getActivity())) {
                        // 判断设备相机是否 有新版本
                        if (!MyApplication.getInstance().getDevice_New_Version().equals(MyApplication.getInstance().getGoPlayDevice().getFirmwareVersion())) {
                            // 判断 设备相机的 序列号
                            if (TextUtils.isEmpty(MyApplication.getInstance().getGoPlayDevice().getSerialNumber())) {
                                ToastUtil.showToast(getActivity(), R.string.device_hao);
                            } else if (canNavigate) {
                                // This entry starts the activity directly instead of through
                                // openActivity, so the flag stays false until onResume runs again.
                                canNavigate = false;
                                // 跳转到升级页面
                                startActivity(new Intent(getActivity(), DeviceUpdateActivity.class));
                            }
                        } else {
                            // 该设备已经是最新固件
                            ToastUtil.showToast(getActivity(), R.string.device_gujian);
                        }
                    } else { // 未联网
                        Toast.makeText(getActivity(), R.string.device_net_work, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // 设备激活,注意网络判断
        activateButton.setOnClickListener(new View.OnClickListener() {
            // Checks run in order: the "islogin" preference (true means already activated, and
            // only a toast follows), network availability through NetworkUtil, the device
            // connection, and finally the camera permission before the scanner opens.
            @Override
            public void onClick(View v) {
                // 判断 是否登录
                if (!PrefUtil.getBoolean2(getActivity(), "islogin", false)) {
                    if (NetworkUtil.isNetworkAvailable(getActivity())) { // 已连接
                        // 判断蓝牙是否连接
                        if (!MyApplication.getInstance().isGoPlayConnected()) {
                            showDeviceListDialog();
                        } else {
                            // 6.0动态获取摄像头权限
                            checkCameraPermissionAndScan();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.device_net_work, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.device_have_been_activated, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 链接 设备连接页面
    private void showDeviceListDialog() {
        // 防止用户 多次点击打开 Activity
        if (!MyApplication.getInstance().isGoPlayConnected()) {
            // Example of the window while disconnected: a last tap at 10,000 ms and this tap at
            // 10,300 ms give 300 < 500, so the method returns and stores 10,300. A third tap at
            // 10,700 gives 400 and is also dropped. A tap is accepted only after 500 ms with no
            // taps at all.
            long sinceLastClick = System.currentTimeMillis() - lastClickTime;
            LogUtil.error("showBleListtime:" + sinceLastClick + "System.currentTimeMillis():" + System.currentTimeMillis());
            if (sinceLastClick < 500) {
                lastClickTime = System.currentTimeMillis();
                return;
            }
            lastClickTime = System.currentTimeMillis();
        }
        // askToAllowBleConnect must return true before anything else happens. After that, an
        // existing connection or a saved device name leaves the method without showing any dialog.
        if (MyApplication.getInstance().askToAllowBleConnect(getActivity())) {
            // 判断蓝牙是否连接
            if (!MyApplication.getInstance().isGoPlayConnected()) {
                if (TextUtils.isEmpty(PrefUtil.getString2(getActivity(), "BLE_Name", ""))) {
                    // The service's isRecordable flag picks which dialog is shown; both dialogs
                    // are added under the same tag.
                    if (!MyApplication.getInstance().getBluetoothLeService().isRecordable) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        DeviceListDialog newFragment = DeviceListDialog.newInstance(getActivity(), new DeviceListDialog.DismissCallback() {
                            @Override
                            public void onDialogDismiss(int resultCode) {
                                if (DeviceListDialog.RESULT_CONNECTED == resultCode) {
                                }
                            }
                        });
                        // commitAllowingStateLoss lets the add go through even after the activity
                        // has saved its state, where commit would throw. The dialog may then be
                        // lost if the activity is recreated.
                        fragmentManager.beginTransaction().add(newFragment, "Go-Play DeviceList").commitAllowingStateLoss();
                    } else { // 可录制蓝牙设备
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        RecordableDeviceDialog newFragment = RecordableDeviceDialog.newInstance(getActivity(), new RecordableDeviceDialog.DismissCallback() {
                            @Override
                            public void onDialogDismiss(int resultCode) {
                            }
                        });
                        fragmentManager.beginTransaction().add(newFragment, "Go-Play DeviceList").commitAllowingStateLoss();
                    }
                }
            }
        }
    }


    /**
     * With a connection, the activity starts at once. Without one, this method behaves like
     * showDeviceListDialog, but its callback starts activityClass only when the dialog closes with
     * its connected result code. With no connection and a saved device name, nothing starts.
     */
    public void openActivity(final Class<?> activityClass) {
        // 防止用户 多次点击打开 Activity
        if (!MyApplication.getInstance().isGoPlayConnected()) {
            // No activity starts from here while disconnected (only a device dialog's callback
            // starts one), so the navigation guard is re-armed.
            canNavigate = true;
            // Uses the same 500 ms window and shared lastClickTime as showDeviceListDialog.
            long sinceLastClick = System.currentTimeMillis() - lastClickTime;
            LogUtil.error("showBleListtime:" + sinceLastClick + "System.currentTimeMillis():" + System.currentTimeMillis());
            if (sinceLastClick < 500) {
                lastClickTime = System.currentTimeMillis();
                return;
            }
            lastClickTime = System.currentTimeMillis();
        }
        // 判断是否允许蓝牙连接
        if (MyApplication.getInstance().askToAllowBleConnect(getActivity())) {

            // 判断蓝牙是否连接
            if (!MyApplication.getInstance().isGoPlayConnected()) {
                if (TextUtils.isEmpty(PrefUtil.getString2(getActivity(), "BLE_Name", ""))) {
                    if (!MyApplication.getInstance().getBluetoothLeService().isRecordable) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        DeviceListDialog newFragment = DeviceListDialog.newInstance(getActivity(), new DeviceListDialog.DismissCallback() {
                            @Override
                            public void onDialogDismiss(int resultCode) {
                                // Any other result code starts nothing.
                                if (DeviceListDialog.RESULT_CONNECTED == resultCode) {
                                    startActivity(new Intent(getActivity(), activityClass));
                                }
                            }
                        });
                        fragmentManager.beginTransaction().add(newFragment, "Go-Play DeviceList").commitAllowingStateLoss();
                    } else { // 可录制蓝牙设备
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        RecordableDeviceDialog newFragment = RecordableDeviceDialog.newInstance(getActivity(), new RecordableDeviceDialog.DismissCallback() {
                            @Override
                            public void onDialogDismiss(int resultCode) {
                                if (RecordableDeviceDialog.RESULT_CONNECTED == resultCode) {
                                    startActivity(new Intent(getActivity(), activityClass));
                                }
                            }
                        });
                        fragmentManager.beginTransaction().add(newFragment, "Go-Play DeviceList").commitAllowingStateLoss();
                    }
                }
            } else { // 点击打开下一个activity
                startActivity(new Intent(getActivity(), activityClass));
            }
        }
    }

    /**
     * 判断网络是否连接
     *
     * @param context
     * @return
     */
    private boolean isNetworkConnected(Context context) {
        // Returns true as soon as any reported network is in the CONNECTED state; a missing
        // ConnectivityManager or a null array gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for(int i = 0; i < networkInfos.length; i ++){
                    if(networkInfos[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Of the connector callbacks, only onFinished does anything in this fragment.
     */
    @Override
    public void onStarted(String wifiName) {
    }

    @Override
    public void onSuccess(WifiInfo wifiInfo) {
    }

    @Override
    public void onFailure() {
    }

    // 连接失败时弹出dialog提示
    @Override
    public void onFinished(final boolean success) {
        // Only a failed connection is reported: any progress dialog is dismissed and an alert with
        // an OK button is shown. Success does nothing.
        if (!success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            AlertDialog.Builder builderError = new AlertDialog.Builder(getActivity());
            builderError.setTitle(getActivity().getString(R.string.app_name));
            builderError.setMessage(getActivity().getString(
                    R.string.wifi_connection_failed));
            builderError.setIcon(R.mipmap.ic_launcher);
            builderError.setPositiveButton(getActivity().getString(R.string.dilaog_button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                        }
                    });
            AlertDialog alert = builderError.create();
            alert.show();
        }
    }


    /**
     * 注册蓝牙广播,接受蓝牙各种数据
     */
    private void registerDeviceStateReceiver() {
        // The null check turns a second call into a no-op, so this fragment does not register its
        // receiver on the activity twice.
        if (receiver == null) {
            receiver = new DeviceStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BleActions.bleConnectedAction); // 连接成功通知
            filter.addAction(BleActions.bleDisconnectedAction); // 断开连接广播
            filter.addAction(BleActions.batteryPowerAction); // 电池电量
            filter.addAction(BleActions.diskspaceAction); // 剩余空间
            filter.addAction(BleActions.wifiOpenAction); // wifi 打开成功通知
            filter.addAction(BleActions.wifiCloseAction); // wifi 关闭成功通知
            filter.addAction(BleActions.infoSystemAction); // 信息
            filter.addAction(BleActions.usbStateAction); // USB 状态改变
            filter.addAction(BleActions.findAction); // 寻找设备
            filter.addAction(BleActions.restartNewAction); // 恢复默认设置成功通知
            // Registered on the activity, so onDestroy must unregister through getActivity() using
            // this same receiver object.
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * 连接的状态
     */
    public void updateConnectedState() {
        // Fills the connected view only when the application reports a live connection; the name
        // shown comes from the device object, not from the saved preference.
        if (MyApplication.getInstance().isGoPlayConnected()) {
            batteryText.setVisibility(View.VISIBLE);
            storageText.setVisibility(View.VISIBLE);
            lastNameText.setText(MyApplication.getInstance().getGoPlayDevice().getDeviceName());
            lastNameText.setTextColor(getResources().getColor(R.color.device_last_name_text_color_connect));
            lastNameText.setVisibility(View.VISIBLE);

            connectRadio.setChecked(true);
            bleConnectButton.setVisibility(View.INVISIBLE);
            findDeviceButton.setVisibility(View.VISIBLE);

        } else {
            LogUtil.error("连接的状态--未连接上--断开蓝牙");
            updateDisconnectedState();
        }
    }

    /**
     * 断开连接的状态
     */
    public void updateDisconnectedState() {
        // Hides the per-device fields and resets the version line to its bare label; a later
        // version broadcast appends the version to that label again.
        lastNameText.setVisibility(View.INVISIBLE);
        storageText.setVisibility(View.INVISIBLE);
        batteryText.setVisibility(View.INVISIBLE);
        connectRadio.setChecked(false);
        findDeviceButton.setVisibility(View.INVISIBLE);
        bleConnectButton.setVisibility(View.VISIBLE);
        // 没有连接上 蓝牙，初始显示 Version
        serialNumberText.setText(getResources().getString(R.string.device_version));
    }

    /**
     * 恢复默认设置
     */
    public void clearDeviceState() {
        // 清除 设备名称（蓝牙）
        PrefUtil.remove(getActivity(), "BLE_Name");
        // Unlike updateDisconnectedState, this also removes the saved "BLE_Name" and
        // "SerialNumber" values, so the next onResume draws the disconnected layout whatever the
        // connection flag says.
        PrefUtil.remove(getActivity(), "SerialNumber");
        lastNameText.setVisibility(View.INVISIBLE);
        batteryText.setVisibility(View.INVISIBLE);
        storageText.setVisibility(View.INVISIBLE);
        connectRadio.setChecked(false);
        findDeviceButton.setVisibility(View.INVISIBLE);
        bleConnectButton.setVisibility(View.VISIBLE);
        // 清除 Version
        serialNumberText.setText(getResources().getString(R.string.device_version));
    }

    /**
     * 设备数据的接受广播
     */
    class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields null here; every branch that compares returnCode checks for
            // that first.
            String action = intent.getAction();
            String returnCode = intent.getStringExtra("returnCode");
            if (BleActions.bleConnectedAction.equals(action)) { // 接收蓝牙连接成功广播
                updateConnectedState();
            } else if (action.equals(BleActions.batteryPowerAction)) { // 电池电量
                // Codes "0" and "3" show the value with a percent sign, e.g. returnValue "80"
                // becomes "80%"; a missing or different code shows "--".
                if (returnCode == null || (!returnCode.equals("0") && !returnCode.equals("3"))) {
                    batteryText.setText("--");
                } else {
                    String returnValue = intent.getStringExtra("returnValue");  // 电量百分比
                    batteryText.setText(returnValue + "%");

                }
            } else if (BleActions.diskspaceAction.equals(action)) { //剩余空间
                // Storage accepts only code "0"; the value goes through
                // BluetoothCommands.formatStorage, with "0" for its other two arguments, before it
                // is displayed.
                if (returnCode == null || !returnCode.equals("0")) {
                    storageText.setText("--");
                } else {
                    String returnValue = intent.getStringExtra("returnValue");
                    returnValue = BluetoothCommands.formatStorage(returnValue, "0", "0");
                    storageText.setText(returnValue);
                }
            } else if (BleActions.timeSyncAction.equals(action)) {
            } else if (BleActions.bleDisconnectedAction.equals(action)) { // 断开连接广播
                // Forgetting the saved name is what lets showDeviceListDialog and openActivity
                // open the device list again later.
                PrefUtil.remove(getActivity(), "BLE_Name");
                updateDisconnectedState();
            } else if (BleActions.restartNewAction.equals(action)) { // 恢复默认设置广播
                clearDeviceState();
            } else if (BleActions.wifiOpenAction.equals(action)) { // wifi 打开的广播
            } else if (BleActions.infoSystemAction.equals(action)) { // 信息
                // 处理设备蓝牙信息
                if (!BleActions.handleDeviceAck(getActivity(), intent)) {
                    return;
                }

                // A missing infoCode reads as -1 and matches no case.
                int code = intent.getIntExtra("infoCode", -1);
                String returnValue;
                switch (code) {
                    case 311: // 设备版本
                        returnValue = intent.getStringExtra("returnValue"); // 版本号
                        LogUtil.error("deviceVerson----" + returnValue);
                        serialNumberText.setText(getResources().getString(R.string.device_version) + returnValue);
                        // The update badge shows only when the reported version differs from the
                        // newest version held by the application.
                        if (MyApplication.getInstance().getDevice_New_Version().equals(returnValue)) {
                            updateImage.setVisibility(View.GONE);
                        } else {
                            updateImage.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            } else if (BleActions.findAction.equals(action)) {
                // Code "0" does nothing here, "-1" shows the failure toast and "-2" shows the same
                // finding toast as the button; any other code is ignored.
                if (returnCode != null && returnCode.equals("0")) {
                    // 用户开启寻找设备 功能
                } else if ("-1".equals(returnCode)) {
                    ToastUtil.showToast(getActivity(), R.string.device_find_fail);
                } else if ("-2".equals(returnCode)) {
                    ToastUtil.showToast(getActivity(), R.string.device_finding);
                }
            }
        }
    }

    // Android 6.0
    private void checkCameraPermissionAndScan() {
        // Asking through the fragment's own requestPermissions sends the answer to this fragment's
        // onRequestPermissionsResult with cameraRequestCode. When the permission is already
        // granted, the scanner opens at once.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // no permission, request it
            String[] permissions = {Manifest.permission.CAMERA};
            requestPermissions(permissions, cameraRequestCode);
        } else {
            startCaptureActivity();
        }
    }


    private void startCaptureActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MipcaActivityCapture.class);
        // If the capture activity is already in the task, the activities above it are cleared so
        // that it comes back to the top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * 请求摄像头权限后，回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == cameraRequestCode) {
            // An empty grantResults, which Android delivers when the request is interrupted, is
            // treated as a denial and leads to the settings dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCaptureActivity();
            } else {
                showCameraPermissionDialog(getString(R.string.camera_permission_set));
            }
        }
    }

    /**
     * 提示去设置中开启权限的对话框
     *
     * @param msg
     */
    private void showCameraPermissionDialog(String msg) {
        // The dialog is built on the first call and reused, so its message stays the one from that
        // call, and the isShowing check keeps it from being shown twice. Because it is not
        // cancelable, its two buttons are the way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
        if (permissionDialog == null) {
            permissionDialog = builder
                    .setCancelable(false)
                    .setMessage(msg)
                    .setNegativeButton(R.string.dilaog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionDialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.PersonalFragment_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openAppSettings();
                        }
                    })
                    .create();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    private void openAppSettings() {
        // The package URI opens this app's own details page in the system settings, where the
        // camera permission can be switched on.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }
}
