/*
 * Holds the intent action strings for device and Bluetooth LE events and turns a device
 * acknowledgement into a yes/no result. handleDeviceAck reads the "returnCode" string extra and
 * the action. It accepts "0" for any action and a few extra codes for certain actions. Any other
 * code gets a message built by getAckMessage from a string resource, which is shown as a short
 * toast. The ACTION_* names copy values from the fields above them when the class is initialized.
 */
package com.selbefen.go_play.constants;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.selbefen.go_play.R;

public class BleActions {

    /**
     * Actions are matched with String.equals, which is exact and case-sensitive, so each sender
     * must use the same literal; upgradePackageAvailableAction is lowercase while the rest are
     * mixed case.
     */
    public static String bleNameSettingAction = "Aciton_Ble_Name_Setting";
    public static String wifiNameSettingAction = "Aciton_Wifi_Name_Setting";
    public static String audioOpenAction = "Aciton_Device_Audio_Open";
    public static String audioCloseAction = "Aciton_Device_Audio_Close";

    public static String audioStateAction = "Aciton_Device_Audio_State";
    public static String upgradePackageAvailableAction = "aciton_device_upgrade_package_is_available";

    public static String diskspaceFullAction = "Aciton_Device_Diskspace_Full";
    public static String fileDeleteAction = "Action_Device_File_Delete";
    public static String restartNewAction = "Action_Device_Restart_New";
    public static String fileClearAction = "Action_Device_File_Clear";
    public static String infoSettingAction = "Action_Device_Info_Setting";
    public static String infoStateAction = "Action_Device_Info_State";
    public static String infoSystemAction = "Action_Device_Info_System";
    public static String usbStateAction = "Action_Device_Usb_State";
    public static String sdcardErrorAction = "Action_Device_Sdcard_Error";
    public static String resetAction = "Action_Device_Reset";

    /**
     * Returns true when the ack is a success or an accepted code; otherwise shows a toast and returns false.
     */
    public static boolean handleDeviceAck(Context context, Intent intent) {
        // Starts false, and only the accepted-code branch sets it true, so a null context, intent,
        // action or code always returns false with no toast.
        boolean result = false;
        if (context != null && intent != null) {
            String action = intent.getAction();
            // The code arrives as a string, and every comparison below is textual, so "00" or " 0"
            // is not treated as success; a missing extra gives null and falls to the final false.
            String errorCode = intent.getStringExtra("returnCode");
            if (action != null && errorCode != null) {
                // Worked cases: serialNumberAction with "2" returns true; audioOpenAction with
                // "-44" returns true; audioOpenAction with "-46" is rejected and toasts, because
                // "-46" is accepted only for audioCloseAction; any action with "0" returns true.
                if ((action.equals(BleActions.serialNumberAction) && (errorCode.equals("1") || errorCode.equals("2") || errorCode.equals("3")))
                        || (action.equals(BleActions.audioOpenAction) && (errorCode.equals("-41") || errorCode.equals("-44") || errorCode.equals("-45")))
                        || (action.equals(BleActions.wifiOpenAction) && (errorCode.equals("-97") || errorCode.equals("-48")))
                        || (action.equals(BleActions.audioCloseAction) && errorCode.equals("-46"))
                        || errorCode.equals("0")) {//成功返回0
                    result = true;
                } else {
                    new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name));
                    // Fallback text kept when no branch below matches the action; for example,
                    // bindAction with code "5" toasts "unknown command error.(error code:5)".
                    String stateDesc = "unknown command error.(error code:" + errorCode + ")";
                    // The branches test the action in order and the first match replaces the
                    // fallback with a localized resource text plus the code in brackets.
                    if (action.equals(BleActions.audioOpenAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_audio_open, errorCode);
                    } else if (action.equals(BleActions.audioCloseAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_audio_close, errorCode);
                    } else if (action.equals(BleActions.fileDeleteAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_file_delete, errorCode);
                    } else if (action.equals(BleActions.fileClearAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_file_clear, errorCode);
                    } else if (action.equals(BleActions.wifiOpenAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_wifi_open, errorCode);
                    } else if (action.equals(BleActions.bleNameSettingAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_name_set, errorCode);
                    } else if (action.equals(BleActions.restartNewAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_restart_set, errorCode);
                    } else if (action.equals(BleActions.wifiNameSettingAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_wifiname_set, errorCode);
                    } else if (action.equals(BleActions.wifiCloseAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_wifi_close, errorCode);
                    } else if (action.equals(BleActions.parameterSettingAction)) {
                        // For parameterSettingAction the message depends on the "settingCode" int
                        // extra; a missing extra reads as -1, and that or any code other than 203,
                        // 204 or 205 keeps the generic fallback text.
                        int settingCode = intent.getIntExtra("settingCode", -1);
                        switch (settingCode) {
                            case 205:
                                stateDesc = getAckMessage(context, R.string.ble_ack_set_quality, errorCode);
                                break;
                            case 203:
                                stateDesc = getAckMessage(context, R.string.ble_ack_set_micdb, errorCode);
                                break;
                            case 204:
                                stateDesc = getAckMessage(context, R.string.ble_ack_set_channel, errorCode);
                                break;
                            default:
                                break;
                        }
                    } else if (action.equals(BleActions.timeSyncAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_sync_time, errorCode);
                    } else if (action.equals(BleActions.infoSettingAction)) {
                        // Same pattern with the "infoCode" extra: 301, 302 and 303 pick a message,
                        // and anything else, including the -1 default, keeps the fallback.
                        int infoCode = intent.getIntExtra("infoCode", -1);
                        switch (infoCode) {
                            case 303:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_quality, errorCode);
                                break;
                            case 301:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_micdb, errorCode);
                                break;
                            case 302:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_channel, errorCode);
                                break;
                            default:
                                break;
                        }
                    } else if (action.equals(BleActions.infoStateAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_get_blestate, errorCode);
                    } else if (action.equals(BleActions.infoSystemAction)) {
                        // For infoSystemAction the recognised infoCode values are 305, 308, 309
                        // and 311; other values leave the fallback text.
                        int infoCode = intent.getIntExtra("infoCode", -1);
                        switch (infoCode) {
                            case 311:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_version, errorCode);
                                break;
                            case 309:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_mac, errorCode);
                                break;
                            case 308:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_ip, errorCode);
                                break;
                            case 305:
                                stateDesc = getAckMessage(context, R.string.ble_ack_get_wifi, errorCode);
                                break;
                            default:
                                break;
                        }
                    } else if (action.equals(BleActions.batteryPowerAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_get_batterypower, errorCode);
                    } else if (action.equals(BleActions.diskspaceAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_get_diskspace, errorCode);
                    } else if (action.equals(BleActions.serialNumberAction)) {
                        // Reached only for codes other than "0", "1", "2" or "3", since the accept
                        // test above returns true for those.
                        stateDesc = getAckMessage(context, R.string.ble_ack_get_serialnumber, errorCode);
                    } else if (action.equals(BleActions.audioStateAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_audio_state, errorCode);
                    } else if (action.equals(BleActions.resetAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_device_reset, errorCode);
                    } else if (action.equals(BleActions.restartAction)) {
                        // restartAction's failure message uses the ble_ack_device_upgrade string,
                        // not a restart-specific one.
                        stateDesc = getAckMessage(context, R.string.ble_ack_device_upgrade, errorCode);
                    } else if (action.equals(BleActions.upgradePackageAvailableAction)) {
                        stateDesc = getAckMessage(context, R.string.ble_ack_device_upgrade_package_is_available, errorCode);
                    }
                    // Toast.makeText needs a thread with a Looper, so call this method from the
                    // main thread, for example from a receiver's onReceive.
                    Toast.makeText(context, stateDesc, Toast.LENGTH_SHORT).show();
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds "<resource text>(<code>)"; for example, code "-3" with the audio-open resource gives
     * that text followed by "(-3)". A null code returns "unknown error" and a null context returns
     * a non-localized line, though handleDeviceAck never passes either null.
     */
    public static String getAckMessage(Context context, int msgId, String errorCode) {
        String result = "unknown error";
        if (errorCode == null) {
            return result;
        } else if (context == null) {
            return "device ack error(ErrorCode:" + errorCode + ")";
        }
        return context.getString(msgId) + "(" + errorCode + ")";
    }

    /**
     * No branch of handleDeviceAck tests serialNumberSuccessAction; within this class it is only
     * copied into ACTION_INFO_310_MODE_3.
     */
    public static String serialNumberSuccessAction = "Aciton_Device_Serial_Number_Success";
    public static String serialNumberAction = "Aciton_Device_Serial_Number";
    public static String batteryPowerAction = "Aciton_Device_BatteryPower";
    public static String diskspaceAction = "Aciton_Device_Diskspace";
    public static String imeiQueryAction = "Action_Device_IMEI_Query";

    /**
     * handleDeviceAck has no branch for the connection, bind, find or off actions, so a non-zero
     * code on any of them toasts the generic fallback text.
     */
    public static String bleConnectedAction = "Action_Ble_Connected";
    public static String bindAction = "Action_Device_Bind";
    public static String unbindAction = "Action_Device_Unbind";
    public static String bleDisconnectedAction = "Action_Ble_Disconnected";
    public static String findAction = "Action_Device_Find";
    public static String offAction = "Action_Device_Off";

    public static String getCharacteristicAction = "Action_Ble_GetCharacteristic";
    public static String wifiOpenAction = "Aciton_Device_Wifi_Open";
    public static String wifiCloseAction = "Aciton_Device_Wifi_Close";

    /**
     * timeSyncAction has its own ack message above; timeAction is only aliased below as
     * ACTION_DATA_501.
     */
    public static String timeSyncAction = "Action_Ble_Time_SYN";
    public static String timeAction = "Action_Device_Time";

    public static String restartAction = "Aciton_Device_Restart";
    public static String parameterSettingAction = "Aciton_Device_Parameter_Setting";

    /**
     * The names BleReceiver broadcasts under. Each carries the value of the field the screens
     * filter on, so these must stay below the fields they copy. None may equal a raw
     * "com.selbefen.goplay.bluetooth.le.*" action, which BleReceiver itself listens to.
     */
    public static String ACTION_GATT_CONNECTED = bleConnectedAction;
    /**
     * These are plain copies made once at class initialization, and the source fields are not
     * final, so assigning a new string to, say, bleDisconnectedAction later leaves
     * ACTION_GATT_DISCONNECTED holding the old value.
     */
    public static String ACTION_GATT_DISCONNECTED = bleDisconnectedAction;
    public static String ACTION_GATT_SERVICES_DISCOVERED = getCharacteristicAction;
    public static String ACTION_SYNC_TIME = timeSyncAction;
    public static String ACTION_CMD_101 = audioOpenAction;
    public static String ACTION_CMD_102 = audioCloseAction;
    public static String ACTION_CMD_103 = resetAction;
    public static String ACTION_CMD_104 = restartAction;
    public static String ACTION_CMD_106 = fileDeleteAction;
    public static String ACTION_CMD_107 = fileClearAction;
    public static String ACTION_CMD_108 = restartNewAction;
    public static String ACTION_CMD_109 = findAction;
    public static String ACTION_WIFI_OPEN = wifiOpenAction;
    public static String ACTION_WIFI_CLOSE = wifiCloseAction;
    public static String ACTION_SETTING = parameterSettingAction;
    public static String ACTION_SETTING_208 = wifiNameSettingAction;
    public static String ACTION_SETTING_209 = bleNameSettingAction;
    public static String ACTION_INFO_303 = infoSettingAction;
    public static String ACTION_INFO_304 = infoStateAction;
    /**
     * Shares its value with infoSystemAction, so acks sent under this name get their message
     * chosen by infoCode 305, 308, 309 or 311.
     */
    public static String ACTION_DEVICE_PARAM = infoSystemAction;
    public static String ACTION_BATTERY = batteryPowerAction;
    public static String ACTION_STORAGE_SPACE = diskspaceAction;
    public static String ACTION_INFO_310 = serialNumberAction;
    public static String ACTION_INFO_310_MODE_3 = serialNumberSuccessAction;
    public static String ACTION_RECORDING_STATE = audioStateAction;
    public static String ACTION_INFO_313 = upgradePackageAvailableAction;
    public static String ACTION_CMD_113 = usbStateAction;
    public static String ACTION_DISKSPACE_FULL = diskspaceFullAction;
    public static String ACTION_SDCARD_ERROR = sdcardErrorAction;
    public static String ACTION_DEVICE_OFF = offAction;
    public static String ACTION_DATA_501 = timeAction;
    /**
     * These two have their own literals that equal no field above, so handleDeviceAck accepts them
     * only with "0" and otherwise toasts the generic fallback text.
     */
    public static String ACTION_DATA_502 = "Action_Device_Data_502";
    public static String ACTION_DATA_503 = "Action_Device_Data_503";
}
