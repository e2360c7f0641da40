/*
 * Holds one device's identity, account and session data, along with the status values reported
 * over BLE, as plain mutable fields with setters and a few getters. The constructor and
 * resetDefaults give every field a value: empty strings for most text and false for flags, plus a
 * fixed server address, buffer size, battery text and sync code. As a result, no getter returns
 * null until a setter stores one. No checks or locking are done on any value.
 */
package com.selbefen.go_play.bluetoothLe;

public class DeviceSettings {

    private String accountName;
    private String serialPrefix;
    private String serialMiddle;
    private String serialSuffix;
    private String firmwareVersion;
    private String deviceName;
    private String hardwareVersion;
    private String serverIp;
    private String sessionToken;
    private String password;
    private boolean autoConnect;
    private int bufferSize;
    private int mode;
    private boolean debugMode;
    private boolean connected;
    private boolean loggedIn;
    private String lastError;
    private String modelName;
    private String region = "";
    private String timeZone = "";

    /**
     * The field initializers for region and timeZone run first; resetDefaults then overwrites them
     * with the same empty values.
     */
    public DeviceSettings() {
        resetDefaults();
    }

    /**
     * Resets both field groups in one pass, including the device-state fields declared further
     * down. serverIp is the one text field given a non-empty default, bufferSize starts at 100,
     * and mode and syncTimeDelay start at 0.
     */
    public void resetDefaults() {
        accountName = "";
        modelName = "";
        serialPrefix = "";
        serialMiddle = "";
        serialSuffix = "";
        firmwareVersion = "";
        deviceName = "";
        hardwareVersion = "";
        serverIp = "192.168.8.8";
        sessionToken = "";
        loggedIn = false;
        password = "";
        autoConnect = false;
        bufferSize = 100;
        mode = 0;
        debugMode = false;
        connected = false;
        lastError = "";
        region = "";
        timeZone = "";
        address = "";
        channel = "";
        recordingQuality = "";
        macAddress = "";
        wifiSsid = "";
        wifiPassword = "";
        wifiOpen = false;
        charging = false;
        battery = "0";
        storageSpace = "";
        diskFull = false;
        sdCardError = false;
        usbPowered = false;
        recording = false;
        syncTimeCode = -1;
        syncTimeDelay = 0;
    }

    public void setAccountName(String accountName){
        this.accountName = accountName;
    }

    /**
     * Joins the three parts with no separator. For example, prefix "AB", middle "123" and suffix
     * "X" give "AB123X"; after a reset the result is empty.
     */
    public String getSerialNumber() {
        return serialPrefix + serialMiddle + serialSuffix;
    }

    public void setSerialPrefix(String serialPrefix) {
        this.serialPrefix = serialPrefix;
    }

    public void setSerialMiddle(String serialMiddle) {
        this.serialMiddle = serialMiddle;
    }

    public void setSerialSuffix(String serialSuffix) {
        this.serialSuffix = serialSuffix;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Storing a name also clears the connected flag, so setConnected(true) must come after any
     * name change to stick.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        connected = false;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Sets the login flag and the token together, whereas setLoggedIn changes only the flag and
     * keeps the old token.
     */
    public void setSession(boolean loggedIn, String sessionToken) {
        this.loggedIn = loggedIn;
        this.sessionToken = sessionToken;
    }

    public void setLoggedIn(boolean loggedIn){
        this.loggedIn = loggedIn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Besides this setter, only setDeviceName and resetDefaults change this flag, and both set it
     * to false.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    // Device state reported over BLE; resetDefaults clears it (battery to "0", sync code to -1).
    private String address;
    private String channel;
    private String recordingQuality;
    private String macAddress;
    private String wifiSsid;
    private String wifiPassword;
    private boolean wifiOpen;
    private boolean charging;
    private String battery;
    private String storageSpace;
    private boolean diskFull;
    private boolean sdCardError;
    private boolean usbPowered;
    private boolean recording;
    private int syncTimeCode;
    private int syncTimeDelay;

    public void setAddress(String address) {
        this.address = address;
    }

    /** Channel (302; a 301 mic-gain reply falls through to here in BleReceiver). */
    public void setChannel(String value) {
        channel = value;
    }

    /** Recording quality (303). */
    public void setRecordingQuality(String value) {
        recordingQuality = value;
    }

    /** The device's MAC address (309). */
    public void setMacAddress(String value) {
        macAddress = value;
    }

    /**
     * The device access point as "ssid:password" (replies 01?118 and 03?305). The SSID is
     * "GoP-" plus a name of plain ASCII letters and digits, so the first ":" ends it.
     */
    public void setWifiInfo(String info) {
        // Splits at the first colon only: "GoP-ab:x:y" gives SSID "GoP-ab" and password "x:y".
        // With no colon, the whole text is the SSID and the password is empty.
        int i = info.indexOf(':');
        wifiSsid = i < 0 ? info : info.substring(0, i);
        wifiPassword = i < 0 ? "" : info.substring(i + 1);
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiOpen(boolean wifiOpen) {
        this.wifiOpen = wifiOpen;
    }

    public boolean isWifiOpen() {
        return wifiOpen;
    }

    /** Battery percentage as reported, "0" until the first 306 reply; charging from code 3. */
    public void setBattery(boolean charging, String level) {
        this.charging = charging;
        battery = level;
    }

    public String getBattery() {
        return battery;
    }

    /** "usedM/totalM", e.g. "8571M/16000M". */
    public void setStorageSpace(String storageSpace) {
        this.storageSpace = storageSpace;
    }

    public String getStorageSpace() {
        return storageSpace;
    }

    public void setDiskFull(boolean diskFull) {
        this.diskFull = diskFull;
    }

    public void setSdCardError(boolean sdCardError) {
        this.sdCardError = sdCardError;
    }

    /** USB power state (11?113): true while charging. */
    public void setUsbPowered(boolean usbPowered) {
        this.usbPowered = usbPowered;
    }

    /** Whether the device reports it is recording (03?312). */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Clock-sync result: 0 done, 101 timed out, -1 empty reply. */
    public void setSyncTimeCode(int syncTimeCode) {
        this.syncTimeCode = syncTimeCode;
    }

    /** Offset in ms measured by the clock sync. */
    public void setSyncTimeDelay(int syncTimeDelay) {
        this.syncTimeDelay = syncTimeDelay;
    }
}
