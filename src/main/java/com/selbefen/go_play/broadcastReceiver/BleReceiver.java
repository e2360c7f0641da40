/*
 * Receives the app's internal Bluetooth LE broadcasts, parses device replies of the form
 * type?code=result[,value] and re-broadcasts each one under a BleActions action with returnCode,
 * returnValue and related extras for the rest of the app. Along the way it updates the shared
 * device model held by MyApplication, records clock-sync and first-reading values through
 * PrefUtil, and sends follow-up commands through BluetoothCommands. Connection, disconnection,
 * service-discovery and sync-time broadcasts are forwarded under their BleActions counterparts,
 * and a sync-time event starts the request-reply timing that the later 315 reply completes. Alert
 * dialogs for low battery, full storage and card errors are posted through a Handler and need the
 * static context set by setContext first; without it they are skipped. The low-battery prompts are
 * kept from repeating by a warning level that a connection or a charging report resets.
 */
package com.selbefen.go_play.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.BleActions;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.TimeUtils;
import com.selbefen.go_play.widget.ShowDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ble服务广播接收器<br/>
 */
public class BleReceiver extends BroadcastReceiver {
    /**
     * Tracks which low-battery prompt has already been queued: 0 none, 1 after the 20 prompt, 2
     * after the 10 prompt; checkBattery only raises it, and a charging report or a GATT connect
     * sets it back to 0.
     */
    private int batteryWarningLevel = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructed this receiver, so
     * showDialog and showCountdownDialog run their dialog code there.
     */
    private Handler handler = new Handler();
    /**
     * Static, so it is shared by every instance; the dialog, toast and preference paths all check
     * it for null and are skipped while it is unset.
     */
    private static Context appContext;
    /**
     * Lifetime of each low-battery countdown dialog before onFinish dismisses it.
     */
    private static int batteryDialogMillis = 2000;
    /**
     * Holds the dialog from the most recent showCountdownDialog so the timer callbacks can reach
     * it; onFinish clears it, while a button press only dismisses the dialog.
     */
    private AlertDialog countdownDialog;

    /**
     * Must be called before the dialog and preference paths can run, since they all read
     * appContext.
     */
    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * The argument is not used; the static context is cleared whichever context is passed.
     */
    public static void clearContext(Context context) {
        appContext = null;
    }

    /**
     * Runs once per broadcast; the action string selects one of five branches, and any other
     * action is ignored.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction().toString();

        // 获取设备返回数据
        // 处理型指令：操作型回复(以“=”作为分隔，左边为指令编码，右边为结果编码和结果值)
        if ("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            // Raw reply text such as "1?101=0,abc": the part before '?' is the reply type, then a
            // code, '=', a result code and an optional comma-separated value.
            String returnStr = intent.getStringExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE");
            // One intent is filled in and broadcast per reply; in the multi-entry types it is
            // reused across entries.
            Intent resultIntent = new Intent();

            // For "1?101=0,abc" this gives ["1", "101=0,abc"]; a type that fails to parse becomes
            // -1 and falls to the default branch, which only logs.
            String[] cmdParams = returnStr.split("\\?");
            switch (ParseUtils.toInt(cmdParams[0], -1)) {
                case 1:
                    // The -1 limit keeps a trailing empty field, so "101=" yields ["101", ""] and
                    // params1[1] still exists.
                    String[] params1 = cmdParams[1].split("=", -1);
                    // "0,abc" gives ["0", "abc"]; an empty result still yields one element, so
                    // result1[0] is always present.
                    String[] result1 = params1[1].split("\\,"); // 解析返回结果值
                    // With a value present, the first field is the result code, trimmed of spaces.
                    if (result1.length > 1) {
                        resultIntent.putExtra("returnCode", result1[0].trim());
                    }

                    switch (ParseUtils.toInt(params1[0], -1)) {
                        case 101:
                            // A single field is taken as the value itself with an implied success
                            // code, e.g. "101=abc" broadcasts returnCode "0" and returnValue
                            // "abc".
                            if (result1.length == 1) {
                                resultIntent.putExtra("returnCode", "0");
                                resultIntent.putExtra("returnValue", result1[0]);
                            }
                            resultIntent.setAction(BleActions.ACTION_CMD_101);
                            break;
                        case 102:
                            resultIntent.setAction(BleActions.ACTION_CMD_102);
                            break;
                        case 103:
                            resultIntent.setAction(BleActions.ACTION_CMD_103);
                            break;
                        case 104:
                            resultIntent.setAction(BleActions.ACTION_CMD_104);
                            break;
                        case 106:
                            resultIntent.setAction(BleActions.ACTION_CMD_106);
                            if (result1.length > 1) {
                                resultIntent.putExtra("returnValue", result1[1]);
                            }
                            break;
                        case 107:
                            resultIntent.setAction(BleActions.ACTION_CMD_107);
                            break;
                        case 108:
                            resultIntent.setAction(BleActions.ACTION_CMD_108);
                            break;
                        case 109:
                            resultIntent.setAction(BleActions.ACTION_CMD_109);
                            break;
                        case 118:
                            // The value is passed along whatever the result code; the device model
                            // is changed only on code 0 below.
                            if (result1.length > 1) {
                                resultIntent.putExtra("returnValue", result1[1]);
                            }

                            // Only a successful reply with a value marks Wi-Fi open, stores the
                            // value as Wi-Fi info and notifies the Bluetooth service, in that
                            // order.
                            if (result1[0].equals("0") && result1.length > 1) {
                                MyApplication.getInstance().getGoPlayDevice().setWifiInfo(result1[1]);
                                MyApplication.getInstance().getGoPlayDevice().setWifiOpen(true);
                                MyApplication.getInstance().getBluetoothLeService().onWifiOpened();
                            }
                            LogUtil.error("Aciton_Device_Wifi_Open-------------------");
                            resultIntent.setAction(BleActions.ACTION_WIFI_OPEN);
                            break;
                        case 119:
                            // The service is notified of the close before the result code is
                            // checked, so it hears about it even when the device reports a
                            // failure; the model flag is cleared only on code 0.
                            MyApplication.getInstance().getBluetoothLeService().onWifiClosed();
                            if (result1[0].equals("0")) {
                                MyApplication.getInstance().getGoPlayDevice().setWifiOpen(false);
                            }
                            resultIntent.setAction(BleActions.ACTION_WIFI_CLOSE);
                            break;
                        case 187:
                            if (result1[0].equals("0") && result1.length > 1) {
                                // On success the 200 ms send loop in startSendCounter begins.
                                startSendCounter();
                            }
                            break;
                    }
                    // Sent once for every type-1 reply, including codes without a case above.
                    context.sendBroadcast(resultIntent);
                    break;
                case 2:
                    // Type 2 may carry several entries joined by '&', e.g. "2?203=0,1&208=0,5",
                    // and each entry is broadcast separately.
                    String[] settings = cmdParams[1].split("&");
                    // The intent is reused across entries, so extras and the action set by an
                    // earlier entry stay on later broadcasts unless overwritten.
                    for (int i = 0; i < settings.length; i++) {
                        String[] params2 = settings[i].split("=", -1);
                        String[] result2 = params2[1].split("\\,"); // 解析返回结果值

                        // The result code is set untrimmed here, unlike the type-1 path.
                        resultIntent.putExtra("returnCode", result2[0]);

                        // Codes 203 to 205 share one action, so settingCode is added to let
                        // listeners tell them apart.
                        int settingCode = ParseUtils.toInt(params2[0].trim(), -1);
                        switch (settingCode) {
                            case 203:
                            case 204:
                            case 205:
                                if (result2.length > 1) {
                                    resultIntent.putExtra("returnValue", result2[1]);
                                }
                                resultIntent.putExtra("settingCode", settingCode);
                                resultIntent.setAction(BleActions.ACTION_SETTING);
                                break;
                            case 208:
                                if (result2.length > 1) {
                                    resultIntent.putExtra("returnValue", result2[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_SETTING_208);
                                break;
                            case 209:
                                if (result2.length > 1) {
                                    resultIntent.putExtra("returnValue", result2[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_SETTING_209);
                                break;
                        }
                        context.sendBroadcast(resultIntent);
                    }
                    break;
                case 3:
                    // Entries are split on '&' as in type 2, but '=' is split below without the -1
                    // limit.
                    String[] configs = cmdParams[1].split("&");
                    for (int i = 0; i < configs.length; i++) {
                        // Without the limit a trailing empty field is dropped, so "306=" yields a
                        // single element and the entry is skipped.
                        String[] params3 = configs[i].split("=");
                        if (params3.length == 1) {
                            continue;
                        }

                        String[] result3 = params3[1].split("\\,");
                        int infoCode = ParseUtils.toInt(params3[0].trim(), -1);

                        // infoCode, returnCode and returnValue are set before the switch so every
                        // branch broadcasts them; a returnValue from an earlier entry stays if
                        // this one has none.
                        resultIntent.putExtra("infoCode", infoCode);
                        resultIntent.putExtra("returnCode", result3[0]);
                        if (result3.length > 1) {
                            resultIntent.putExtra("returnValue", result3[1]);
                        }

                        switch (infoCode) {
                            // A 301 or 302 reply with code 0 falls through. Its value is stored as
                            // both channel and recording quality, and it is broadcast as ACTION_INFO_303.
                            case 301:
                            case 302:
                                if (result3.length > 1 && "0".equals(result3[0])) {
                                    MyApplication.getInstance().getGoPlayDevice().setChannel(result3[1]);
                                }
                                // 继续执行 303 的处理
                            case 303:
                                if (result3.length > 1 && "0".equals(result3[0])) {
                                    MyApplication.getInstance().getGoPlayDevice().setRecordingQuality(result3[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_INFO_303);
                                break;
                            case 304:
                                resultIntent.setAction(BleActions.ACTION_INFO_304);
                                break;
                            case 305:
                                // Codes 305, 308, 309 and 311 share ACTION_DEVICE_PARAM and each
                                // updates the model only on success with a value; listeners read
                                // the model to see which field changed.
                                if ("0".equals(result3[0]) && result3.length > 1) {
                                    MyApplication.getInstance().getGoPlayDevice().setWifiInfo(result3[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_DEVICE_PARAM);
                                break;
                            case 306:
                                // 电池电量
                                if (result3.length > 1) {
                                    resultIntent.putExtra("returnValue", result3[1]);
                                    // Code 0 is treated as discharging and code 3 as charging;
                                    // other codes leave the model and the warning level unchanged.
                                    if (result3[0].equals("0")) {
                                        MyApplication.getInstance().getGoPlayDevice().setBattery(false, result3[1]);
                                        checkBattery(false, result3[1]);
                                    } else if (result3[0].equals("3")){
                                        MyApplication.getInstance().getGoPlayDevice().setBattery(true, result3[1]);
                                        checkBattery(true, result3[1]);
                                    }

                                    // Only the first battery value after the flag is cleared is
                                    // saved, and only with a context; the flag is then raised so
                                    // later readings do not overwrite it.
                                    if(!MyApplication.getInstance().ismIsFirstElectric() && appContext != null){
                                        PrefUtil.putString(appContext, "hardStartElectric", result3[1]);
                                        MyApplication.getInstance().setmIsFirstElectric(true);
                                    }

                                }
                                resultIntent.setAction(BleActions.ACTION_BATTERY);
                                break;
                            case 307:
                                // 存储空间
                                if ("0".equals(result3[0]) && result3.length > 1) {
                                    MyApplication.getInstance().getGoPlayDevice().setStorageSpace(result3[1]);
                                    if(!MyApplication.getInstance().ismIsFirstSapce() && appContext != null){
                                        // Stores the free space that BluetoothCommands derives
                                        // from the raw value, once, in the same first-reading
                                        // manner as the battery path.
                                        PrefUtil.putString(appContext, "hardStartSpace", "" + BluetoothCommands.getFreeSpace(result3[1]));
                                        MyApplication.getInstance().setmIsFirstSapce(true);
                                    }
                                }
                                resultIntent.setAction(BleActions.ACTION_STORAGE_SPACE);
                                break;
                            case 308:
                                if ("0".equals(result3[0]) && result3.length > 1) {
                                    MyApplication.getInstance().getGoPlayDevice().setServerIp(result3[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_DEVICE_PARAM);
                                break;
                            case 309:
                                if ("0".equals(result3[0]) && result3.length > 1) {
                                    MyApplication.getInstance().getGoPlayDevice().setMacAddress(result3[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_DEVICE_PARAM);
                                break;
                            case 310:
                                if (result3.length > 1) {
                                    // Here the first field is a part number, not a result code: 1,
                                    // 2 and 3 store the serial's prefix, middle and suffix, and
                                    // only part 3 sets an action.
                                    switch (ParseUtils.toInt(result3[0])) {
                                        case 1:
                                            MyApplication.getInstance().getGoPlayDevice().setSerialPrefix(result3[1]);
                                            break;
                                        case 2:
                                            MyApplication.getInstance().getGoPlayDevice().setSerialMiddle(result3[1]);
                                            break;
                                        case 3:
                                            MyApplication.getInstance().getGoPlayDevice().setSerialSuffix(result3[1]);
                                            resultIntent.setAction(BleActions.ACTION_INFO_310_MODE_3);
                                            break;
                                    }
                                } else {
                                    // A reply without a value is broadcast as ACTION_INFO_310.
                                    resultIntent.setAction(BleActions.ACTION_INFO_310);
                                }
                                break;
                            case 311:
                                if ("0".equals(result3[0]) && result3.length > 1) {
                                    MyApplication.getInstance().getGoPlayDevice().setFirmwareVersion(result3[1]);
                                }
                                resultIntent.setAction(BleActions.ACTION_DEVICE_PARAM);
                                break;
                            case 312:
                                if ("0".equals(result3[0]) && result3.length > 1) {
                                    // The recording flag is true only for a value of exactly "1".
                                    MyApplication.getInstance().getGoPlayDevice().setRecording("1".equals(result3[1]));
                                }
                                if ("0".equals(result3[0]) && result3.length > 1 && "1".equals(result3[1])) {
                                    // When the device reports recording while the app is neither
                                    // recording video nor audio, a command is sent to the device;
                                    // nothing is sent if the app is already recording.
                                    if (!MyApplication.getInstance().isVideoRecording()
                                            && !MyApplication.getInstance().ismAudioIsRecording()) {
                                        LogUtil.debug("设备正在录音");
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam102OnAlt);
                                    }
                                }
                                resultIntent.setAction(BleActions.ACTION_RECORDING_STATE);
                                break;
                            case 313:
                                resultIntent.setAction(BleActions.ACTION_INFO_313);
                                break;
                            case 315:
                                // params3[1] is the time the device reports; T0 is the phone time
                                // saved under MT315S when the query was sent (by the sync-time
                                // branch or type-11 code 121), and T1 is now.
                                if (!TextUtils.isEmpty(params3[1])) {
                                    if (appContext != null) {
                                        PrefUtil.putString(appContext, "DLT", params3[1]);
                                        long replyTime = DateUtils.currentTimeMillis();//T1
                                        PrefUtil.putString(appContext, "MT315F", replyTime + "");
                                        PrefUtil.putString(appContext, "DLT315", params3[1]);
                                        String requestTime = PrefUtil.getString2(appContext, "MT315S", "");//T0
                                        long roundTrip = 0;
                                        // An empty saved T0 leaves the round trip at 0.
                                        if (requestTime == "") {
                                            roundTrip = 0;
                                        } else {
                                            // Round trip is T1 - T0, e.g. T0 = 1000 and T1 = 1200
                                            // give 200.
                                            roundTrip = replyTime - Long.valueOf(requestTime);//对时 请求时间 到返回对时成功的时间差
                                        }
                                        PrefUtil.putString(appContext, "MT315", roundTrip + "");
                                        if (!TimeUtils.isNullOrEmpty(requestTime)) {
                                            // Offset is the midpoint of the round trip minus the
                                            // device time: T0 1000, T1 1200, device 1050 gives
                                            // 1000 + 100 - 1050 = 50; integer division drops half
                                            // a millisecond on odd round trips.
                                            long clockOffset = Long.valueOf(requestTime) + (replyTime - Long.valueOf(requestTime)) / 2 - Long.valueOf(params3[1]);
                                            PrefUtil.putString(appContext, "cd315", clockOffset + "");
                                        }

                                    }
                                }

                                // After the timing reply, these queries and settings are sent in
                                // this fixed order on a new thread, outside onReceive.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam311);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam310);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam312);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam305);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam306);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam307);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam189On);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam221);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam222);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam223);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam224);
                                        BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam225);
                                    }
                                }).start();
                                break;
                        }

                        // Sent once per entry; entries whose code has no case still go out with
                        // the extras set above.
                        context.sendBroadcast(resultIntent);
                    }
                    break;
                case 5:
                    // Types 5 and 11 carry a single entry parsed as in type 1, but the result code
                    // is always set and is not trimmed.
                    String[] params5 = cmdParams[1].split("=", -1);
                    String[] result5 = params5[1].split("\\,"); // 解析返回结果值

                    resultIntent.putExtra("returnCode", result5[0]);

                    switch (ParseUtils.toInt(params5[0])) {
                        case 501:
                            // The value is forwarded only on success.
                            if (result5.length > 1 && "0".equals(result5[0])) {
                                resultIntent.putExtra("returnValue", result5[1]);
                            }
                            resultIntent.setAction(BleActions.ACTION_DATA_501);
                            break;
                        case 502:
                            resultIntent.setAction(BleActions.ACTION_DATA_502);
                            break;
                        case 503:
                            resultIntent.setAction(BleActions.ACTION_DATA_503);
                            break;
                    }

                    context.sendBroadcast(resultIntent);
                    break;
                case 11:
                    String[] params = cmdParams[1].split("=", -1);
                    String[] result = params[1].split("\\,"); // 解析返回结果值

                    resultIntent.putExtra("returnCode", result[0]);

                    switch (ParseUtils.toInt(params[0])) {
                        case 112:
                            // Same battery handling as info code 306, except that the device
                            // model's battery is not updated here.
                            if (result.length > 1) {
                                resultIntent.putExtra("returnValue", result[1]);
                                if (result[0].equals("0")) {
                                    checkBattery(false, result[1]);
                                } else if (result[0].equals("3")) {
                                    checkBattery(true, result[1]);
                                }
                            }
                            resultIntent.setAction(BleActions.ACTION_BATTERY);
                            break;
                        case 113:
                            if (result.length > 1) {
                                // Any value other than "1" counts as not USB powered.
                                if ("1".equals(result[1])) {
                                    MyApplication.getInstance().getGoPlayDevice().setUsbPowered(true);
                                } else {
                                    MyApplication.getInstance().getGoPlayDevice().setUsbPowered(false);
                                }
                                resultIntent.putExtra("returnValue", result[1]);
                            }
                            resultIntent.setAction(BleActions.ACTION_CMD_113);
                            break;
                        case 114:
                            // 存储空间已满
                            LogUtil.debug("蓝夹子存储空间已满！");

                            // The full-storage alert is posted before the result code is checked,
                            // so it appears for every reply with this code as long as a context is
                            // set.
                            showDialog(R.string.ble_active_diskspace_full);

                            if ("0".equals(result[0]) && result.length > 1) {
                                // ParseUtils.toBoolean is given false as the fallback for the full
                                // flag.
                                MyApplication.getInstance().getGoPlayDevice().setDiskFull(ParseUtils.toBoolean(result[1], false));
                            }
                            resultIntent.setAction(BleActions.ACTION_DISKSPACE_FULL);
                            break;
                        case 115:
                            if (result.length > 1) {
                                resultIntent.putExtra("returnValue", result[1]);
                            }
                            resultIntent.setAction(BleActions.ACTION_RECORDING_STATE);
                            break;
                        case 116:

                            // 是否存在SD卡异常
                            showDialog(R.string.ble_active_sdcard_error);
                            // On success TFER is set to "1" whatever the value, and the error flag
                            // then comes from the value.
                            if ("0".equals(result[0]) && result.length > 1) {
                                if (appContext != null) {
                                    PrefUtil.putString(appContext, "TFER", "1");
                                }
                                //是否存在TF卡异常
                                MyApplication.getInstance().getGoPlayDevice().setSdCardError(ParseUtils.toBoolean(result[1], false));

                                // A value of "1" also shows the custom card-error dialog, closed
                                // by its dismiss view; this is in addition to the generic alert
                                // posted above.
                                if ("1".equals(result[1]) && appContext != null) {
                                    // 存储卡故障
                                    final ShowDialog dialog = new ShowDialog(appContext, R.style.Dialog, R.layout.goplay_tf_wrong_dialog);
                                    dialog.show();
                                    dialog.findViewById(R.id.go_play_power_lower_dialog_dismiss).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                            resultIntent.setAction(BleActions.ACTION_SDCARD_ERROR);
                            break;
                        case 117:
                            // On a successful reply a toast is shown and the intent goes out once
                            // as ACTION_DEVICE_OFF.
                            if ("0".equals(result[0]) && result.length > 1) {
                                resultIntent.putExtra("returnValue", result[1]);
                                // 关机
                                if (appContext != null){
                                    Toast.makeText(appContext,R.string.device_off,Toast.LENGTH_SHORT).show();
                                }
                                resultIntent.setAction(BleActions.ACTION_DEVICE_OFF);
                                context.sendBroadcast(resultIntent);
                            }
                            // The same intent is re-actioned and sent again after the switch, so
                            // listeners get a disconnect for every reply with this code, preceded
                            // by device-off when it succeeded.
                            resultIntent.setAction(BleActions.ACTION_GATT_DISCONNECTED);
                            break;
                        case 118:
                            //总调整时间
                            if (!TextUtils.isEmpty(params[1])) {

                                LogUtil.error("总调整时间：" + params[1]);
                                // Saved only with a context; ATC marks that a value has been
                                // recorded under DCA.
                                if (appContext != null) {
                                    PrefUtil.putString(appContext, "ATC", "Y");
                                    PrefUtil.putString(appContext, "DCA", params[1]);
                                }

                            }
                            break;
                        case 119:
                            //均方差
                            if (!TextUtils.isEmpty(params[1])) {

                                LogUtil.error("均方差：" + params[1]);
                                if (appContext != null) {
                                    PrefUtil.putString(appContext, "DJFC", params[1]);
                                }
                            }
                            break;
                        case 120:
                            //允许的公差

                            if (!TextUtils.isEmpty(params[1])) {

                                // Only logged; nothing is stored.
                                LogUtil.error("允许的公差：" + params[1]);
                            }

                            break;
                        case 121:
                            if (!TextUtils.isEmpty(params[1])) {
                                // Starts the timing for info code 315: T0 is saved under MT315S
                                // just before the query is sent, so the reply path can compute the
                                // round trip from it.
                                long requestTime = DateUtils.currentTimeMillis();
                                if (appContext != null) {
                                    PrefUtil.putString(appContext, "MT315S", requestTime + "");
                                }
                                BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam315);
                            }
                            break;
                    }

                    context.sendBroadcast(resultIntent);
                    break;
                default:
                    // Unknown types are logged with the full reply and nothing is broadcast.
                    LogUtil.warning(String.format("Unknown ble command (%s).", returnStr));
                    break;
            }
        }
        // 蓝牙连接
        else if ("com.selbefen.goplay.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            // A new connection re-arms both low-battery prompts.
            batteryWarningLevel = 0;

            context.sendBroadcast(new Intent(BleActions.ACTION_GATT_CONNECTED));
        }
        // 蓝牙断开
        else if ("com.selbefen.goplay.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BleActions.ACTION_GATT_DISCONNECTED);
            // The device address is copied through so listeners know which device dropped.
            resultIntent.putExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_ADDRESS"
                    , intent.getStringExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_ADDRESS"));

            context.sendBroadcast(resultIntent);
        }
        // 蓝牙服务发现
        else if ("com.selbefen.goplay.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            context.sendBroadcast(new Intent(BleActions.ACTION_GATT_SERVICES_DISCOVERED));
        } else if ("com.selbefen.goplay.bluetooth.le.ACTION_DEVICE_SYNCTIME".equals(action)) {
            LogUtil.error("对时完成，进入blereceiver");
            // The result code arrives in the data extra; an unparsable value is stored as -1 in
            // the model, while the broadcast carries the raw string.
            String returnCode = intent.getStringExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_AVAILABLE");
            int actualDelay = intent.getIntExtra("com.selbefen.goplay.bluetooth.le.ACTION_DATA_SYNCTIMEDELAY", 0);
            MyApplication.getInstance().getGoPlayDevice().setSyncTimeCode(ParseUtils.toInt(returnCode, -1));
            MyApplication.getInstance().getGoPlayDevice().setSyncTimeDelay(actualDelay);
            Intent resultIntent = new Intent();
            resultIntent.setAction(BleActions.ACTION_SYNC_TIME);
            resultIntent.putExtra("returnCode", returnCode);
            context.sendBroadcast(resultIntent);

            // As with type-11 code 121, T0 is recorded just before the 315 query so the reply can
            // be timed.
            long requestTime = DateUtils.currentTimeMillis();
            if (appContext != null) {
                PrefUtil.putString(appContext, "MT315S", requestTime + "");
            }
            BluetoothCommands.sendCommand(DeviceCommands.cmdQueryParam315);
        }
    }

    /**
     * Posts a one-button alert with the given message and returns true once the runnable is
     * queued, not when the dialog appears; returns false with no handler or context.
     */
    private boolean showDialog(final int messageId) {
        boolean posted = false;

        if (handler != null && appContext != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(appContext.getString(R.string.app_name));
                    builder.setMessage(appContext.getString(messageId));
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setPositiveButton(appContext.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // 显示提示信息
                    builder.create().show();
                }
            });
            posted = true;
        }

        return posted;
    }

    /**
     * Like showDialog, but the dialog closes itself after durationMillis; it returns true once
     * queued, which checkBattery treats as the prompt having been shown.
     */
    private boolean showCountdownDialog(final int messageId, final int durationMillis) {
        boolean posted = false;

        if (handler != null && appContext != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Counts down from durationMillis in one-second steps, calling onTick about
                    // once a second until onFinish.
                    final CountDownTimer timer = new CountDownTimer(durationMillis, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (countdownDialog != null) {
                                // Each tick sets the positive button back to its fixed label; the
                                // remaining time is not shown.
                                countdownDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setText(appContext.getString(R.string.dilaog_button_known));
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Dismisses and forgets the dialog held in the field when the
                            // countdown ends.
                            if (countdownDialog != null) {
                                countdownDialog.dismiss();
                                countdownDialog = null;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(appContext.getString(R.string.app_name));
                    builder.setMessage(appContext.getString(messageId));
                    builder.setIcon(R.mipmap.ic_launcher);
                    // The dialog is stored in the field before the timer starts, because the timer
                    // callbacks reach it only through countdownDialog.
                    countdownDialog = builder.create();
                    countdownDialog.setButton(AlertDialog.BUTTON_POSITIVE
                            , appContext.getString(R.string.dilaog_button_known), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            // Pressing the button stops the countdown, so onFinish does not run
                            // for this timer.
                            if (timer != null) {
                                timer.cancel();
                            }
                            dialog.dismiss();
                        }
                    });
                    // 显示提示信息
                    countdownDialog.show();

                    // The timer starts only after show, so the full duration counts from when the
                    // dialog is visible.
                    timer.start();
                }
            });
            posted = true;
        }

        return posted;
    }

    /**
     * Only exact readings of 10 and 20 prompt: discharging at 20 with level 0 queues the 20 prompt
     * and sets level 1, a second 20 does nothing, 10 then prompts and sets level 2, and a charging
     * report resets the level to 0.
     */
    private void checkBattery(boolean charging, String batteryValue) {
        if (charging) {
            batteryWarningLevel = 0;
        } else {
            // A reading that does not parse falls back to 100 and so never prompts.
            int battery = ParseUtils.toInt(batteryValue, 100);
            //电量过低提示
            if (battery == 10 && batteryWarningLevel <= 1) {
                // The level is raised only if the dialog was queued, so without a context the
                // prompt stays armed.
                if (showCountdownDialog(R.string.device_battery_less_10, batteryDialogMillis)) {
                    batteryWarningLevel = 2;
                }
            } else if (battery == 20 && batteryWarningLevel <= 0) {
                if (showCountdownDialog(R.string.device_battery_less_20, batteryDialogMillis)) {
                    batteryWarningLevel = 1;
                }
            }
        }
    }

    /**
     * Sends the timestamped command every 200 ms on a java.util.Timer thread, using
     * MyApplication's send count as the counter.
     */
    private void startSendCounter() {

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // From a count of 0 this sends 22 commands at 0, 200 ... 4200 ms; the tick at 4400
                // ms finds 22, resets the count to 0 and cancels the timer.
                if(MyApplication.getInstance().getSendCount() < 22) {
                    int counter = MyApplication.getInstance().getSendCount() + 1;
                    MyApplication.getInstance().setSendCount(counter);
                    long sendTime = DateUtils.currentTimeMillis();
                    // Each command is the fixed prefix followed by the phone's millisecond time at
                    // the moment of sending.
                    BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam401 + sendTime);
                    Log.e("SendCount:", counter + "");
                } else {
                    MyApplication.getInstance().setSendCount(0);
                    timer.cancel();
                }
            }
        }, 0, 200);
    }
}
