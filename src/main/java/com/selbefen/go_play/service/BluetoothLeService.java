/*
 * Runs a bound Android service that owns one BLE GATT link: initialize() sets up the adapter, the
 * command list and the receivers, connect() opens the link, and gattCallback drives service
 * discovery, notifications and automatic reconnects. After discovery a two-phase clock handshake
 * runs. Repeated 211 writes measure a round trip, then 212 writes carry phone time plus half that
 * round trip until the estimates settle or the retries run out. The result is broadcast as a
 * sync-time intent. Other commands go through enqueueCommand(), which a worker thread drains in
 * order. Timers posted on one Handler share the retry, delay and state fields with the GATT
 * callbacks.
 */
package com.selbefen.go_play.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Clients reach this instance through LocalBinder and must call initialize() before anything else:
 * connect() rejects a null adapter, and enqueueCommand() locks pendingCommands, which only
 * initialize() creates.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * Retry checks use <= and counters rise before each send, so a phase can write up to 11 times.
     * For 211 the count spans both handshake rounds, since retryCount is reset only at discovery.
     */
    private static int maxRetries = 10;//同步最大重试次数
    /**
     * Wait after each 211 or 212 write. A matching reply removes the pending timeout task;
     * otherwise that task resends.
     */
    private static int commandDelayMs = 500;//同步指令超时时间(毫秒)
    /**
     * The first 211 reply only flips this flag. The round trip is measured on the reply to the
     * second 211 request.
     */
    private boolean syncAcked;//是否已收到第一次211应答
    private int retryCount;//同步请求的重试计数
    private int pingRetryCount;//212对时请求的重试次数
    private long sendTimeMillis;//发送同步请求的时间
    private long pingSentTime;//发送212对时请求的时间
    /**
     * Half the round trip of the second 211 exchange. For example, sent at 1000 and answered at
     * 1080 gives 40.
     */
    private int outwardDelay;//211单程延时
    /**
     * Half the round trip of a 212 exchange whose reply starts with "0". It keeps its old value
     * when a reply carries another code.
     */
    private int returnDelay;//212单程延时
    /**
     * outwardDelay minus returnDelay, taken from the last "0" reply. It is sent in the sync
     * broadcast and is reset to 0 only on a disconnect with an error status.
     */
    private int timeOffset;//中间时差
    /**
     * Counts the extra 212 rounds. It is saved as Mc212 when the handshake ends, then reset.
     */
    private int continuedSyncCount = 0;//继续对时的次数
    /**
     * Looked up after discovery. The characteristic below is used both for command writes and for
     * incoming notifications.
     */
    private String serviceUuid = "00001866-0000-1000-8000-00805f9b34fb";//蓝牙服务uuid
    private String characteristicUuid = "00002acc-0000-1000-8000-00805f9b34fb";//蓝牙服务读写特征uuid

    private BluetoothGattCharacteristic writeCharacteristic;//写特征
    /**
     * Command strings in FIFO order, drained by commandThread. The list itself is the lock for
     * every access. Every disconnect path clears it, so commands never carry over to the next
     * link.
     */
    private List<String> pendingCommands;
    /**
     * The single worker. The worker sets this back to null under the list lock once it finds the
     * list empty.
     */
    private Thread commandThread;
    /**
     * The device reconnects target. Only reset() clears it, so a dropped link keeps being retried.
     */
    private String deviceAddress;//当前连接设备地址
    private String deviceName = "";//设备名称
    /**
     * bluetoothState stays 0 until initialize() reads the adapter, and connect() and reconnect()
     * act only when it is STATE_ON. gattStatus holds the last callback status; 133 changes how
     * connect() and reconnect() proceed.
     */
    private int bluetoothState, gattStatus = 0;//蓝牙开关状态，gatt状态
    /**
     * Null before the first connect() and after close(). reconnectTask gives up when it finds it
     * null.
     */
    private BluetoothGatt bluetoothGatt;//蓝牙Gatt

    private BluetoothManager bluetoothManager;//蓝牙管理
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set by reconnect(). Cleared on a successful connection, by reset() and when the adapter
     * turns off.
     */
    public boolean reconnecting = false;// 是否正在重连
    /**
     * Blocks the automatic reconnect after a drop. It is set when the adapter turns off and
     * cleared by connect() and when the adapter turns on.
     */
    public boolean userDisconnected = false;// 用户手动断开连接
    /**
     * True to reconnect through RecordableDeviceDialog (the remembered device) instead of the
     * device list. Set once a device has connected; the dialog clears it when the device is not found.
     */
    public boolean isRecordable = false;
    // Marks set by the screens before an expected drop: a rename restart, a firmware upgrade, a
    // factory reset, a serial number that could not be read.
    public boolean manualDisconnect = false;
    public boolean deviceUpgraded = false;
    public boolean resetDone = false;
    public boolean snRequestFailed = false;
    /**
     * Written only by onWifiOpened() and onWifiClosed().
     */
    private boolean wifiOpened = false;// 设备热点已打开
    /**
     * Goes to CONNECTING in connect(), to CONNECTED in the GATT callback, and back to DISCONNECTED
     * on a drop, disconnect() or reset(). Every timer task checks it before acting.
     */
    private BleDeviceState deviceState = BleDeviceState.STATE_DEVICE_DISCONNECTED;// 蓝牙连接设备状态
    /**
     * Once this reads success, initialize() returns at once, so the receivers are registered only
     * once.
     */
    private BleServiceState serviceState = BleServiceState.STATE_UNINITIALIZE;// 服务状态
    //绑定的service是不是被解除
    private boolean unbound = false;

    private BluetoothStateReceiver stateReceiver;//蓝牙状态广播接收者
    private BleReceiver bleReceiver;//蓝牙接收
    /**
     * Built with the service, so every reconnect, sync, keep-alive, heartbeat and ack-retry task
     * runs on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * False while a BluetoothGatt from an earlier connect() may still be open, which makes
     * connect() close it first. close() sets it back to true.
     */
    private boolean firstConnect = true;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * 实现蓝牙连接回调
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On success with CONNECTED, this stores the address and name, broadcasts, waits 300 ms
        // and starts discovery. On DISCONNECTED, with any status, it clears queued commands,
        // resets the device record, broadcasts and may reconnect. Any NullPointerException in the
        // body is logged, and the rest of that branch is skipped.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            try {
            /*
             * status==0时正常操作，可以进行read和write； status!=0时操作异常。
             * newState==BluetoothProfile.STATE_CONNECTED 时，是已连接状态
             * newState==BluetoothProfile.STATE_DISCONNECTED时，是已断开状态
             */
                LogUtil.error("===============status=" + status + ";newState="
                        + newState);
                // Kept so the next connect() or reconnect() can handle status 133 differently.
                gattStatus = status;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {// 连接成功
                        // Removes a reconnect still posted for later, so it does not run against
                        // the new link.
                        cancelReconnect();
                        reconnecting = false;
                        deviceState = BleDeviceState.STATE_DEVICE_CONNECTED;// 连接状态 已连接
                        isRecordable = true;
                        MyApplication.getInstance().getGoPlayDevice().setAddress(gatt.getDevice().getAddress());
                            MyApplication.getInstance().getGoPlayDevice().setDeviceName(deviceName);

                        String name = MyApplication.getInstance().getGoPlayDevice().getDeviceName();
                        LogUtil.error("mName----" + name);
                            // Persists under BLE_Name the name just copied into the device record
                            // from deviceName, which connect() captured.
                            PrefUtil.putString(getApplicationContext(), "BLE_Name", name);

                        LogUtil.error("存完了");
                        broadcastAddress("com.selbefen.goplay.bluetooth.le.ACTION_GATT_CONNECTED", gatt.getDevice().getAddress());
                        LogUtil.error("Connected to GATT server.");
                        try {
                            // Blocks the callback thread for 300 ms before discovery is requested.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Attempts to discover services after successful connection.
                        LogUtil.error("Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {// 连接断开
                        // 未连接上状态 如连接超时 就是 断开连接事件
                        deviceState = BleDeviceState.STATE_DEVICE_DISCONNECTED;
                        // Commands queued for the lost link are dropped. The worker then finds the
                        // list empty and exits.
                        synchronized (pendingCommands) {
                            pendingCommands.clear();
                        }
                        // 1. 如果是由于用户主动操作时，异常的断开连接，则不需要服务进行重连。
                        // 2. 如果是在服务销毁时，不需要重连
                        // 3. 如果连接被动断开，则主动进行重连
                        MyApplication.getInstance().getGoPlayDevice().resetDefaults();
                        LogUtil.error("Disconnected from GATT server.");
                        broadcastAddress("com.selbefen.goplay.bluetooth.le.ACTION_GATT_DISCONNECTED", gatt.getDevice().getAddress());
                        // Reconnects only while still bound and when the drop was not marked as
                        // user- or adapter-made. reconnect() also needs an address and the adapter
                        // on.
                        if (!unbound && !userDisconnected) {
                            reconnect();
                        }
                    }
                } else {//status异常
                    // With any failing status, the 211 retry counter and the last offset are
                    // cleared, whatever newState is.
                    retryCount = 0;
                    timeOffset = 0;
                    // A failing status with any state other than DISCONNECTED does nothing beyond
                    // the reset above.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {// 连接断开
                        deviceState = BleDeviceState.STATE_DEVICE_DISCONNECTED;
                        LogUtil.error("mBleDeviceState----" + deviceState);
                        MyApplication.getInstance().getGoPlayDevice().resetDefaults();
                        synchronized (pendingCommands) {
                            pendingCommands.clear();
                        }
                        LogUtil.error("Disconnected from GATT server.");
                        broadcastAddress("com.selbefen.goplay.bluetooth.le.ACTION_GATT_DISCONNECTED", gatt.getDevice().getAddress());
                        // Unlike the success branch, this path also requires a remembered address
                        // before reconnecting.
                        if (deviceAddress != null && !unbound && !userDisconnected)
                            reconnect();
                    }
                }
            } catch (NullPointerException e) {
                LogUtil.error(e.getMessage());
            }
        }

        // Finds the command characteristic, enables notifications on it, announces discovery and
        // starts the clock handshake. If the service or characteristic is missing, nothing further
        // happens and no sync starts.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 已发现服务，需要找到相关的服务匹配
                // 找到 Characteristic
                BluetoothGattService service = getService(UUID.fromString(serviceUuid));
                writeCharacteristic = service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
                if (writeCharacteristic != null) {
                    // Only the local notification flag is set here; this class writes no
                    // descriptor.
                    setCharacteristicNotification(writeCharacteristic, true);
                    broadcastAddress("com.selbefen.goplay.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", "");
                    // Resets retryCount and syncAcked before the first 211 write, so each
                    // discovery gets a fresh retry budget and both handshake rounds.
                    retryCount = 0;
                    syncAcked = false;
                    sendSyncRequest();
                }
            } else {// 连接失败情况
                LogUtil.error("onServicesDiscovered received: " + status);
            }
        }

        // A successful read is only logged.
        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.error("onCharacteristicRead");
            }
        }

        // Each notification is decoded as text and split on '='; the first field names the reply.
        // 211 and 212 replies drive the handshake and are not rebroadcast. A 312 reply cancels its
        // retry and is rebroadcast, and any other reply is rebroadcast raw.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Taken before any parsing, so the string work is not counted in the round-trip
            // halves.
            long receivedTime = DateUtils.currentTimeMillis();
            byte[] value = characteristic.getValue();
            LogUtil.error(receivedTime + ":onCharacteristicChanged->" + value);
            if (value != null && value.length > 0) {
                String data = new String(value);
                String[] dataArray = data.split("=");
                if (dataArray.length > 0) {
                    if (dataArray[0].equals(DeviceCommands.cmdQueryParam211)) {//211返回
                        // Any 211 reply cancels the pending timeout, so a late reply also ends the
                        // resend chain.
                        handler.removeCallbacks(syncTimeoutTask);
                        // The first reply only shows the device is answering. A second 211 is then
                        // sent, and its round trip is the one measured.
                        if (!syncAcked) {//开始第一轮同步
                            syncAcked = true;//标记已收到第一次应答
                            sendSyncRequest();//同步请求
                        } else {
                            // Half the round trip is taken as the one-way delay. Sent at 1000 and
                            // answered at 1081 gives 40, because integer division drops the odd
                            // millisecond.
                            outwardDelay = (int) ((receivedTime - sendTimeMillis) / 2);
                            PrefUtil.putString(getApplicationContext(), "M211S", "" + sendTimeMillis);
                            PrefUtil.putString(getApplicationContext(), "M211F", "" + receivedTime);
                            PrefUtil.putString(getApplicationContext(), "MT1", "" + outwardDelay);
                            // The 212 phase starts with its own fresh retry budget.
                            pingRetryCount = 0;
                            sendTimeSync();
                        }
                    } else if (dataArray[0].equals(DeviceCommands.cmdQueryParam212)) {//212返回
                        // Any 212 reply cancels the pending 212 resend.
                        handler.removeCallbacks(syncPingTask);
                        // A reply with nothing after '=' ends the handshake with "-1" and a zero
                        // offset.
                        if (dataArray.length > 1) {
                            String[] syncResultArray = dataArray[1].split("\\,");
                            if (syncResultArray.length > 0) {
                                // Only a first field of "0" updates the estimates. With
                                // outwardDelay 40, sent at 2000 and answered at 2060, returnDelay
                                // is 30 and timeOffset is 10.
                                if (syncResultArray[0].equals("0")) {
                                    returnDelay = (int) ((receivedTime - pingSentTime) / 2);//回程时间
                                    timeOffset = outwardDelay - returnDelay;//中间差时间
                                    PrefUtil.putString(getApplicationContext(), "M212S", "" + pingSentTime);
                                    PrefUtil.putString(getApplicationContext(), "M212F", "" + receivedTime);
                                    PrefUtil.putString(getApplicationContext(), "MT2", "" + returnDelay);
                                    PrefUtil.putString(getApplicationContext(), "MT4", "" + (outwardDelay - returnDelay));
                                }
                            }
                            // Sync ends once the return estimate is shorter than the 211
                            // estimate, or once the 212 sends reach maxRetries. Otherwise 212 is
                            // sent again with the same outwardDelay, and continuedSyncCount counts
                            // the extra rounds. When the first field is not "0", returnDelay keeps
                            // its earlier value for this comparison.
                            if (returnDelay >= outwardDelay && pingRetryCount <= maxRetries) {
                                // 返回时间大于等于去程时间，需要重新校准
                                sendTimeSync();
                                continuedSyncCount++;
                                LogUtil.error("继续对时");
                            } else {
                                LogUtil.error("结束对时");
                                // On finishing, the round count and the final difference are saved
                                // and the count is cleared. The broadcast carries this reply's
                                // first field with timeOffset.
                                PrefUtil.putString(getApplicationContext(), "Mc212", "" + continuedSyncCount);
                                PrefUtil.putString(getApplicationContext(), "MT4", "" + (outwardDelay - returnDelay));
                                continuedSyncCount = 0;
                                broadcastSyncTime(syncResultArray[0], timeOffset);
                            }
                        } else {
                            broadcastSyncTime("-1", 0);
                        }
                    } else if (dataArray[0].equals(DeviceCommands.cmdQueryParam312)) {//312返回，取消重试任务
                        // The 312 reply stops the ack retry and resets its count, then is passed
                        // on like any other reply.
                        handler.removeCallbacks(ackRetryTask);
                        ackRetryCount = 0;
                        broadcastCharacteristic("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
                    } else {
                        broadcastCharacteristic("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
                    }
                }
            }
        }

        // Each successful write restarts the 30 s keep-alive timer. keepAliveTask therefore fires
        // only after 30 s with no completed write.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.error("onCharacteristicWrite");
                scheduleKeepAlive();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * Only a null address is left out. The discovery broadcast passes an empty string, which is
     * still attached.
     */
    private void broadcastAddress(String action, String address) {
        Intent intent = new Intent(action);
        if (address != null) {
            intent.putExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_ADDRESS", address);
        }
        sendBroadcast(intent);
    }

    /**
     * Sends the characteristic value as text, decoded with the platform default charset, under the
     * ACTION_DATA_AVAILABLE extra. A null or empty value becomes an empty string.
     */
    private void broadcastCharacteristic(final String action,
                                         final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // 发送蓝牙返回值
        byte[] data = characteristic.getValue();
        String result = "";
        if (data != null && data.length > 0) {
            result = new String(data);
        }
        LogUtil.info("蓝牙返回原始数据   " + result);
        intent.putExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE", result);
        sendBroadcast(intent);

    }

    public BleDeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Every bind receives the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets unbound first so the disconnect callback that may follow does not reconnect. It then
     * drops the link and unregisters both receivers that initialize() registered.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example, close() is
        // invoked when the UI is disconnected from the Service.
        unbound = true;
        LogUtil.error("解绑了蓝牙服务");
        disconnect();
        close();
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
        if (bleReceiver != null) {
            unregisterReceiver(bleReceiver);
        }
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Hands clients in the same process this service object directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }


    /**
     * 初始化蓝牙.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // A failed run leaves serviceState at fails, so initialize() can be called again.
        if (serviceState == BleServiceState.STATE_INITIALIZE_SUCCESSED) {
            // 初始化已完成
            return true;
        }
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                LogUtil.error("Unable to initialize BluetoothManager.");
                serviceState = BleServiceState.STATE_INITIALIZE_FAILS;
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            LogUtil.error("Unable to obtain a BluetoothAdapter.");
            serviceState = BleServiceState.STATE_INITIALIZE_FAILS;
            return false;
        }
        // Creates the list that enqueueCommand() and the disconnect paths lock on, or empties it
        // if it already exists.
        if (pendingCommands == null) {
            pendingCommands = new ArrayList<String>();
        } else {
            pendingCommands.clear();
        }
        MyApplication.getInstance().getGoPlayDevice().resetDefaults();
        // 获取蓝牙初始状态
        bluetoothState = bluetoothAdapter.getState();
        LogUtil.error("初始蓝牙状态:" + bluetoothState);
        // 注册蓝牙开关状态广播接收器
        stateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
        // 蓝牙连接状态变化时需要发送通知的广播
        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction("com.selbefen.goplay.bluetooth.le.ACTION_GATT_CONNECTED");
        bleFilter.addAction("com.selbefen.goplay.bluetooth.le.ACTION_GATT_DISCONNECTED");
        bleFilter.addAction("com.selbefen.goplay.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        bleFilter.addAction("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE");
        bleFilter.addAction("com.selbefen.goplay.bluetooth.le.ACTION_DEVICE_SYNCTIME");
        // BleReceiver listens for this service's own broadcasts, the same actions sent elsewhere
        // in this class.
        bleReceiver = new BleReceiver();
        registerReceiver(bleReceiver, bleFilter);
        serviceState = BleServiceState.STATE_INITIALIZE_SUCCESSED;
        return true;
    }
    

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the 'BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)' callback.
     * 主要的实现类，通过传过来的地址，来连接蓝牙设备
     */
    public boolean connect(final String address) {
    	// Returns false if the adapter is missing, the address is null or Bluetooth is not on. For
    	// the current address it returns true without action unless the device is DISCONNECTED, in
    	// which case the old gatt is torn down first; another address is always torn down first.
    	// True only means connectGatt was started.
    	LogUtil.error("进入蓝牙连接方法");
    	LogUtil.error("address------"+address);
    	LogUtil.error("mBluetoothAdapter------"+ bluetoothAdapter);
    	LogUtil.error("BluetoothAdapter.STATE_ON------"+ BluetoothAdapter.STATE_ON);
    	LogUtil.error("mBluetoothSwitchState------"+ bluetoothState);
        
        if (bluetoothAdapter == null || address == null || bluetoothState != BluetoothAdapter.STATE_ON) {
            LogUtil.error("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        LogUtil.error("mCurrentDeviceAddress------"+ deviceAddress);
        LogUtil.error("mBluetoothGatt------"+ bluetoothGatt);
        //之前已经连接过设备，先判断是否为同一地址
        if (deviceAddress != null && bluetoothGatt != null) {
        	if(address.equals(deviceAddress)){
                 LogUtil.error("mCurrentDeviceAddress------"+ deviceAddress);
                 LogUtil.error("mBleDeviceState------"+ deviceState);
                 if (deviceState == BleDeviceState.STATE_DEVICE_DISCONNECTED) {
                     // 未连接,清理gatt 后,不然连接失败
                     disconnect();
                     close();
                 } else {
                     return true;
                 }
             } else {
                 // 设备地址与最后连接地址不同，需要关闭并且清空的说
                 LogUtil.error("address.equals(mCurrentDeviceAddress)!=");
                 disconnect();
                 close();
             }
        }
         // After status 133 the calling thread waits 1 s before the new attempt.
         if (gattStatus == 133) {//133错误
             try {
                 Thread.sleep(1000);
             } catch (InterruptedException e) {
                 e.printStackTrace();
             }
            
         }
    	MyApplication.getInstance().getGoPlayDevice().resetDefaults();
        // A new attempt clears the user-disconnect mark, so a later drop can reconnect again.
        userDisconnected = false;
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        LogUtil.error("bluetoothDevice------Name"+ bluetoothDevice.getName());
        if (bluetoothDevice == null) {
        	LogUtil.error("Device not found.  Unable to connect.");
            return false;
        }
        // 如果之前创建过BluetoothGatt，先关闭
        if (!firstConnect){
            // Releases a gatt left open by an earlier connect(); close() sets firstConnect back
            // before it is cleared below.
            close();
        }
        firstConnect = false;
        deviceName = bluetoothDevice.getName();
        // autoConnect false asks for a direct attempt. The outcome arrives in
        // gattCallback.onConnectionStateChange.
        bluetoothGatt = bluetoothDevice.connectGatt(this, false, gattCallback);
        LogUtil.error("mBluetoothGatt------"+ bluetoothGatt.toString());
        LogUtil.error("Trying to create a new connection.");
        // Stored after connectGatt, so reconnect() and isConnected() now target this device.
        deviceAddress = address;
        deviceState = BleDeviceState.STATE_DEVICE_CONNECTING;
        return true;
    }

    /** The name of the device connected last; it outlives the disconnect. */
    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress(){
        return deviceAddress;
    }

    /**
     * Forgets the device so nothing reconnects to it: no address, no pending reconnect or
     * commands, device state cleared. Called after disconnect() and close().
     */
    public void reset() {
        cancelReconnect();
        reconnecting = false;
        deviceAddress = null;
        deviceState = BleDeviceState.STATE_DEVICE_DISCONNECTED;
        // The null check lets reset() run even before initialize() has created the list.
        if (pendingCommands != null) {
            synchronized (pendingCommands) {
                pendingCommands.clear();
            }
        }
        MyApplication.getInstance().getGoPlayDevice().resetDefaults();
    }

    /** The device opened its Wi-Fi access point (01?118 acknowledged). */
    public void onWifiOpened() {
        wifiOpened = true;
    }

    /** The device answered the close of its access point (01?119). */
    public void onWifiClosed() {
        wifiOpened = false;
    }

    /** Battery, storage and recording state again, e.g. after a factory reset. */
    public void reloadDeviceStatus() {
        // The worker sends these in order, 306, 307 then 312, 150 ms apart. Queuing 312 also arms
        // the ack retry.
        enqueueCommand(DeviceCommands.cmdQueryParam306);
        enqueueCommand(DeviceCommands.cmdQueryParam307);
        enqueueCommand(DeviceCommands.cmdQueryParam312);
    }

    /** Mic gain, channel and quality again. */
    public void reloadDeviceParams() {
        // Sent in this order, each 150 ms after the previous one.
        enqueueCommand(DeviceCommands.cmdQueryParam301);
        enqueueCommand(DeviceCommands.cmdQueryParam302);
        enqueueCommand(DeviceCommands.cmdQueryParam303);
    }

    /** Firmware version, serial number and Wi-Fi info again. */
    public void reloadDeviceInfo() {
        // Sent in this order: 311, then 310, then 305.
        enqueueCommand(DeviceCommands.cmdQueryParam311);
        enqueueCommand(DeviceCommands.cmdQueryParam310);
        enqueueCommand(DeviceCommands.cmdQueryParam305);
    }

    // 蓝牙断开后延时重连
    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            // Runs 10 s after a drop. It calls connect() again only while the device is still
            // disconnected and both a gatt and an address remain, so it does nothing after close()
            // or reset().
            if (deviceState == BleDeviceState.STATE_DEVICE_DISCONNECTED) {
                if (bluetoothGatt == null || deviceAddress == null) {
                    return;
                }
                connect(deviceAddress);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Needs a remembered address and Bluetooth on. With a gatt and a last status other than 133 it
     * waits 10 s through reconnectTask. Otherwise it calls connect() at once, which itself waits 1
     * s after status 133.
     */
    public void reconnect() {
    	LogUtil.error("开始重连进入reconnect()方法");
    	//当地址不等于空，并且蓝牙ON，表示蓝牙是打开的
        if (deviceAddress != null && bluetoothState == BluetoothAdapter.STATE_ON) {
            reconnecting = true;
            //判断BluetoothGatt 是不是等于空，还有是不是133错误
            if (bluetoothGatt != null && gattStatus != 133) {
                handler.postDelayed(reconnectTask, 10000);
            } else {
                // gatt为空，或者status==133需要重新进行连接
                connect(deviceAddress);
            }
        }
    }

    /**
     * Fires 500 ms after an unanswered 211 write. It resends while connected and retryCount is at
     * most maxRetries; otherwise it reports "101" with a zero offset.
     */
    Runnable syncTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (deviceState == BleDeviceState.STATE_DEVICE_CONNECTED
                    && (retryCount <= maxRetries)) {
                sendSyncRequest();
            } else {
                handler.removeCallbacks(this);
                broadcastSyncTime("101", 0);
            }
        }
    };

    /**
     * Same pattern for the 212 phase, counted by pingRetryCount. When retries run out or the link
     * drops, it reports "101" with a zero offset.
     */
    Runnable syncPingTask = new Runnable() {
        @Override
        public void run() {
            if (deviceState == BleDeviceState.STATE_DEVICE_CONNECTED
                    && (pingRetryCount <= maxRetries)) {
                sendTimeSync();
            } else {
                handler.removeCallbacks(this);
                broadcastSyncTime("101", 0);
            }
        }
    };

    /**
     * Runs once, 30 s after the last successful write. Its queued 401 write completes through
     * onCharacteristicWrite, which posts it again, so it repeats while the link stays up.
     */
    Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            if (deviceState == BleDeviceState.STATE_DEVICE_CONNECTED) {
                enqueueCommand(DeviceCommands.cmdSetParam401);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Queues 402 and reposts itself every 30 s. The chain ends the first time a run finds the
     * device not connected.
     */
    Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (deviceState == BleDeviceState.STATE_DEVICE_CONNECTED) {
				LogUtil.error(DeviceCommands.cmdQueryParam402);
				enqueueCommand(DeviceCommands.cmdQueryParam402);
                handler.postDelayed(this, 30000);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Writes directly, not through the queue, so the timestamp sits right before the write. A
     * reply must remove the 500 ms timeout before it fires, or the request is sent again.
     */
    public void sendSyncRequest() {
        retryCount++;
        sendTimeMillis = DateUtils.currentTimeMillis();
        writeBytes(DeviceCommands.cmdSetParam211On.getBytes());
        handler.postDelayed(syncTimeoutTask, commandDelayMs);
    }

    private void sendTimeSync() {
        // Counted before sending, so with maxRetries 10 this phase allows 11 writes.
        pingRetryCount++;
        pingSentTime = DateUtils.currentTimeMillis();
        LogUtil.error(pingSentTime);
        // The device receives phone time plus the one-way estimate. For example, pingSentTime 5000
        // and outwardDelay 40 send the 212 prefix followed by 5040.
        String cmd = DeviceCommands.cmdSetParam212 + (pingSentTime + outwardDelay);//手机时间+延时
        PrefUtil.putString(getApplicationContext(), "M212T", "" + (pingSentTime + outwardDelay));
        writeBytes(cmd.getBytes());
        handler.postDelayed(syncPingTask, commandDelayMs);
    }

    /**
     * The result is the reply's first field, "-1" for an empty reply, or "101" after timeouts. The
     * offset in milliseconds goes under the delay extra.
     */
    private void broadcastSyncTime(String result, int delay) {
    	LogUtil.error("broadcastSyncTim_result"+result);
        final Intent intent = new Intent("com.selbefen.goplay.bluetooth.le.ACTION_DEVICE_SYNCTIME");
        intent.putExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE", result);
        intent.putExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_SYNCTIMEDELAY", delay);
        sendBroadcast(intent);
        LogUtil.error("broadcastSyncTim_resultsendBC");
    }

    public void cancelReconnect() {
        handler.removeCallbacks(reconnectTask);
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * 断开蓝牙
     * is reported asynchronously through the
     * 'BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)'
     * callback.
     */
    public void disconnect() {
        // The state is set before the null check, so timer tasks stop even when there is no gatt.
        // With a gatt, pending reconnect, heartbeat and keep-alive are cancelled before the stack
        // is asked to disconnect.
        deviceState = BleDeviceState.STATE_DEVICE_DISCONNECTED;
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LogUtil.error("BluetoothAdapter not initialized,don't disconnect bluetooth.");
            return;
        }
        cancelReconnect();
        stopHeartbeat();
        cancelKeepAlive();
        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released
     * 关闭 蓝牙Gatt
     * properly.
     */
    public void close() {
        // The cache refresh must come before the field is nulled, because refreshGattCache() reads
        // bluetoothGatt.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            refreshGattCache();
            bluetoothGatt = null;
            firstConnect = true;
        }
    }

    /**
     * Writes straight to the characteristic, outside the queue. It returns false if the stack
     * refuses the write or if the characteristic or gatt is null, which shows up here as a caught
     * NullPointerException.
     */
    public boolean writeBytes(byte[] bytes) {
        boolean writeState = false;
        try {
            LogUtil.error("writeCharacteristic:" + new String(bytes));
            writeCharacteristic.setValue(bytes);
            writeState = bluetoothGatt.writeCharacteristic(writeCharacteristic);
        } catch (NullPointerException e) {
            LogUtil.error("BluetoothAdapter is null or BluetoothGatt is null or BluetoothGattCharacteristic is null.");
        }
        return writeState;
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     *                       这是设置特征通知，进入onCharacteristicChanged方法
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter != null && bluetoothGatt != null) {
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        } else {
            LogUtil.error("BluetoothAdapter not initialized,set characteristic error.");
        }
    }

    /**
     * Retrieves the GATT service with the given UUID on the connected device, or null if there
     * is no BluetoothGatt. This should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     *
     */
    public BluetoothGattService getService(UUID serviceUuid) {
        return bluetoothGatt == null ? null : bluetoothGatt.getService(serviceUuid);
    }

    public boolean isConnected(String address) {
        // Only a fully connected state counts; CONNECTING for the same address returns false.
        return deviceAddress != null && deviceAddress.equals(address) && deviceState == BleDeviceState.STATE_DEVICE_CONNECTED;

    }

    public BleServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Removing first keeps a second call from doubling the rate. One 402 is queued now and another
     * every 30 s.
     */
    public void startHeartbeat() {
		handler.removeCallbacks(heartbeatTask);
		enqueueCommand(DeviceCommands.cmdQueryParam402);
        handler.postDelayed(heartbeatTask, 30000);
    }

    public void stopHeartbeat() {
        handler.removeCallbacks(heartbeatTask);
    }


    /**
     * Keeps at most one keep-alive pending; each successful write pushes it back 30 s.
     */
    private void scheduleKeepAlive() {
        handler.removeCallbacks(keepAliveTask);
        handler.postDelayed(keepAliveTask, 30000);



    }

    private void cancelKeepAlive() {
        handler.removeCallbacks(keepAliveTask);
    }

    /**
     * Counts runs of ackRetryTask and is reset when a 312 reply arrives.
     */
    private int ackRetryCount = 0;
    /**
     * Posted once, 1 s after each queued 312, and it does not repost itself. Each run adds one,
     * and only the first three runs resend.
     */
    Runnable ackRetryTask = new Runnable() {
        @Override
        public void run() {
            ackRetryCount++;
            if (ackRetryCount <= 3) {
                BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam312);
            }
        }
    };

    /**
     * Appends the command and starts a worker if none is alive, then returns true in every case.
     * Queuing 312 also posts the ack retry 1 s ahead.
     */
    public boolean enqueueCommand(String command) {
        if (DeviceCommands.cmdQueryParam312.equals(command)) {
            handler.postDelayed(ackRetryTask, 1000);
        }
            synchronized (pendingCommands) {
                pendingCommands.add(command);
                // A worker that has nulled itself or terminated is replaced. A live worker will
                // pick up the new command on its next check of the list.
                if (commandThread == null || commandThread.getState() == Thread.State.TERMINATED) {
                    commandThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The last look at the list and the worker's end agree under the
                                // lock, so a command queued after it starts a new worker. The next
                                // command is taken off the list under the same lock, so a disconnect
                                // or a new command cannot come between the look and the take.
                                while (true) {
                                    String command;
                                    synchronized (pendingCommands) {
                                        if (pendingCommands.isEmpty()) {
                                            commandThread = null;
                                            return;
                                        }
                                        command = pendingCommands.remove(0);
                                    }
                                    // The write and the 150 ms gap happen outside the lock, so
                                    // enqueue calls are not blocked while a command is sent.
                                    writeBytes(command.getBytes());
                                    try {
                                        Thread.sleep(150);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IndexOutOfBoundsException e) {
                                LogUtil.error("ble instructions is empty.");
                            }
                        }
                    });
                }
                // Only a thread created just now is started; a live worker is left alone.
                if (commandThread.getState() == Thread.State.NEW) {
                    commandThread.start();
                }
                return true;
            }
        }


    /**
     * hide refresh()方法是一个隐藏方法，在Android提供的api中不能直接调用。
     */
    public boolean refreshGattCache() {
        // Calls BluetoothGatt's hidden refresh() by reflection. Any failure, including a missing
        // method, is logged and returns false.
        if (bluetoothGatt != null) {
            try {
                Method refresh = bluetoothGatt.getClass().getMethod(
                        "refresh");
                if (refresh != null) {
                    boolean refreshed = ((Boolean) refresh.invoke(
                                        bluetoothGatt)).booleanValue();
                    LogUtil.error("反射执行结果bool：" + refreshed);
                    return refreshed;
                }
            } catch (Exception e) {
                LogUtil.error("An exception occured while refreshing device");
                return false;
            }
        }
        return false;
    }

    //蓝牙设备连接状态
    public enum BleDeviceState {
        STATE_DEVICE_DISCONNECTED, //设备为断开
        STATE_DEVICE_CONNECTING, //设备正在连接
        STATE_DEVICE_CONNECTED;//设备为连接
    }
    public enum BleServiceState {
        STATE_UNINITIALIZE, //默认初始化状态
        STATE_INITIALIZE_FAILS,//初始化失败
        STATE_INITIALIZE_SUCCESSED;//初始化成功
    }

    // 蓝牙的开关状态
    private class BluetoothStateReceiver extends BroadcastReceiver {

        /**
         * Keeps bluetoothState current. Turning off marks the drop as user-made, tears down the
         * link and sends the app's disconnected action. Turning on clears that mark but does not
         * reconnect by itself.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is absent. It matches no case and is stored as it is.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            String stateString = null;
            bluetoothState = state;
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    stateString = "off";
                    userDisconnected = true;//标识手动断开
                    reconnecting = false;//标识不是 重连
                    disconnect();
                    close();

                    sendBroadcast(new Intent(BleActions.bleDisconnectedAction));
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    stateString = "turning on";
                    break;
                case BluetoothAdapter.STATE_ON:
                    stateString = "on";
                    userDisconnected = false;
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    stateString = "turning off";
                    break;
            }
            LogUtil.error("蓝牙开关状态：" + stateString);
        }
    }
}
