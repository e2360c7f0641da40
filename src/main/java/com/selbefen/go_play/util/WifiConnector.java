/*
 * Joins a Wi-Fi network by SSID and reports the outcome through a ConnectCallback. If the current
 * connection already has that SSID, connect reports success at once. Otherwise it registers the
 * broadcast receiver and starts ScanHandler, which requests a scan every 5 seconds, up to 10
 * times. When scan results list the SSID, the network goes to WifiHelper.connectToScanResult, and
 * success is reported later from a matching network-state broadcast. stopListening ends a run from
 * any of these paths by unregistering the receiver and cancelling pending scans.
 */
package com.selbefen.go_play.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class WifiConnector {

    private static final String TAG = WifiConnector.class.getSimpleName();
    private Context context;
    private WifiManager wifiManager;
    private String ssid;
    private String password;

    private final IntentFilter scanFilter;
    private final BroadcastReceiver receiver;
    private final ScanHandler scanHandler;
    /**
     * True only from a scan request by ScanHandler until stopScan; scan results that arrive while
     * it is false are ignored.
     */
    private boolean scanning;
    private boolean ignoreCase;
    /**
     * Tracks registration so register and unregister calls are not repeated; unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;
    private ConnectCallback listener;

    /**
     * Registers the receiver immediately, so broadcasts are handled from construction. ScanHandler
     * uses the Looper of the constructing thread, which must have one.
     */
    public WifiConnector(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // IntentFilter用于筛选BroadcastReceiver，此处筛选出wifi状态与扫描结果相关的广播
        scanFilter = new IntentFilter();
        scanFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        scanFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // 创建广播接收者
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcast(context, intent);
            }
        };

        // 注册BroadcastReceiver
        context.registerReceiver(receiver, scanFilter);
        receiverRegistered = true;
        // SSID matches ignore case; nothing in this class sets it to false.
        ignoreCase = true;
        scanHandler = new ScanHandler();
    }

    /**
     * 主动连接wifi热点
     */
    public void connect(String ssid, String password, ConnectCallback listener) {
        this.listener = listener;
        this.ssid = ssid;
        this.password = password;
        if (listener != null) {
            listener.onStarted(ssid);
        }
        LogUtil.error("connect wifi ssid = " + this.ssid);
        WifiInfo info = wifiManager.getConnectionInfo();

        // getSSID returns the name in double quotes when it decodes as UTF-8, so the target is
        // quoted the same way before comparing.
        String quotedSsid = TimeUtils.quoteIfNeeded(this.ssid);
        LogUtil.error("connect wifi ssid = " + quotedSsid+ "; info.getSSID = " + info.getSSID());

        if (ignoreCase ?
                quotedSsid.equalsIgnoreCase(info.getSSID())
                : quotedSsid.equals(info.getSSID())) {

            if (listener != null) {
                listener.onSuccess(info);
                listener.onFinished(true);
            }
            LogUtil.error("wifi已经连接");
            // As after a join below: later network changes are not reported as a second success.
            stopListening();
        } else {
            // startListening() re-registers the receiver that an earlier success or failure
            // removed. It must run before the scan so the results broadcast is heard.
            startListening();
            scanHandler.startScan();
        }
    }

    private void handleBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

            if (scanning) {
                // 获取扫描结果
                List<ScanResult> scanResults = wifiManager.getScanResults();

                LogUtil.error("connect ssid=" + ssid);
                for (ScanResult result : scanResults) {
                    LogUtil.error("result ssid=" + result.SSID);
                    String quotedSsid = TimeUtils.quoteIfNeeded(ssid);
                    if (ignoreCase ?
                            quotedSsid.equalsIgnoreCase(TimeUtils.quoteIfNeeded(result.SSID))
                            : quotedSsid.equals(TimeUtils.quoteIfNeeded(result.SSID))) {

                        // The scan stops before joining. If connectToScanResult returns true,
                        // nothing is reported here, and the outcome comes from a later
                        // NETWORK_STATE_CHANGED broadcast.
                        scanHandler.stopScan();
                        if (!WifiHelper.connectToScanResult(wifiManager, result, password)) {
                            if (listener != null) {
                                listener.onFailure();
                                listener.onFinished(false);
                            }
                            LogUtil.error("wifi连接失败");
                            stopListening();
                        }
                        // Only the first scan result with a matching SSID is tried.
                        break;
                    }

                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

            // 当网络状态改变时的广播
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo info = wifiManager.getConnectionInfo();
            // Success needs a connected NetworkInfo and a current SSID equal to the target,
            // whichever join brought it about.
            if (info != null && networkInfo.isConnected() && info.getSSID() != null) {
                // 当连接到wifi之后读取相关信息，例如ssid
                String quotedSsid = TimeUtils.quoteIfNeeded(ssid);
                if (ignoreCase ?
                        quotedSsid.equalsIgnoreCase(info.getSSID())
                        : quotedSsid.equals(info.getSSID())) {

                    if (listener != null) {
                        listener.onSuccess(info);
                        listener.onFinished(true);
                    }
                    LogUtil.error("wifi连接成功");
                    stopListening();
                }
            }
        }
    }

    /**
     * 取消接收系统广播消息,也就是不去扫描wifi热点
     */
    public void stopListening() {
        // Also stops the scan loop, so the listener gets no further callbacks from this run;
        // connect calls startListening to begin a new one.
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            LogUtil.error("解除wifi广播接收者");
            receiverRegistered = false;
        }
        scanHandler.stopScan();
    }

    /**
     * 开始广播接收者，也就是启动扫描wifi热点
     */
    public void startListening() {
        if (!receiverRegistered) {
            context.registerReceiver(receiver, scanFilter);
            LogUtil.error("注册wifi广播接收者");
            receiverRegistered = true;
        }
    }

    @SuppressLint("HandlerLeak")
    private class ScanHandler extends Handler {
        private int scanCount = 0;

        void startScan() {
            scanCount = 0;
            removeMessages(0);
            sendEmptyMessage(0);
        }

        void stopScan() {
            scanCount = 0;
            scanning = false;
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {

            if (scanCount < 10) {

                scanCount++;
                // If Wi-Fi is off, this attempt only switches it on; scanning stays false and the
                // scan waits for the next message 5 seconds later.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                } else {
                    scanning = true;
                    // 使用WifiManager类开始扫描网络
                    boolean started = wifiManager.startScan();
                    Log.d(TAG, "startScan:" + started);
                    // A refused scan request ends the run with failure at once, without trying the
                    // remaining attempts.
                    if (!started) {
                        if (listener != null) {
                            listener.onFailure();
                            listener.onFinished(false);
                        }
                        LogUtil.error("扫描wifi失败");
                        WifiConnector.this.stopListening();
                        return;
                    }
                }

                // Schedules the next attempt even after a successful request, so scans repeat
                // every 5 seconds until a match, a failure or stopScan.
                sendEmptyMessageDelayed(0, 5000);
            } else {
                // Attempts run at 0, 5, ... 45 seconds, so the eleventh message, about 50 seconds
                // after startScan, ends the run with failure.
                scanning = false;
                if (listener != null) {
                    listener.onFailure();
                    listener.onFinished(false);
                }
                LogUtil.error("扫描wifi次数达到最大次数10次，停止扫描");
                WifiConnector.this.stopListening();
            }
        }
    }



    /**
     * For one connect call, onStarted comes first; onSuccess is followed by onFinished(true) and
     * onFailure by onFinished(false).
     */
    public interface ConnectCallback {
        void onStarted(String ssid);

        void onSuccess(WifiInfo wifi);

        void onFailure();

        void onFinished(boolean success);
    }
}
