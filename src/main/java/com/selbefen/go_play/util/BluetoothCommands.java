/*
 * Sends command strings to the Bluetooth LE service held by the application object, and turns a
 * device storage string such as "8571M/16000M" into free megabytes or an estimate of remaining
 * recording time. The storage methods share one parsing path: split on "/", keep the digits before
 * "M" in each half, and subtract used from total. The time methods then divide that remainder by a
 * divisor picked from the resolution and encoder flags. The static maps hold readable names for
 * GATT service types, characteristic properties and permissions.
 */
package com.selbefen.go_play.util;

import android.bluetooth.BluetoothGattCharacteristic;

import com.selbefen.go_play.activity.core.MyApplication;

import java.util.HashMap;

/**
 * 蓝牙指令发送及存储空间换算
 */
public class BluetoothCommands {


    /**
     * Returns the result of the service's enqueueCommand, or false when any NullPointerException
     * occurs, such as when the application has no Bluetooth LE service yet.
     */
    public static boolean sendCommand(String command){
        LogUtil.debug("发送指令"+command);
        try {
            return  MyApplication.getInstance().getBluetoothLeService().enqueueCommand(command);
        }catch (NullPointerException e){
        }
        return false;

    }
    /**
     * Writes the string's bytes in the platform default charset straight through writeBytes
     * instead of enqueueCommand; a NullPointerException again yields false.
     */
    public static boolean sendRawCommand(String command){
        LogUtil.debug("发送指令"+command);
        try {
            return  MyApplication.getInstance().getBluetoothLeService().writeBytes(command.getBytes());
        }catch (NullPointerException e){
        }
        return false;
    }

    /**
     * 将剩余存储空间等转化为录制时间
     * 格式化，返回时长
     * eg：7h3m
     *
     * @param storage 内存,格式如 ：8571M/16000M
     * @param resolution  "0" 或 "1"
     * @param encoder "0" 或 "1"
     * @return 格式化后的时长，参数为空时返回 "--"
     */
    public static String formatStorage(String storage,String resolution,String encoder){
        // Stays "--" only when an argument is null or empty; otherwise a formatted time is
        // returned unless parsing throws.
        String res="--";
        if (TimeUtils.isNullOrEmpty(storage)||TimeUtils.isNullOrEmpty(resolution)
                ||TimeUtils.isNullOrEmpty(encoder)){
            return res;
        }
        //storage [16M/256M] 取值 256-16=240M
        String[] strs = storage.split("\\/");
        // split("M")[0] keeps the digits before the unit, so "8571M" gives 8571.
        int used =Integer.valueOf(strs[0].split("M")[0]);
        // Input without "/", or with non-digits before "M", throws ArrayIndexOutOfBoundsException
        // or NumberFormatException, which this method does not catch.
        int total = Integer.valueOf(strs[1].split("M")[0]);
        LogUtil.debug("使用存储量：  "+used+" 总存储： "+total);

        int residue =total-used; //剩余存储量

        // Each resolution/encoder pair picks its own divisor; any other pair, such as "2" and "0",
        // leaves this at 0 and yields "0h0m".
        double recordTime = 0;
        if("0".equals(resolution)&&"0".equals(encoder)){
            recordTime=residue*1.0 /7;
        }else if("0".equals(resolution)&&"1".equals(encoder)){
            recordTime=residue*1.0 /16;
        }else if("1".equals(resolution)&&"0".equals(encoder)){
            recordTime=residue*1.0 /15;
        }else if("1".equals(resolution)&&"1".equals(encoder)){
            recordTime=residue*1.0 /32;
        }

        //单位是分钟
        int minute = (int)Math.floor(recordTime);//将剩余分钟数取整
        // Worked example: "8571M/16000M" with "0","0" gives 7429/7 = 1061.28, floored to 1061
        // minutes, printed as "17h41m".
        res = (minute/60)+"h"+(minute%60)+"m";
        return res;
    }

    /**
     * 将剩余内存转化为共录制多长时间
     * @param storage 内存,格式如 ：8571M/16000M
     * @param resolution "0" 或 "1"
     * @param encoder "0" 或 "1"
     * @return 持续录制多长时间，单位:分钟，参数为空时返回 -1
     */
    public static int estimateRecordMinutes(String storage, String resolution, String encoder) {
        // Same parsing and divisors as formatStorage, but returns whole minutes, and -1 instead of
        // "--" for empty input.
        if (TimeUtils.isNullOrEmpty(storage) || TimeUtils.isNullOrEmpty(resolution)
                || TimeUtils.isNullOrEmpty(encoder)) {
            return -1;
        }

        //storage [16M/256M] 取值 256-16=240M
        String[] strs = storage.split("\\/");
        int used =Integer.valueOf(strs[0].split("M")[0]);
        int total = Integer.valueOf(strs[1].split("M")[0]);
        LogUtil.debug("使用存储量：  "+used+" 总存储： "+total);

        int residue =total-used; //剩余存储量

        double recordTime = 0;
        if("0".equals(resolution)&&"0".equals(encoder)){
            recordTime=residue*1.0 /7;
        }else if("0".equals(resolution)&&"1".equals(encoder)){
            recordTime=residue*1.0 /16;
        }else if("1".equals(resolution)&&"0".equals(encoder)){
            recordTime=residue*1.0 /15;
        }else if("1".equals(resolution)&&"1".equals(encoder)){
            recordTime=residue*1.0 /32;
        }


        //单位是分钟
        return   (int)Math.floor(recordTime);//将剩余分钟数取整

    }


    /**
     * Maps the two GATT service-type constants to readable names.
     */
    private static HashMap<Integer, String> serviceTypes = new HashMap<>();

    static {
        serviceTypes.put(android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypes.put(android.bluetooth.BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");
    }


    /**
     * Keys are single property flag constants, so a properties value with several flags set has no
     * direct entry.
     */
    private static HashMap<Integer, String> propertyNames = new HashMap<>();

    static {
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        propertyNames.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
    }


    /**
     * Key 0 maps to "UNKNOW" for a characteristic with no permission flag; every other key is a
     * single flag.
     */
    private static HashMap<Integer, String> permissionNames = new HashMap<>();

    static {
        permissionNames.put(0, "UNKNOW");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        permissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
    }


    /**
     * Holds the same entries as permissionNames.
     */
    private static HashMap<Integer, String> secondaryPermissionNames = new HashMap<>();

    static {
        secondaryPermissionNames.put(0, "UNKNOW");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        secondaryPermissionNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
    }

    /**
     * @return 返回模块存储空间的剩余空间M值
     */
    public static int getFreeSpace(String storage) {
        // Returns -1 for null or empty input; otherwise parses like formatStorage, so "16M/256M"
        // gives 240.
        if (TimeUtils.isNullOrEmpty(storage)) {
            return -1;
        }
        //storage [16M/256M] 取值 256-16=240M
        String[] strs = storage.split("\\/");
        int used =Integer.valueOf(strs[0].split("M")[0]);
        int total = Integer.valueOf(strs[1].split("M")[0]);
        LogUtil.debug("使用存储量：  "+used+" 总存储： "+total);
        return total-used;
    }
}
